/*
 * Launches whatever activity the manifest names as LAUNCHER, found through the package manager's
 * launch intent, and checks that it is Home. It also checks that all six tiles are visible and
 * that, with no one signed in, the name line reads the Login string.
 */
package my.obnenia.nour.visage2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest extends AppTestCase {

    @Test
    public void launcherStartsHomeWithItsTilesAndTheLoginText() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the screen through create, start and resume, so the views looked up below
        // already exist.
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals("Home", home.getClass().getSimpleName());
        for (int tile : new int[]{R.id.llService, R.id.llOffer, R.id.llLoy, R.id.llBranch, R.id.llMedicalStuff, R.id.llGallery}) {
            assertEquals(View.VISIBLE, home.findViewById(tile).getVisibility());
        }
        // Nothing calls signIn here, so the fresh test application's preferences are empty and
        // Home is expected to show the Login text in place of a user name.
        assertEquals(app.getString(R.string.Login), ((TextView) home.findViewById(R.id.tvHomeName)).getText().toString());
    }
}
