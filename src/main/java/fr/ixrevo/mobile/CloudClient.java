package fr.ixrevo.mobile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Talks JSON over HTTP to the creator's server (the VPS), whose address is the preference
 * "server" of the SharedPreferences "ixrevo", for example "http://127.0.0.1:8642/".
 */
public class CloudClient {
    private final String server;

    /**
     * An empty address throws; both activities show the message and close.
     */
    public CloudClient(Context context) {
        server = context.getSharedPreferences("ixrevo", Context.MODE_PRIVATE).getString("server", "");
        if (server.isEmpty()) throw new IllegalStateException("Aucun serveur VPS n’est configuré pour IxreVo.");
    }

    /**
     * Sends the body, if any, as JSON and returns the answer parsed: a JSONObject or a JSONArray.
     */
    public Object request(String path, String method, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = open(path, method, "application/json");
        if (body != null) try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        return answer(connection);
    }

    /**
     * Streams the picked video to "POST media", its file name in the query, and returns the new row.
     */
    public Object upload(Context context, Uri uri) throws IOException, JSONException {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        }
        HttpURLConnection connection = open("media?name=" + URLEncoder.encode(name, "UTF-8"), "POST", "video/mp4");
        connection.setChunkedStreamingMode(0);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = connection.getOutputStream()) { copy(in, out); }
        return answer(connection);
    }

    private HttpURLConnection open(String path, String method, String type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", type);
        connection.setDoOutput(!"GET".equals(method));
        return connection;
    }

    /**
     * A status of 400 or more throws with the answer's "error" text.
     */
    private Object answer(HttpURLConnection connection) throws IOException, JSONException {
        int status = connection.getResponseCode();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) { copy(in, text); }
        Object value = new JSONTokener(text.toString("UTF-8")).nextValue();
        if (status >= 400) throw new IOException(value instanceof JSONObject ? ((JSONObject) value).optString("error", "Erreur du VPS " + status) : "Erreur du VPS " + status);
        return value;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
    }
}
