package fr.ixrevo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens one screen of the app in Robolectric, the app's host here, against a running VPS, and
 * prints what it shows, then what each step shows. Not part of the tests:
 * mvn -q test -Dtest=Start -Dscreen=coaching [-Dserver=http://127.0.0.1:8642/] [-Dsteps="TikTok|Continuer"]
 * screen: coaching, report, profile, videos, accounts, calendar or publish. A step taps what shows
 * its text; "Label=value" types into a field or picks in a spinner; "file=PATH" answers the video
 * picker; "date=2030-01-15T14:30" answers the date and time pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void show() throws Exception {
        Screen.server(System.getProperty("server", "http://127.0.0.1:8642/"));
        String screen = System.getProperty("screen", "coaching");
        Screen shown = screen.equals("coaching") || screen.equals("report") ? Screen.open(CoachingActivity.class, "mode", screen) : Screen.open(OnlineFeaturesActivity.class, "feature", screen);
        print(shown);
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (step.isEmpty()) continue;
            System.out.println("\n» " + step);
            String[] pair = step.split("=", 2);
            if (pair.length == 1) shown.tap(step);
            else if (pair[0].equals("file")) shown.pick(new File(pair[1]));
            else if (pair[0].equals("date")) shown.date(pair[1]);
            else shown.type(pair[0], pair[1]);
            print(shown);
        }
    }

    private int toasts;

    private void print(Screen shown) {
        System.out.print(shown.texts());
        if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast : " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        Intent opened = shadowOf(shown.activity).getNextStartedActivity();
        if (opened != null) System.out.println("Ouvre : " + (opened.getData() != null ? opened.getData() : opened));
        if (shown.activity.isFinishing()) System.out.println("(écran fermé)");
    }
}
