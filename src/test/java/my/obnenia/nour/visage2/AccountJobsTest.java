/*
 * Drives the account screens end to end under Robolectric. Each test builds an activity, types
 * into and taps its views, waits for the reply to the request it sends, then builds the next
 * activity from the Intent the screen started. Checks read the shared preferences the app writes,
 * toast text, view text and server.log, whose lines such as "POST EditUser ..." and "MAIL to ..."
 * are searched. The helpers at the bottom chain screens: next() waits for a started Intent and
 * checks it, follow() builds the activity it names, and profile() and editProfile() reach a
 * signed-in screen with its data loaded.
 */
package my.obnenia.nour.visage2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import my.obnenia.nour.visage2.Activity.Booking;
import my.obnenia.nour.visage2.Activity.EditProfile;
import my.obnenia.nour.visage2.Activity.ForgetPass;
import my.obnenia.nour.visage2.Activity.Home;
import my.obnenia.nour.visage2.Activity.Login;
import my.obnenia.nour.visage2.Activity.Loyalty;
import my.obnenia.nour.visage2.Activity.Profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in, the forgotten password, Home signed in, profile, edit profile, profile picture, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestCase {

    // ------------------------------------------------------------------ jobs

    @Test
    public void signInFromHomeShowsTheUsersName() throws Exception {
        // While signed out, the name view shows the Login label (see the logout test), and tapping
        // it starts Login.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        tap(home, R.id.tvHomeName);
        Login login = follow(home, Login.class);
        type(login, R.id.etLoginEmail, "demo@visage.test");
        type(login, R.id.etLoginPassword, "visage123");
        tap(login, R.id.bLogin);
        // A good sign-in sets Login to true and User_Id to the account's ID "1", then starts Home,
        // which shows the first name fetched for that user.
        Home signedIn = follow(login, Home.class);
        assertTrue(prefs().getBoolean("Login", false));
        assertEquals("1", prefs().getString("User_Id", ""));
        assertEquals("Yasmin", text(signedIn, R.id.tvHomeName));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        tap(login, R.id.tvForgetPass);
        ForgetPass forget = follow(login, ForgetPass.class);
        // sendCode mails a code and shows the new-password fields; the same button then reads
        // Confirm, and etEmail takes the code.
        sendCode(forget);
        assertEquals(app.getString(R.string.Confirm), text(forget, R.id.bSendCode));
        assertEquals(View.VISIBLE, forget.findViewById(R.id.tilNewConfirmPassword).getVisibility());
        // The email field is reused for the four-character code, which mailedCode takes from the
        // log.
        type(forget, R.id.etEmail, mailedCode());
        type(forget, R.id.etPass, "rose2024");
        type(forget, R.id.etConfirmPass, "rose2024");
        tap(forget, R.id.bSendCode);
        // After a reset the app returns to Login; signing in with the new password shows the
        // server stored it.
        Login again = follow(forget, Login.class);
        type(again, R.id.etLoginEmail, "demo@visage.test");
        type(again, R.id.etLoginPassword, "rose2024");
        tap(again, R.id.bLogin);
        follow(again, Home.class);
        assertTrue(prefs().getBoolean("Login", false));
    }

    @Test
    public void signedInHomeShowsTheCacheAtOnceThenStoresTheDetails() throws Exception {
        signIn();
        String cached = BASE + "Images/red.png";
        prefs().edit().putString("user_name", "Yasmina").putString("image_url", cached).commit();
        Home home;
        Intent toProfile;
        synchronized (server) { // the stand-in answers nothing until the block ends
            // Home is built and read while no reply can arrive, so the name Yasmina and the
            // image_url in the Profiles Intent can only come from preferences.
            home = Robolectric.buildActivity(Home.class).setup().get();
            assertEquals("Yasmina", text(home, R.id.tvHomeName));
            tap(home, R.id.tvHomeName);
            toProfile = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(cached, toProfile.getStringExtra("image_url"));
        // Once the block ends, the details request is answered. Body_Shape_Tip being stored and a
        // Picasso download mark that the reply was handled; after that the server's Yasmin
        // replaces the cached Yasmina, and last name, height and shape are saved.
        waitFor(() -> prefs().contains("Body_Shape_Tip") && Picasso.with(app).getSnapshot().downloadCount > 0);
        assertEquals("Yasmin", text(home, R.id.tvHomeName));
        assertEquals("Adel", prefs().getString("Last_Name", ""));
        assertEquals("165", prefs().getString("height", ""));
        assertEquals("The Pear", prefs().getString("body_shape_name", ""));
    }

    @Test
    public void profileShowsTheUsersFieldsAndLeadsOn() throws Exception {
        Profiles profile = profile("1");
        assertEquals("Yasmin Adel", text(profile, R.id.tvProfileName));
        assertEquals("demo@visage.test", text(profile, R.id.tvProfileEmail));
        assertEquals("01012345678", text(profile, R.id.tvProfilePhone));
        assertEquals("29", text(profile, R.id.tvProfileAge));
        assertEquals("Nasr City", text(profile, R.id.tvProfileLocation));
        // One assertion covers five views. The BMI of 22.8 is 62 / 1.65² = 62 / 2.7225 = 22.77,
        // rounded to one place.
        assertEquals("165 62 22.8 Normal 59.9", text(profile, R.id.tvHeight) + " " + text(profile, R.id.tvWeight) + " "
                + text(profile, R.id.tvBmi) + " " + text(profile, R.id.tvBmiStatus) + " " + text(profile, R.id.tvRecommendWeight));
        assertEquals("The Pear", text(profile, R.id.tvBodyType));
        assertEquals("150", text(profile, R.id.tvProfilePoints));
        assertEquals(View.GONE, profile.findViewById(R.id.llAlterPhone).getVisibility());
        tap(profile, R.id.ivEditProfile);
        // The Intent carries the current values as extras; three are checked at once.
        Intent edit = next(profile, EditProfile.class);
        assertEquals("Yasmin Adel 01012345678", edit.getStringExtra("FirstName") + " " + edit.getStringExtra("LastName")
                + " " + edit.getStringExtra("Phone"));
        tap(profile, R.id.bBooking);
        next(profile, Booking.class);
        tap(profile, R.id.bUsePoints);
        // Loyalty receives the point balance shown on the profile as the Points extra.
        assertEquals("150", next(profile, Loyalty.class).getStringExtra("Points"));
    }

    @Test
    public void editProfileSavesTheNewValuesAndOpensHome() throws Exception {
        EditProfile edit = editProfile();
        assertEquals("Yasmin Adel 29 165 62 01012345678 The Pear", text(edit, R.id.etSingUpFirstName) + " "
                + text(edit, R.id.etSingUpLastName) + " " + text(edit, R.id.etSingUpAge) + " " + text(edit, R.id.etHeight)
                + " " + text(edit, R.id.etWeight) + " " + text(edit, R.id.etSingUpPhone) + " " + text(edit, R.id.tvMyBodyType));
        // The saved gender pre-selects its radio button.
        assertTrue(((RadioButton) edit.findViewById(R.id.rbFemale)).isChecked());
        Spinner area = edit.findViewById(R.id.spArea);
        assertEquals("Nasr City", area.getSelectedItem());
        // Position 3 of the area list is the one later read back as Maadi.
        area.setSelection(3);
        tap(edit, R.id.bChooseBodyType);
        Dialog shapes = ShadowDialog.getLatestDialog();
        GridView grid = shapes.findViewById(R.id.gvBodyShape);
        // There are seven shapes. Building the view at position 4 and clicking it picks The Apple
        // and must also close the dialog.
        assertEquals(7, grid.getAdapter().getCount());
        grid.getAdapter().getView(4, null, grid).performClick();
        assertEquals("The Apple", text(edit, R.id.tvMyBodyType));
        assertFalse(shapes.isShowing());
        tap(edit, R.id.rbMale);
        type(edit, R.id.etSingUpLastName, "Saeed");
        type(edit, R.id.etSingUpPhone, "01198765432");
        type(edit, R.id.etSingUpAlterPhone, "01234567890");
        type(edit, R.id.etSingUpAge, "30");
        type(edit, R.id.etWeight, "60");
        // Saving sends EditUser, toasts Edit Success and starts Home; the stored record is then
        // read back with desk() to check that each field arrived.
        tap(edit, R.id.bSignUpContinue);
        follow(edit, Home.class);
        assertEquals("Edit Success", ShadowToast.getTextOfLatestToast());
        JSONObject saved = new JSONObject(desk("GetUserDetails", "User_ID", "1"));
        assertEquals("Saeed Male 01198765432 01234567890 30 60 Maadi The Apple", saved.getString("Last_Name") + " "
                + saved.getString("Gender") + " " + saved.getString("Phone_No") + " " + saved.getString("Alter_Phone_No") + " "
                + saved.getString("Age") + " " + saved.getString("Weight") + " " + saved.getString("Area_Name") + " "
                + saved.getString("Body_Shape_Name"));
    }

    @Test
    public void pickedPictureIsUploadedAndShownByHomeAndProfile() throws Exception {
        EditProfile edit = editProfile();
        tap(edit, R.id.civProfilePic);
        // Confirms the picture dialog. The chooser Intent it leads to is not started at once,
        // hence the wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // A real 40x40 PNG file comes back as the chosen picture, so the app has something to
        // decode and resize.
        File file = File.createTempFile("picked", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        tap(edit, R.id.bSignUpContinue);
        Home home = follow(edit, Home.class);
        List<String> log = new ArrayList<>(server.log);
        int upload = log.indexOf("POST User/AddPicture {User_ID=1}");
        // The upload must come straight after the EditUser post. upload > 0 also makes sure index
        // upload - 1 exists, since indexOf gives -1 when there was no upload.
        assertTrue(upload > 0 && log.get(upload - 1).startsWith("POST EditUser "));
        String url = new JSONObject(desk("GetUserDetails", "User_ID", "1")).getString("Image_URL");
        // The URL is passed as the failure message, so a mismatch prints it.
        assertTrue(url, url.startsWith(BASE + "Images/user1-"));
        ImageView homeImage = home.findViewById(R.id.ivHomeImage);
        // Home must both store the new address and show the uploaded image at 60 pixels wide;
        // Profiles shows it at 80.
        waitFor(() -> url.equals(prefs().getString("image_url", "")) && showsUpload(homeImage, 60));
        tap(home, R.id.tvHomeName);
        Profiles profile = follow(home, Profiles.class);
        ImageView profileImage = profile.findViewById(R.id.civProfilePic);
        waitFor(() -> showsUpload(profileImage, 80));
    }

    @Test
    public void logoutTellsTheServerAndSignsOut() throws Exception {
        prefs().edit().putString("Token", "device-token-7").commit();
        Profiles profile = profile("1");
        tap(profile, R.id.ivLogout);
        Home home = follow(profile, Home.class);
        String call = null;
        // If there are several Logout lines, the last one is kept; call stays null if none is
        // found.
        for (String line : new ArrayList<>(server.log)) if (line.startsWith("POST Logout ")) call = line;
        assertTrue(call, call.contains("User_ID=1") && call.contains("Device_Token=device-token-7"));
        // The default here is true, so the test passes only if logout stored false, not if it
        // merely removed the key. Likewise, the null default below requires an empty string to be
        // stored.
        assertFalse(prefs().getBoolean("Login", true));
        assertEquals("", prefs().getString("User_Id", null));
        assertEquals(app.getString(R.string.Login), text(home, R.id.tvHomeName));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysSignedOut() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.etLoginEmail, "demo@visage.test");
        // visage124 differs from the right password by one character.
        type(login, R.id.etLoginPassword, "visage124");
        tap(login, R.id.bLogin);
        // The toast is the server's own message text, shown as sent.
        waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs().getBoolean("Login", false));
        // No screen was started, so the user stays on Login.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetRefusesAShortPasswordAndShowsTheServersWordOnAWrongCode() throws Exception {
        ForgetPass forget = Robolectric.buildActivity(ForgetPass.class).setup().get();
        sendCode(forget);
        String code = mailedCode();
        type(forget, R.id.etEmail, code);
        // Five characters are refused before anything is sent; only the later wrong-code try
        // reaches ResetPassword, hence a count of 1.
        type(forget, R.id.etPass, "rose1");
        type(forget, R.id.etConfirmPass, "rose1");
        tap(forget, R.id.bSendCode);
        assertEquals("Password Must Contain 6 Digit At Least", ShadowToast.getTextOfLatestToast());
        // Picks a code certain to differ from the mailed one: 1111 if that was 0000, otherwise
        // 0000.
        type(forget, R.id.etEmail, code.equals("0000") ? "1111" : "0000");
        type(forget, R.id.etPass, "rose2024");
        type(forget, R.id.etConfirmPass, "rose2024");
        tap(forget, R.id.bSendCode);
        waitFor(() -> "The verification code is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, calls("ResetPassword"));
        assertNull(shadowOf(forget).getNextStartedActivity());
    }

    @Test
    public void editProfileChecksEachFieldWithToastAndError() throws Exception {
        EditProfile edit = editProfile();
        type(edit, R.id.etSingUpFirstName, "");
        // Each refused() taps save with one field bad, and the field is set right again before the
        // next check.
        refused(edit, R.id.tilFirstName, "Enter Your First Name Please");
        type(edit, R.id.etSingUpFirstName, "Yasmin");
        type(edit, R.id.etSingUpLastName, "");
        refused(edit, R.id.tilLastName, "Enter Your Last Name Please");
        type(edit, R.id.etSingUpLastName, "Adel");
        // Ten digits, while the phone rule wants eleven starting with 01.
        type(edit, R.id.etSingUpPhone, "0101234567");
        refused(edit, R.id.tilPhone, "Phone Must Start With 01 and contains only 11 numbers");
        type(edit, R.id.etSingUpPhone, "01012345678");
        // Eleven digits, but starting with 02.
        type(edit, R.id.etSingUpAlterPhone, "02123456789");
        refused(edit, R.id.tilAlterPhone, "Alter Phone Must Start With 01 and contains only 11 numbers");
        // An empty alternate phone passes, so this save goes through.
        type(edit, R.id.etSingUpAlterPhone, "");
        tap(edit, R.id.bSignUpContinue);
        follow(edit, Home.class);
        // Exactly one EditUser call: the four refused taps sent nothing.
        assertEquals(1, calls("EditUser"));
    }

    @Test
    public void missingDetailsAreStoredAsOneAndTheirProfileRowsHide() throws Exception {
        // the second demo account has never set an age, an area, a height or a weight
        desk("EditUser", "User_ID", "2", "First_Name", "Mona", "Last_Name", "Hassan", "Phone_No", "01198765432",
                "Alter_Phone_No", "01122334455");
        Profiles profile = profile("2");
        // Height and weight read as 1 both in preferences and on the profile's height view, while
        // the age and area rows are hidden.
        assertEquals("1", prefs().getString("height", ""));
        assertEquals("1", prefs().getString("weight", ""));
        assertEquals("1", text(profile, R.id.tvHeight));
        assertEquals(View.GONE, profile.findViewById(R.id.llAge).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.llArea).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llAlterPhone).getVisibility());
        assertEquals("01122334455", text(profile, R.id.tvProfileAlterPhone));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs a demo user in, waits for Home's details and taps the name. */
    private Profiles profile(String user) throws Exception {
        // Signs in and then replaces User_Id, so any demo account opens with the same signed-in
        // state.
        signIn();
        prefs().edit().putString("User_Id", user).commit();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Body_Shape_Tip appears once Home has stored the user's details, so the profile opens
        // with them in place.
        waitFor(() -> prefs().contains("Body_Shape_Tip"));
        tap(home, R.id.tvHomeName);
        return follow(home, Profiles.class);
    }

    /** The profile's edit screen, once its areas are in. */
    private EditProfile editProfile() throws Exception {
        Profiles profile = profile("1");
        tap(profile, R.id.ivEditProfile);
        EditProfile edit = follow(profile, EditProfile.class);
        Spinner area = edit.findViewById(R.id.spArea);
        // The area spinner gets its adapter only after the areas arrive; before that there would
        // be nothing to select.
        waitFor(() -> area.getAdapter() != null);
        return edit;
    }

    /**
     * Taps save and requires the same message both as the latest toast and as the error of the
     * given TextInputLayout.
     */
    private void refused(EditProfile edit, int layout, String message) {
        tap(edit, R.id.bSignUpContinue);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(message, String.valueOf(((TextInputLayout) edit.findViewById(layout)).getError()));
    }

    private void sendCode(ForgetPass forget) throws Exception {
        // The new-password fields start hidden and appear once the code request succeeds; the
        // email field is then emptied for the code.
        assertEquals(View.GONE, forget.findViewById(R.id.tilNewPassword).getVisibility());
        type(forget, R.id.etEmail, "demo@visage.test");
        tap(forget, R.id.bSendCode);
        waitFor(() -> forget.findViewById(R.id.tilNewPassword).getVisibility() == View.VISIBLE);
        assertEquals("", text(forget, R.id.etEmail));
    }

    /**
     * Returns the last four characters of the latest mail line for the demo address, or null when
     * none was logged.
     */
    private String mailedCode() {
        String code = null;
        for (String line : new ArrayList<>(server.log)) {
            if (line.startsWith("MAIL to demo@visage.test: verify code ")) code = line.substring(line.length() - 4);
        }
        return code;
    }

    private int calls(String call) {
        int n = 0;
        // The trailing space in the prefix keeps a call name from also matching a longer one that
        // starts the same way.
        for (String line : new ArrayList<>(server.log)) if (line.startsWith("POST " + call + " ")) n++;
        return n;
    }

    /**
     * True once the view shows the uploaded picture (EditProfile sends it 100x100) as Picasso resized it. Picasso hands
     * its results over in batches 200 ms apart on the paused clock: lets that time pass.
     */
    private static boolean showsUpload(ImageView view, int size) {
        // idleFor moves the paused main-looper clock on by 200 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // getCreatedFromBitmap gives the bitmap this one was scaled from; requiring it to be 100
        // wide shows it is the uploaded image and not some other one.
        Bitmap source = shadowOf(shown).getCreatedFromBitmap();
        return shown.getWidth() == size && source != null && source.getWidth() == 100;
    }

    /** Waits for the screen the app starts next and returns its Intent. */
    private Intent next(Activity from, Class<? extends Activity> screen) throws Exception {
        // peek does not consume the Intent; getNextStartedActivity then removes it, so a later
        // call sees the following start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compared by class name, so starting the wrong screen fails here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the screen the app starts next, from the app's own Intent. */
    private <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
        // Built with the app's own Intent, so the new screen sees the extras the old one put in.
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }
}
