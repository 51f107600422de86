/*
 * Drives the app's browsing screens under Robolectric against the server whose URL prefix is BASE,
 * and checks what each screen shows and which screen or Intent it starts next. Screens are built
 * through start, which keeps Volley's queue stopped during setup so that answers arrive only after
 * the first layout. home and follow chain screens together by building the Intent that the
 * previous screen recorded. A request listener records each finished call in done, and await polls
 * that list; home clears it once Home's own calls are in, so later awaits see only the next
 * screen's calls.
 */
package my.obnenia.nour.visage2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import my.obnenia.nour.visage2.Activity.BookingScreen;
import my.obnenia.nour.visage2.Activity.Branches;
import my.obnenia.nour.visage2.Activity.Chat;
import my.obnenia.nour.visage2.Activity.Gallery;
import my.obnenia.nour.visage2.Activity.Home;
import my.obnenia.nour.visage2.Activity.Login;
import my.obnenia.nour.visage2.Activity.Loyalty;
import my.obnenia.nour.visage2.Activity.MedicalStuff;
import my.obnenia.nour.visage2.Activity.Offers;
import my.obnenia.nour.visage2.Activity.PhotoZoom;
import my.obnenia.nour.visage2.Activity.Services;
import my.obnenia.nour.visage2.Network.VolleySingleton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's tiles, badges, call menu and language; offers; services; branches; medical staff; gallery. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest extends AppTestCase {

    /** The calls whose answers the app has handled (Volley finishes a request after delivering it). */
    private final List<String> done = new CopyOnWriteArrayList<>();

    /**
     * Registered before every test on the shared queue, so every finished request is recorded as
     * its path after BASE; for example, BASE + "GetOffers" is stored as "GetOffers".
     */
    @Before
    public void watchRequests() {
        VolleySingleton.getsInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            // The cut assumes that each URL in this queue starts with BASE.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) done.add(request.getUrl().substring(BASE.length()));
        });
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void homeTilesOpenTheirScreens() throws Exception {
        // tiles and screens are parallel: the tile at index i must open the screen at index i.
        int[] tiles = {R.id.llOffer, R.id.llService, R.id.llBranch, R.id.llMedicalStuff, R.id.llGallery};
        List<Class<?>> screens = Arrays.asList(Offers.class, Services.class, Branches.class, MedicalStuff.class, Gallery.class);
        for (int i = 0; i < tiles.length; i++) {
            // A fresh Home is needed for each tile, because a click finishes the Home it came
            // from.
            Home home = home();
            home.findViewById(tiles[i]).performClick();
            assertTrue(home.isFinishing());
            Activity screen = follow(home);
            assertEquals(screens.get(i), screen.getClass());
            // The default is true, so this passes only if Home explicitly puts Login=false on the
            // offers Intent while signed out.
            if (i == 0) assertFalse(screen.getIntent().getBooleanExtra("Login", true));
        }
        // Loyalty and chat open their screens only after sign-in; signed out, they show the
        // attention dialog tested further down.
        signIn();
        for (int tile : new int[]{R.id.llLoy, R.id.tvChat}) {
            Home home = home();
            home.findViewById(tile).performClick();
            assertEquals(tile == R.id.llLoy ? Loyalty.class : Chat.class, follow(home).getClass());
        }
    }

    @Test
    public void callMenuListsTheServersNumbersAndDialsTheChosenOne() throws Exception {
        Home home = home();
        ListView numbers = callMenu(home);
        assertEquals(Arrays.asList("19555", "0222345678"),
                Arrays.asList(text(numbers.getChildAt(0), R.id.textViewCall), text(numbers.getChildAt(1), R.id.textViewCall)));
        // This picks the second number; since no permission has been granted yet, the first dial
        // goes through the permission request.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        grantCallAndExpectDial(home, "0222345678");
        // CALL_PHONE is now granted, so picking the first number dials straight away with no new
        // request.
        numbers = callMenu(home);
        numbers.performItemClick(numbers.getChildAt(0), 0, 0);
        assertDialed(home, "19555");
    }

    @Test
    public void languageSwitchRestartsHomeInArabicAndLaterRequestsSendIt() throws Exception {
        // Signed in, so that Home also sends GetUserDetails, whose fields should carry the chosen
        // language.
        signIn();
        Home home = home();
        assertEquals("\u0639\u0631\u0628\u064a", text(home, R.id.tvLanguage)); // the item reads "Arabic" in Arabic
        home.findViewById(R.id.tvLanguage).performClick();
        assertTrue(home.isFinishing());
        // The switch finishes this Home and starts a new one; follow builds it from the recorded
        // Intent.
        Home arabic = (Home) follow(home);
        assertEquals("English", text(arabic, R.id.tvLanguage));
        await("GetUserDetails");
        // lastCall gives the logged form of a call's latest request, such as "POST GetOffers
        // {Lang=AR}".
        assertTrue(lastCall("GetUserDetails").contains("Lang=AR"));
        arabic.findViewById(R.id.llOffer).performClick();
        follow(arabic);
        await("GetOffers");
        assertEquals("POST GetOffers {Lang=AR}", lastCall("GetOffers"));

        // Switching from the Arabic Home goes back: the stored Lang becomes EN and the item again
        // shows the Arabic label.
        Home again = home();
        again.findViewById(R.id.tvLanguage).performClick();
        Home english = (Home) follow(again);
        assertEquals("\u0639\u0631\u0628\u064a", text(english, R.id.tvLanguage));
        assertEquals("EN", prefs().getString("Lang", ""));
    }

    @Test
    public void offersListAndTheFilterShowsTheCheckedTypes() throws Exception {
        Offers offers = (Offers) fromHome(R.id.llOffer);
        await("GetOffers");
        await("GetServicesType");
        RecyclerView list = offers.findViewById(R.id.rvOffers);
        assertEquals(Arrays.asList("Summer Shape-Up", "Glow Week", "Bride Package"), column(list, R.id.tvOfferTitle));

        offers.findViewById(R.id.bFilterOffers).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ListView types = filter.findViewById(R.id.lvFilter);
        // Lets the dialog's list lay out its rows before names and check read them with
        // getChildAt.
        idle();
        assertEquals(Arrays.asList("Body Contouring", "Skin Care", "Laser Hair Removal", "Nutrition"), names(types));
        // Checking 0, then 1, then 0 again leaves only the second type checked, so the filter has
        // to honour unchecks as well as checks.
        check(types, 0);
        check(types, 1);
        check(types, 0);
        filter.findViewById(R.id.bFilterDialog).performClick();
        assertFalse(filter.isShowing());
        // Of the three offers listed above, only this one has the one type left checked.
        assertEquals(Arrays.asList("Glow Week"), column(list, R.id.tvOfferTitle));
        offers.findViewById(R.id.bFilterOffers).performClick();
        // Cancelling without pressing the filter button keeps the filter that was last applied.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(Arrays.asList("Glow Week"), column(list, R.id.tvOfferTitle));
    }

    @Test
    public void servicesListTypesWithImagesAndMoreShowsTheWholeDescription() throws Exception {
        Services services = (Services) fromHome(R.id.llService);
        await("GetServicesType");
        RecyclerView list = services.findViewById(R.id.rvServices);
        assertEquals(Arrays.asList("Body Contouring", "Skin Care", "Laser Hair Removal", "Nutrition"), column(list, R.id.tvServiceTitle));
        View first = row(list, 0);
        TextView description = first.findViewById(R.id.tvServiceDes);
        assertEquals("Non-surgical shaping of the waist, hips and thighs.", description.getText().toString());
        // The description starts collapsed to one line; More lifts the limit to Integer.MAX_VALUE,
        // which is effectively unlimited.
        assertEquals(1, description.getMaxLines());
        first.findViewById(R.id.bMore).performClick();
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
        // The service image loads outside Volley, so it is polled on the view itself.
        waitForPicture(first.findViewById(R.id.ivServiceImage));
    }

    @Test
    public void branchesEachButtonShowsItsBranch() throws Exception {
        Branches branches = (Branches) fromHome(R.id.llBranch);
        await("GetBranches");
        // buttons and seed are parallel: row i of seed holds the title, address and phone of the
        // branch behind button i.
        int[] buttons = {R.id.bNasr, R.id.bKorba, R.id.bMaadi, R.id.bTagamoa, R.id.bZayed};
        String[][] seed = {{"Nasr City Branch", "12 Abbas El Akkad St., Nasr City", "0222711111"},
                {"Korba Branch", "5 Baghdad St., Korba, Heliopolis", "0222722222"}, {"Maadi Branch", "9 Road 9, Maadi", "0222733333"},
                {"Tagamoa Branch", "90th St., Fifth Settlement, New Cairo", "0222744444"},
                {"Zayed Branch", "Arkan Plaza, Sheikh Zayed", "0238555555"}};
        for (int i = 0; i < buttons.length; i++) {
            branches.findViewById(buttons[i]).performClick();
            AlertDialog branch = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(seed[i][0], text(branch.getWindow().getDecorView(), R.id.alertTitle));
            // The message is the Address label, the address, the PhoneNo label and the number
            // joined with nothing between them, so any spacing must come from the string
            // resources.
            assertEquals(app.getString(R.string.Address) + seed[i][1] + app.getString(R.string.PhoneNo) + seed[i][2],
                    text(branch.getWindow().getDecorView(), android.R.id.message));
            // Dismissed so that the next getLatestDialog returns the next branch's dialog.
            branch.dismiss();
        }
    }

    @Test
    public void medicalStaffListsDoctorsByOrderAndFiltersBySpeciality() throws Exception {
        MedicalStuff staff = (MedicalStuff) fromHome(R.id.llMedicalStuff);
        await("GetDoctor");
        // The doctor list and the speciality list come from two separate calls, and both must be
        // in before the assertions.
        await("GetSpec");
        RecyclerView doctors = staff.findViewById(R.id.rvMedicalStuff);
        assertEquals(Arrays.asList("Dr. Laila Mostafa", "Dr. Omar Fathy", "Dr. Nour Hassan", "Dr. Hany Samir",
                "Dr. Sara Adel", "Dr. Karim Nabil"), column(doctors, R.id.tvDoctorName));

        staff.findViewById(R.id.bFilterDoctors).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ListView specialities = filter.findViewById(R.id.lvFilter);
        idle();
        assertEquals(Arrays.asList("Dermatology", "Nutrition", "Plastic Surgery", "Physiotherapy"), names(specialities));
        // As with offers, 0, 1, 0 leaves only the second speciality checked, and exactly the two
        // doctors below match it.
        check(specialities, 0);
        check(specialities, 1);
        check(specialities, 0);
        filter.findViewById(R.id.bFilterDialog).performClick();
        assertEquals(Arrays.asList("Dr. Omar Fathy", "Dr. Nour Hassan"), column(doctors, R.id.tvDoctorName));
        staff.findViewById(R.id.bFilterDoctors).performClick();
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(Arrays.asList("Dr. Omar Fathy", "Dr. Nour Hassan"), column(doctors, R.id.tvDoctorName));
    }

    @Test
    public void galleryShowsPhotosTwoToARowZoomsOneAndPlaysAVideo() throws Exception {
        Gallery gallery = (Gallery) fromHome(R.id.llGallery);
        await("GetGallery");
        RecyclerView photos = gallery.findViewById(R.id.rvPhotos);
        // Photos are laid out two to a row by a GridLayoutManager.
        assertEquals(2, ((GridLayoutManager) photos.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("Reception", "Laser Room", "Spa Corner"), column(photos, R.id.tvPhotoTitle));
        // Tapping the second photo starts PhotoZoom with that photo's full image URL, BASE plus
        // the server's image path.
        row(photos, 1).performClick();
        PhotoZoom zoom = (PhotoZoom) follow(gallery);
        assertEquals(BASE + "Images/green.png", zoom.getIntent().getStringExtra("PhotoZoom"));
        waitForPicture(zoom.findViewById(R.id.ivPhotoZoom));

        // Cleared so that the await below sees the video tab's own GetGallery, not the photo tab's
        // one that is already in.
        done.clear();
        ((TabLayout) gallery.findViewById(R.id.tabs)).getTabAt(1).select();
        await("GetGallery");
        RecyclerView videos = gallery.findViewById(R.id.rvVideos);
        assertEquals(Arrays.asList("Clinic Tour", "Hydra Facial Steps"), column(videos, R.id.tvVideoTitle));
        // The second video row starts an ACTION_VIEW Intent whose data is a video-app URI built
        // from that video's id.
        row(videos, 1).performClick();
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("vnd.youtube:HyDr4F4c1al", play.getDataString());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void signedOutTheAttentionDialogsLoginButtonOpensLogin() throws Exception {
        // Signed out: every protected action should show the same attention dialog, whose Login
        // button leads to Login.
        Home home = home();
        home.findViewById(R.id.llLoy).performClick();
        loginFromAttention(home);
        home.findViewById(R.id.tvChat).performClick();
        loginFromAttention(home);

        // The request buttons on the offer and service rows go through the same dialog.
        Offers offers = (Offers) fromHome(R.id.llOffer);
        await("GetOffers");
        row(offers.findViewById(R.id.rvOffers), 0).findViewById(R.id.bOfferRequest).performClick();
        loginFromAttention(offers);

        Services services = (Services) fromHome(R.id.llService);
        await("GetServicesType");
        row(services.findViewById(R.id.rvServices), 0).findViewById(R.id.bOfferRequest).performClick();
        loginFromAttention(services);
    }

    @Test
    public void badgesShowTheStoredCountersAndClearWhenTheirScreenOpens() throws Exception {
        // commit writes synchronously, so the Home built next reads these counters when it is
        // created.
        prefs().edit().putInt("NotificationOffers", 3).putInt("NotificationServices", 2).commit();
        Home home = home();
        assertEquals("3", badge(home, R.id.tvOfferNotification));
        assertEquals("2", badge(home, R.id.tvServiceNotification));
        // The counter is reset by the click itself, before the next screen is even built.
        home.findViewById(R.id.llOffer).performClick();
        assertEquals(0, prefs().getInt("NotificationOffers", -1));

        // A fresh Home rereads the counters; a null badge means the view is not VISIBLE.
        home = home();
        assertNull(badge(home, R.id.tvOfferNotification));
        assertEquals("2", badge(home, R.id.tvServiceNotification));
        home.findViewById(R.id.llService).performClick();
        assertEquals(0, prefs().getInt("NotificationServices", -1));
        assertNull(badge(home(), R.id.tvServiceNotification));
    }

    @Test
    public void signedInAnOfferOpensBookingAndTheCallButtonsDialPhoneAndHotline() throws Exception {
        signIn();
        Offers offers = (Offers) fromHome(R.id.llOffer);
        await("GetOffers");
        // Offers also sends GetInfo, which is awaited before the call buttons are used.
        await("GetInfo");
        row(offers.findViewById(R.id.rvOffers), 1).findViewById(R.id.bOfferRequest).performClick();
        Intent booking = shadowOf(offers).getNextStartedActivity();
        assertEquals(BookingScreen.class.getName(), booking.getComponent().getClassName());
        // The second offer row carries id "2" as a string extra.
        assertEquals("2", booking.getStringExtra("Offer_Id"));

        // item2 dials one number and needs the permission first; item1 then dials the other
        // directly, with the permission already granted.
        offers.findViewById(R.id.material_design_floating_action_menu_item2).performClick();
        grantCallAndExpectDial(offers, "0222345678");
        offers.findViewById(R.id.material_design_floating_action_menu_item1).performClick();
        assertDialed(offers, "19555");
    }

    @Test
    public void branchesBeforeLoadingSayNoInternetThenGiveDirectionsAndCall() throws Exception {
        Branches branches = (Branches) fromHome(R.id.llBranch);
        // Before GetBranches is answered, a branch button only toasts and opens no dialog; start
        // guarantees that nothing has loaded yet.
        branches.findViewById(R.id.bMaadi).performClick();
        assertEquals("No Internet Access", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        await("GetBranches");

        branches.findViewById(R.id.bMaadi).performClick();
        // The positive button asks for directions; with no location provider enabled, a second
        // dialog offers the location settings.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        android.app.AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        press(settings, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(branches).getNextStartedActivity().getAction());

        LocationManager locations = (LocationManager) branches.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.0444);
        here.setLongitude(31.2357);
        // GPS is enabled and has a last known location, so directions now start an ACTION_VIEW
        // maps Intent.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        branches.findViewById(R.id.bMaadi).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent maps = shadowOf(branches).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The destination coordinates are those the server gives for the Maadi branch.
        assertEquals("http://maps.google.com/maps?f=d&daddr=29.9603,31.2569", maps.getDataString());

        branches.findViewById(R.id.bMaadi).performClick();
        // The negative button calls the branch's phone, going through the permission request the
        // first time.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        grantCallAndExpectDial(branches, "0222733333");
    }

    @Test
    public void anInterruptedCallPermissionRequestDialsNothing() throws Exception {
        signIn();
        for (Class<? extends Activity> screen : List.of(Home.class, Offers.class, Loyalty.class, Branches.class)) {
            // Built directly with Login=true, without start, because this test awaits no answers.
            Activity started = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("Login", true)).setup().get();
            // Empty permission and result arrays are what Android delivers when a permission
            // request is interrupted; with request code 2, none of these screens may start a call.
            started.onRequestPermissionsResult(2, new String[0], new int[0]);
            assertNull(screen.getName(), shadowOf(started).getNextStartedActivity());
        }
    }

    @Test
    public void withTheServerDownTheGalleryTabsGiveUp() throws Exception {
        // Stopping the server makes every GetGallery request fail, so each tab keeps retrying
        // until the app gives up.
        server.stop();
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        untilGivenUp();
        // Toasts are cleared so that the second untilGivenUp judges only the video tab.
        ShadowToast.reset();
        ((TabLayout) gallery.findViewById(R.id.tabs)).getTabAt(1).select();
        untilGivenUp();
        // Ten more seconds on the paused clock give any late retry its chance; the total of 8
        // holds only if nothing is queued after giving up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idle();
        assertEquals(8, (int) queued.get("GetGallery"));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Builds a screen whose requests go out once its window is up, as on a device, where the answers
     * come after the first layout (Robolectric could hand them over during setup, before the
     * fragments' views are attached). Nothing of the screen's own has loaded when it returns.
     */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The queue is stopped during setup so that no answer can be delivered before the
        // fragments' views are attached, then restarted so requests go out afterwards.
        RequestQueue queue = VolleySingleton.getsInstance().getRequestQueue();
        queue.stop();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        queue.start();
        return activity;
    }

    /** Home with its own answers in; later answers are those of the screens it leads to. */
    private Home home() throws Exception {
        Home home = start(Home.class, new Intent(app, Home.class));
        await("GetInfo");
        // Home sends GetUserDetails only when the stored Login flag is true, so it is awaited only
        // then.
        if (prefs().getBoolean("Login", false)) await("GetUserDetails");
        // Cleared so that each await after this waits on the next screen's calls rather than
        // Home's.
        done.clear();
        return home;
    }

    /** Starts the screen that the app asked for from the given one. */
    private Activity follow(Activity from) throws Exception {
        // Reading the next started Intent also removes it; this throws if the screen started
        // nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class name in the Intent is loaded by reflection so that the screen built is
        // whatever the app actually asked for.
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    private Activity fromHome(int tile) throws Exception {
        Home home = home();
        home.findViewById(tile).performClick();
        return follow(home);
    }

    /**
     * Polls until the named call has finished at least once since done was last cleared.
     */
    private void await(String call) throws Exception {
        waitFor(() -> done.contains(call));
    }

    private void idle() throws Exception {
        waitFor(() -> true);
    }

    private View row(RecyclerView list, int position) throws Exception {
        // RecyclerView binds only the rows it lays out, so the row is scrolled to before polling
        // for its ViewHolder.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> column(RecyclerView list, int id) throws Exception {
        List<String> texts = new ArrayList<>();
        // Goes over every item in the adapter, not just the visible rows, by scrolling to each row
        // in turn.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) texts.add(text(row(list, i), id));
        return texts;
    }

    private static String badge(Activity home, int id) {
        // GONE and INVISIBLE both count as no badge and give null.
        return home.findViewById(id).getVisibility() == View.VISIBLE ? text(home, id) : null;
    }

    private static List<String> names(ListView checkBoxes) {
        List<String> names = new ArrayList<>();
        // Counts only the rows that are laid out, and expects each row to be the CheckBox itself.
        for (int i = 0; i < checkBoxes.getChildCount(); i++) names.add(((CheckBox) checkBoxes.getChildAt(i)).getText().toString());
        return names;
    }

    private static void check(ListView list, int position) {
        // Clicking the row toggles its CheckBox, so clicking the same row twice unchecks it.
        list.getChildAt(position).performClick();
    }

    private void press(Dialog dialog, int which) throws Exception {
        // Dialogs come from both the support and the framework AlertDialog classes; any other
        // Dialog type fails the cast.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Idled after the click so that whatever the button starts or shows has run.
        idle();
    }

    /** Picasso hands its pictures over in batches 200 ms apart on the paused clock: lets that pass. */
    private void waitForPicture(ImageView view) throws Exception {
        waitFor(() -> {
            // Each poll advances the main clock by 200 ms, so one of Picasso's delivery batches
            // can land between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return view.getDrawable() instanceof BitmapDrawable;
        });
    }

    private ListView callMenu(Home home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_call);
        ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.lvCall);
        // Lets the dialog's list lay out its rows before the caller reads them.
        idle();
        return numbers;
    }

    private void loginFromAttention(Activity screen) throws Exception {
        AlertDialog attention = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(attention.isShowing());
        assertEquals(app.getString(R.string.Attention), text(attention.getWindow().getDecorView(), R.id.alertTitle));
        assertEquals(app.getString(R.string.Message), text(attention.getWindow().getDecorView(), android.R.id.message));
        // The Login action sits on the negative button, not the positive one.
        assertEquals(app.getString(R.string.Login), attention.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(attention, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Login.class, follow(screen).getClass());
    }

    /** CALL_PHONE is asked for and nothing dialled; once granted, the number is dialled. */
    private void grantCallAndExpectDial(Activity screen, String number) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        // The shadow records the permission request as a started activity; popping it here leaves
        // the ACTION_CALL Intent next in line for assertDialed.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is replayed with the same request code and permissions, so the screen's own
        // handler decides to dial.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertDialed(screen, number);
    }

    private static void assertDialed(Activity screen, String number) {
        // Pops the next started Intent, so each call to this checks one dial.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }
}
