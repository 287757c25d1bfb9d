package fr.ixrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets its own stubs/vps.py on a free port, with the app's "server" preference pointing
 * at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VpsCase {
    private Process vps;

    @Before public void startVps() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        vps = new ProcessBuilder("python3", "stubs/vps.py", String.valueOf(port)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        new BufferedReader(new InputStreamReader(vps.getInputStream())).readLine();
        Screen.server("http://127.0.0.1:" + port + "/");
    }

    @After public void stopVps() { vps.destroy(); }

    /** Fails with the whole screen unless it shows each text (spaces in numbers read as plain spaces). */
    static void shows(Screen screen, String... expected) {
        String texts = screen.texts().replace('\u202f', ' ').replace('\u00a0', ' ');
        for (String text : expected) assertTrue("« " + text + " » not shown:\n" + texts, texts.contains(text));
    }

    /**
     * A 4 s MP4 made once with ffmpeg: 1 s of black then two different pictures; 1.5 s of silence
     * then a tone.
     */
    static File clip() throws Exception {
        File clip = new File("target/clip.mp4");
        if (!clip.exists()) assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "color=c=black:s=320x568:r=25:d=1[a];testsrc=s=320x568:r=25:d=1.5[b];color=c=blue:s=320x568:r=25:d=1.5[c];[a][b][c]concat=n=3",
                "-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono:d=1.5[a];sine=f=440:r=44100:d=2.5[b];[a][b]concat=n=2:v=0:a=1",
                "-c:v", "mpeg4", "-c:a", "aac", "-shortest", clip.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        return clip;
    }

    /** The video library with the clip imported through the picker. */
    static Screen imported() throws Exception {
        return Screen.open(OnlineFeaturesActivity.class, "feature", "videos").tap("Choisir une vidéo du téléphone").pick(clip());
    }

    /** Taps the platform's "Associer ce compte", then calls back as the platform's redirect would. */
    static void connect(Screen accounts, String platform) throws IOException {
        accounts.tap(platform + " > Associer ce compte");
        Uri address = shadowOf(accounts.activity).getNextStartedActivity().getData();
        assertEquals("https", address.getScheme());
        new URL(address.getQueryParameter("redirect_uri") + "?code=ok&state=" + address.getQueryParameter("state")).openStream().close();
        accounts.tap("Actualiser mes connexions");
    }
}
