package fr.ixrevo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Uses a screen of the app inside Robolectric as a person would: taps, types, picks, and reads
 * what it shows. The tests and the Start launcher share it.
 */
final class Screen {
    final Activity activity;

    private Screen(Activity activity) { this.activity = activity; }

    /** The app's "server" preference, read by CloudClient. */
    static void server(String address) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ixrevo", 0).edit().putString("server", address).commit();
    }

    /** Launches the activity with extras given as name, value pairs, and waits for its first answer. */
    static Screen open(Class<? extends Activity> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return new Screen(Robolectric.buildActivity(type, intent).setup().get()).settle();
    }

    /** Runs the main thread until no request to the VPS is in flight. */
    Screen settle() {
        for (long end = System.currentTimeMillis() + 60000; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!texts().contains("pération en cours")) return this;
            if (System.currentTimeMillis() > end) throw new AssertionError("The VPS did not answer:\n" + texts());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * What the screen shows, a line each: buttons in [ ], boxes and radios with [x] or [ ], fields
     * in « », spinners in ‹ ›; then the dialog on top, if one shows.
     */
    String texts() {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView())) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            if (view instanceof EditText) out.append("« ").append(text).append(" »\n");
            else if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(text).append('\n');
            else if (view instanceof Button) out.append('[').append(text).append("]\n");
            else if (view instanceof Spinner) out.append("‹ ").append(((Spinner) view).getSelectedItem()).append(" ›\n");
            else if (!text.isEmpty()) out.append(text).append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("┌ ").append(shadowOf(dialog).getTitle()).append('\n');
            if (shadowOf(dialog).getMessage() != null && shadowOf(dialog).getMessage().length() > 0) out.append("│ ").append(shadowOf(dialog).getMessage()).append('\n');
            for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) out.append("│ [").append(button.getText()).append("]\n");
            }
        }
        return out.toString();
    }

    /**
     * Taps what shows this text (its start is enough), the dialog's buttons first.
     * "TIKTOK > Associer ce compte" looks only in the card that shows TIKTOK.
     */
    Screen tap(String target) {
        find(target).performClick();
        return settle();
    }

    /** Types into the field under this label, or picks the spinner item that starts with value. */
    Screen type(String label, String value) {
        View title = find(label);
        ViewGroup parent = (ViewGroup) title.getParent();
        View input = parent.getChildAt(parent.indexOfChild(title) + 1);
        if (input instanceof EditText) ((EditText) input).setText(value);
        else {
            Spinner spinner = (Spinner) input;
            for (int i = 0; i < spinner.getCount(); i++) if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(value)) { spinner.setSelection(i); break; }
        }
        return settle();
    }

    /** Hands a file to the picker that the last tap opened, as a content Uri that Robolectric serves. */
    Screen pick(File file) throws IOException {
        Uri uri = Uri.parse("content://fr.ixrevo.test/" + file.getName());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        return settle();
    }

    /** Answers the date picker, then the time picker that it opens, with a local time such as 2030-01-15T14:30. */
    Screen date(String when) {
        LocalDateTime time = LocalDateTime.parse(when);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.getYear(), time.getMonthValue() - 1, time.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.getHour(), time.getMinute());
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return settle();
    }

    private View find(String target) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE})
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(target)) return dialog.getButton(which);
        List<View> scope = views(activity.getWindow().getDecorView());
        String[] parts = target.split(" > ");
        for (int i = 0; ; i++) {
            View found = null;
            for (View view : scope)
                if (i < parts.length - 1 ? view instanceof ViewGroup && shows((ViewGroup) view, parts[i])
                        : view instanceof TextView && ((TextView) view).getText().toString().startsWith(parts[i])) { found = view; break; }
            if (found == null) throw new AssertionError("Nothing shows « " + target + " »:\n" + texts());
            if (i == parts.length - 1) return found;
            scope = views(found);
        }
    }

    private static boolean shows(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof TextView && ((TextView) group.getChildAt(i)).getText().toString().startsWith(text)) return true;
        return false;
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup && !(root instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }
}
