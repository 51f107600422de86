/*
 * Resolves the launcher activity from the package manager and brings it up with Robolectric. It
 * then runs the main looper for three seconds of wall time so the local server's answers can
 * arrive. Last, it walks the window's view tree depth first and prints each visible TextView that
 * has text, with its resource entry name.
 */
package my.obnenia.nour.visage2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host (README): launches the manifest's LAUNCHER activity against the API
 * stand-in and prints what it shows. Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // waitFor idles the main looper every 20 ms until this deadline passes, so queued network
        // answers are delivered before printing; its own ten-second limit is never reached by a
        // three-second wait.
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("== " + screen.getClass().getSimpleName() + " (API " + BASE + ")");
        print(screen.getWindow().getDecorView());
    }

    private void print(View view) {
        // A hidden group is skipped with all of its children, even ones that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print with an empty name before the colon.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
