/*
 * Drives the app's booking screens end to end with Robolectric, signed in through the preferences
 * and talking over loopback to the local clinic server that the base class starts for each test. A
 * per-test counter of queued minus finished Volley requests lets settle() idle the main looper
 * until every answer has been handled, and next(), open(), select() and the picking helpers call
 * it so that each check sees the screen after its network work. Tests either walk the screens as a
 * user would or seed reservations and status changes straight through desk(), then read the
 * server's request log with lastCall() to check what the app posted.
 */
package my.obnenia.nour.visage2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import my.obnenia.nour.visage2.Activity.Booking;
import my.obnenia.nour.visage2.Activity.BookingScreen;
import my.obnenia.nour.visage2.Activity.Chat;
import my.obnenia.nour.visage2.Activity.Home;
import my.obnenia.nour.visage2.Activity.Loyalty;
import my.obnenia.nour.visage2.Activity.MinService;
import my.obnenia.nour.visage2.Activity.Offers;
import my.obnenia.nour.visage2.Activity.Rating;
import my.obnenia.nour.visage2.Activity.Services;
import my.obnenia.nour.visage2.Activity.ShowAllLoylty;
import my.obnenia.nour.visage2.Network.VolleySingleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The booking jobs, signed in as the demo user against the clinic stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest extends AppTestCase {

    /**
     * Requests queued and not yet finished; it is per test instance, so it starts at zero in each
     * test, and settle() waits for it to fall back to zero.
     */
    private final AtomicInteger inFlight = new AtomicInteger();

    @Before
    public void signInAndWatchRequests() {
        signIn();
        VolleySingleton.getsInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
        });
    }

    /** Idles until every request the screens queued has been answered and handled. */
    void settle() throws Exception {
        // Bounded by waitFor's ten seconds, so a request that never finishes fails the test
        // instead of hanging it.
        waitFor(() -> inFlight.get() == 0);
    }

    /** Starts the screen the app asked for, as the manifest joins it, after checking which one it is. */
    <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        // Settling first lets an answer that starts the next screen do so before its intent is
        // read.
        settle();
        // Robolectric hands back the oldest started intent not yet taken, so each call consumes
        // one; a screen that started nothing gives null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the captured intent carries its extras into the new screen, and setup()
        // runs it through create, start and resume; the second settle lets its first loads come
        // back.
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return started;
    }

    /** The laid-out row at a position of a screen's RecyclerView. */
    static View row(Activity a, int list, int position) {
        RecyclerView rv = a.findViewById(list);
        // Without an exact measure and layout the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null; a 20000-pixel height keeps every row the
        // tests read bound at once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks a spinner row as a user would; row 0 is the hint. */
    void select(Activity a, int spinner, int position) throws Exception {
        AdapterView<?> s = a.findViewById(spinner);
        // Spinner contents arrive from the network, so the wait makes sure the wanted row exists
        // before it is picked.
        waitFor(() -> s.getAdapter() != null && s.getAdapter().getCount() > position);
        // Picking a row can fire the screen's own requests, such as the GetCost call checked in
        // bookAnOffer, which the settle below lets finish.
        s.setSelection(position);
        settle();
    }

    /** Picks 5 March 2030, 9:05 AM and the branch at the given spinner row. */
    void pickDateTimeBranch(Activity s, int branch) throws Exception {
        s.findViewById(R.id.bSelectData).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 becomes month 3 on screen, shown day-first as
        // the assertion below expects.
        date.updateDate(2030, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.findViewById(R.id.bSelectTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The screen pads the time to 09:05 AM, while the request sent on booking carries it
        // unpadded as 9:5:00, as the first test checks.
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        select(s, R.id.spSelectBranch, branch);
        assertEquals("5/3/2030", text(s, R.id.tvBookingDate));
        assertEquals("09:05 AM", text(s, R.id.tvBookingTime));
    }

    /** Taps Book and returns the confirm dialog. */
    static Dialog book(Activity s) {
        // When a check fails no new dialog opens, so the result is whichever dialog was shown
        // last; booksChecksServiceDateTimeBranchInOrder relies on that.
        s.findViewById(R.id.bBook).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Seeds a reservation for the demo user at branch 2 straight through the desk, with Is_Offer
     * true only when an offer id is given, and returns the new id.
     */
    String reserve(String service, String date, String offer) throws Exception {
        String answer = desk("CreateReservation", "User_ID", "1", "Service_ID", service, "Use_Points", "false",
                "Reserv_Date", date, "Branch_ID", "2", "Is_Offer", String.valueOf(offer != null),
                "Offer_ID", offer == null ? "" : offer, "Lang", "EN");
        // The regex keeps only the digits after Reservation_ID, so an answer like
        // {"Reservation_ID":7,…} gives "7"; if the key is missing, replaceAll leaves the whole
        // answer unchanged.
        return answer.replaceAll(".*\"Reservation_ID\":(\\d+).*", "$1");
    }

    <T extends Activity> T open(Class<T> screen) throws Exception {
        // An explicit intent with no extras opens the screen as a fresh launch, unlike next(),
        // which reuses the intent the app built.
        T started = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
        settle();
        return started;
    }

    @Test
    public void bookAServiceFromHomesServicesTile() throws Exception {
        // A service booked from Home's tile: Services, then MinService, then BookingScreen, which
        // arrives with the type and service already chosen.
        Home home = open(Home.class);
        home.findViewById(R.id.llService).performClick();
        Services services = next(home, Services.class);
        // Row 1 of the services list leads to the two-entry list whose first entry is Hydra
        // Facial.
        row(services, R.id.rvServices, 1).findViewById(R.id.bOfferRequest).performClick();
        MinService min = next(services, MinService.class);
        ListView list = min.findViewById(R.id.lvMinService);
        View hydra = list.getAdapter().getView(0, null, list);
        assertEquals("Hydra Facial", text(hydra, R.id.tvMinServiceTitle));
        assertEquals(2, list.getAdapter().getCount());
        hydra.findViewById(R.id.bServiceRequestNow).performClick();
        BookingScreen screen = next(min, BookingScreen.class);
        assertEquals("Skin Care", ((AdapterView<?>) screen.findViewById(R.id.spSelectTypeService)).getSelectedItem());
        assertEquals("Hydra Facial", ((AdapterView<?>) screen.findViewById(R.id.spSelectService)).getSelectedItem());
        // Branch row 3 is Maadi Branch, which the confirm dialog echoes and which posts as
        // Branch_ID=3.
        pickDateTimeBranch(screen, 3);
        Dialog confirm = book(screen);
        assertEquals("Maadi Branch", text(confirm.getWindow().getDecorView(), R.id.tvConfirmLocation));
        confirm.findViewById(R.id.bBookingConfirm).performClick();
        settle();
        String call = lastCall("CreateReservation");
        // The date goes out month-first with unpadded hour and minute, the reverse of the
        // day-first text on screen.
        assertTrue(call, call.contains("Reserv_Date=3/5/2030 9:5:00") && call.contains("Service_ID=103")
                && call.contains("Branch_ID=3") && call.contains("Is_Offer=false") && call.contains("Use_Points=false"));
        // After a plain service booking the app restarts Home as a new task with the old stack
        // cleared.
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(Home.class.getName(), again.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, again.getFlags());
        // The new reservation comes first in the list, still pending.
        View visit = row(open(Booking.class), R.id.rvBookingList, 0);
        assertEquals("Hydra Facial", text(visit, R.id.tvBookingTitle));
        assertEquals(app.getString(R.string.Pending), text(visit, R.id.tvBookingStatus));
    }

    @Test
    public void bookAnOffer() throws Exception {
        Home home = open(Home.class);
        home.findViewById(R.id.llOffer).performClick();
        // Offer flow: the offer pre-selects Skin Care, and choosing the service asks GetCost for
        // the price before and after the offer.
        Offers offers = next(home, Offers.class);
        View glow = row(offers, R.id.rvOffers, 1);
        assertEquals("Glow Week", text(glow, R.id.tvOfferTitle));
        glow.findViewById(R.id.bOfferRequest).performClick();
        BookingScreen screen = next(offers, BookingScreen.class);
        assertEquals("Glow Week", text(screen, R.id.tvRequestOffer));
        assertEquals("Skin Care", ((AdapterView<?>) screen.findViewById(R.id.spSelectTypeService)).getSelectedItem());
        select(screen, R.id.spSelectService, 1);
        assertTrue(lastCall("GetCost").contains("Service_ID=103"));
        assertEquals("Avoid the sun for a day after.", text(screen, R.id.tvOfferTip));
        pickDateTimeBranch(screen, 1);
        // The confirm dialog shows the offer's tip and both prices, 600 before and 300 after.
        View confirm = book(screen).getWindow().getDecorView();
        assertEquals("Glow Week", text(confirm, R.id.tvConfirmOffer));
        assertEquals("Avoid the sun for a day after.", text(confirm, R.id.tvConfirmTip));
        assertEquals("600", text(confirm, R.id.tvConfirmCostBefore));
        assertEquals("300", text(confirm, R.id.tvConfirmCost));
        confirm.findViewById(R.id.bBookingConfirm).performClick();
        // Unlike the service flow, confirming an offer moves on to the Booking list.
        Booking booking = next(screen, Booking.class);
        assertTrue(lastCall("CreateReservation").contains("Is_Offer=true"));
        View visit = row(booking, R.id.rvBookingList, 0);
        assertEquals("Glow Week", text(visit, R.id.tvBookingOffer));
        // The list appends " L.E" to the offered price.
        assertEquals("300 L.E", text(visit, R.id.tvBookingCost));
    }

    @Test
    public void bookFromTheBookingList() throws Exception {
        Booking booking = open(Booking.class);
        // The list's floating button opens an empty BookingScreen whose type spinner has a hint
        // row and four types.
        booking.findViewById(R.id.fab).performClick();
        BookingScreen screen = next(booking, BookingScreen.class);
        AdapterView<?> types = screen.findViewById(R.id.spSelectTypeService);
        assertEquals(5, types.getAdapter().getCount());
        assertEquals("Nutrition", types.getAdapter().getItem(4));
        // Choosing Nutrition refills the service spinner with a hint and one service, id 107.
        select(screen, R.id.spSelectTypeService, 4);
        AdapterView<?> services = screen.findViewById(R.id.spSelectService);
        assertEquals(2, services.getAdapter().getCount());
        select(screen, R.id.spSelectService, 1);
        pickDateTimeBranch(screen, 5);
        book(screen).findViewById(R.id.bBookingConfirm).performClick();
        next(screen, Booking.class);
        String call = lastCall("CreateReservation");
        assertTrue(call, call.contains("Service_ID=107") && call.contains("Branch_ID=5"));
    }

    @Test
    public void withTheServerDownTheListGivesUpAndABookingIsPostedOnce() throws Exception {
        // Everything is chosen while the server is still up, so only the confirm meets the outage.
        BookingScreen screen = open(BookingScreen.class);
        select(screen, R.id.spSelectTypeService, 4);
        select(screen, R.id.spSelectService, 1);
        pickDateTimeBranch(screen, 5);
        server.stop();
        // With the server stopped, confirming must end in the no-connection toast with the
        // progress bar hidden.
        book(screen).findViewById(R.id.bBookingConfirm).performClick();
        waitFor(() -> app.getString(R.string.NoConnection).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        // Clearing the toast makes untilGivenUp wait for the list's own give-up message, not the
        // booking's.
        ShadowToast.reset();

        // Built with no intent, the list starts loading at once against the stopped server.
        Booking booking = Robolectric.buildActivity(Booking.class).setup().get();
        untilGivenUp();
        assertEquals(View.GONE, booking.findViewById(R.id.progressBar).getVisibility());
        // The queued map counts by path after the base URL: the list's load is queued four times
        // in all, while the booking was queued only once, so it was never re-sent.
        assertEquals(4, (int) queued.get("GetUserReservations"));
        assertEquals(1, (int) queued.get("CreateReservation"));
    }

    @Test
    public void nearestBranchAndLocationOff() throws Exception {
        // With both providers off, the nearest-branch button asks the user to turn location on.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BookingScreen screen = open(BookingScreen.class);
        screen.findViewById(R.id.bNearestLocation).performClick();
        assertEquals("Location Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The positive button sends the user to the system's location settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // Only GPS is turned back on, and each press reads its last known location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // each press searches afresh: a few hundred metres from Korba, then about a kilometre from Zayed
        double[][] places = {{30.0935, 31.3190}, {30.0265, 30.9810}};
        // The expected branch for each of the two points, in the same order.
        String[] nearest = {"Korba Branch", "Zayed Branch"};
        for (int i = 0; i < 2; i++) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(places[i][0]);
            here.setLongitude(places[i][1]);
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            screen.findViewById(R.id.bNearestLocation).performClick();
            settle();
            assertEquals(nearest[i], ((AdapterView<?>) screen.findViewById(R.id.spSelectBranch)).getSelectedItem());
        }
    }

    @Test
    public void booksChecksServiceDateTimeBranchInOrder() throws Exception {
        // Book is pressed after each missing field, checking that service, date, time and branch
        // are asked for in that order.
        BookingScreen screen = open(BookingScreen.class);
        book(screen);
        assertEquals(app.getString(R.string.ChooseService), ShadowToast.getTextOfLatestToast());
        // Type row 1 and service row 2 fill the service, so the next complaint is about the date.
        select(screen, R.id.spSelectTypeService, 1);
        select(screen, R.id.spSelectService, 2);
        book(screen);
        assertEquals(app.getString(R.string.ChooseDate), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.bSelectData).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming the picker unchanged still counts as a chosen date; the time below is handled
        // the same way.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        book(screen);
        assertEquals(app.getString(R.string.ChooseTime), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.bSelectTime).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The time picker is the last dialog; it must stay the latest, proving no confirm dialog
        // opened without a branch.
        Dialog shown = ShadowDialog.getLatestDialog();
        book(screen);
        assertEquals(app.getString(R.string.ChooseBranch), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, ShadowDialog.getLatestDialog());
        // lastCall gives null when no such request was logged, so nothing was booked.
        assertNull(lastCall("CreateReservation"));
    }

    @Test
    public void bookingsListNewestFirstAndCancel() throws Exception {
        // Dates are sent month-first, so these three land in months 1, 3 and 2; the list orders
        // them latest first, putting the offer booking on top.
        reserve("101", "1/10/2030 14:30:00", null);
        String pending = reserve("103", "3/5/2030 9:5:00", "2");
        reserve("105", "2/1/2030 8:0:00", null);
        Booking booking = open(Booking.class);
        // The top row shows the date day-first with a padded 12-hour time, the offer price, branch
        // 2 as Korba Branch, and the offer name.
        View first = row(booking, R.id.rvBookingList, 0);
        assertEquals("Hydra Facial", text(first, R.id.tvBookingTitle));
        assertEquals("05/03/2030 09:05 AM", text(first, R.id.tvBookingDate));
        assertEquals("300 L.E", text(first, R.id.tvBookingCost));
        assertEquals("Korba Branch", text(first, R.id.tvBookingBranch));
        assertEquals("Glow Week", text(first, R.id.tvBookingOffer));
        assertEquals("Full Legs", text(row(booking, R.id.rvBookingList, 1), R.id.tvBookingTitle));
        View last = row(booking, R.id.rvBookingList, 2);
        assertEquals("10/01/2030 02:30 PM", text(last, R.id.tvBookingDate));
        // A booking made without an offer hides the offer line.
        assertEquals(View.GONE, last.findViewById(R.id.tvBookingOffer).getVisibility());

        // A pending booking's button offers to cancel it.
        assertEquals(app.getString(R.string.Cancel), text(first, R.id.bBookingStatus));
        first.findViewById(R.id.bBookingStatus).performClick();
        // The alert's negative button is the one that carries out the cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // The cancelled row leaves the list at once, moving Full Legs to the top.
        assertEquals(2, ((RecyclerView) booking.findViewById(R.id.rvBookingList)).getAdapter().getItemCount());
        assertEquals("Full Legs", text(row(booking, R.id.rvBookingList, 0), R.id.tvBookingTitle));
        String call = lastCall("ChangeReservationStatus");
        // Cancelling posts status 4 with the cancelled reservation's id.
        assertTrue(call, call.contains("Reservation_ID=" + pending) && call.contains("Status=4"));
        // A fresh list load from the server agrees, with two bookings left.
        assertEquals(2, ((RecyclerView) open(Booking.class).findViewById(R.id.rvBookingList)).getAdapter().getItemCount());
    }

    @Test
    public void bookingRowsStatusButtonsEmptyListAndChat() throws Exception {
        // With no reservations the empty message shows; the chat icon opens Chat.
        Booking empty = open(Booking.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvNoBooking).getVisibility());
        empty.findViewById(R.id.ivChat).performClick();
        assertEquals(Chat.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        String confirmed = reserve("101", "1/10/2030 14:30:00", null);
        // Statuses set through the desk: 2 reads as Confirmed, 3 as Completed, and 3 followed by 5
        // with a rating as completed and rated.
        desk("ChangeReservationStatus", "Reservation_ID", confirmed, "Status", "2", "Overall_Rating", "0", "Comment", "");
        String completed = reserve("102", "1/9/2030 10:0:00", null);
        desk("ChangeReservationStatus", "Reservation_ID", completed, "Status", "3", "Overall_Rating", "0", "Comment", "");
        String rated = reserve("107", "1/8/2030 10:0:00", null);
        desk("ChangeReservationStatus", "Reservation_ID", rated, "Status", "3", "Overall_Rating", "0", "Comment", "");
        desk("ChangeReservationStatus", "Reservation_ID", rated, "Status", "5", "Overall_Rating", "5", "Comment", "");
        Booking booking = open(Booking.class);
        assertEquals(View.GONE, booking.findViewById(R.id.tvNoBooking).getVisibility());
        // Dates in months 10, 9 and 8 order the rows confirmed, completed, then rated.
        View row = row(booking, R.id.rvBookingList, 0);
        assertEquals(app.getString(R.string.Confirmed), text(row, R.id.bBookingStatus));
        // On a confirmed booking the button only shows a toast repeating the status.
        row.findViewById(R.id.bBookingStatus).performClick();
        assertEquals(app.getString(R.string.Confirmed), ShadowToast.getTextOfLatestToast());
        row = row(booking, R.id.rvBookingList, 1);
        assertEquals(app.getString(R.string.Completed), text(row, R.id.tvBookingStatus));
        assertEquals(app.getString(R.string.Rate), text(row, R.id.bBookingStatus));
        row = row(booking, R.id.rvBookingList, 2);
        assertEquals(app.getString(R.string.CompletedRated), text(row, R.id.tvBookingStatus));
        // Once rated, a visit has no button left.
        assertEquals(View.GONE, row.findViewById(R.id.bBookingStatus).getVisibility());
    }

    @Test
    public void rateACompletedVisit() throws Exception {
        String visit = reserve("105", "2/1/2030 8:0:00", null);
        // Marking the visit completed gives its row a Rate button.
        desk("ChangeReservationStatus", "Reservation_ID", visit, "Status", "3", "Overall_Rating", "0", "Comment", "");
        Booking booking = open(Booking.class);
        row(booking, R.id.rvBookingList, 0).findViewById(R.id.bBookingStatus).performClick();
        Rating rating = next(booking, Rating.class);
        // Submitting with no stars shows the toast and sends no status 5; the latest logged status
        // change is still the desk's status 3.
        rating.findViewById(R.id.bRatingSubmit).performClick();
        settle();
        assertEquals("Please Rate Before Submiting", ShadowToast.getTextOfLatestToast());
        assertFalse(lastCall("ChangeReservationStatus").contains("Status=5"));
        ((RatingBar) rating.findViewById(R.id.rbVenue)).setRating(4);
        ((TextView) rating.findViewById(R.id.etComments)).setText("Lovely visit");
        // Four stars and a comment post status 5 with Overall_Rating=4, and the app returns to the
        // list, where the visit now shows as rated.
        rating.findViewById(R.id.bRatingSubmit).performClick();
        booking = next(rating, Booking.class);
        String call = lastCall("ChangeReservationStatus");
        assertTrue(call, call.contains("Status=5") && call.contains("Overall_Rating=4") && call.contains("Comment=Lovely visit"));
        assertEquals(app.getString(R.string.CompletedRated), text(row(booking, R.id.rvBookingList, 0), R.id.tvBookingStatus));
    }

    @Test
    public void loyaltyBooksACoveredService() throws Exception {
        Home home = open(Home.class);
        home.findViewById(R.id.llLoy).performClick();
        Loyalty loyalty = next(home, Loyalty.class);
        // The 150 points come from the preferences signIn() writes, and the bar's progress matches
        // them.
        assertEquals("150", text(loyalty, R.id.tvMyPoints));
        assertEquals(150, ((ProgressBar) loyalty.findViewById(R.id.pbMyPoints)).getProgress());
        assertEquals(3, ((RecyclerView) loyalty.findViewById(R.id.rvLoyalty)).getAdapter().getItemCount());
        String[] covered = {"Body Wrap", "Hydra Facial", "Diet Consultation"};
        for (int i = 0; i < 3; i++) assertEquals(covered[i], text(row(loyalty, R.id.rvLoyalty, i), R.id.tvPointsTitle));
        assertEquals(View.GONE, loyalty.findViewById(R.id.tvNoLoyalty).getVisibility());
        // Row 0, Body Wrap, opens BookingScreen with the type spinner hidden and only the covered
        // service offered after the hint.
        row(loyalty, R.id.rvLoyalty, 0).findViewById(R.id.bPointsRequest).performClick();
        BookingScreen screen = next(loyalty, BookingScreen.class);
        assertEquals(View.GONE, screen.findViewById(R.id.spSelectTypeService).getVisibility());
        AdapterView<?> services = screen.findViewById(R.id.spSelectService);
        assertEquals(2, services.getAdapter().getCount());
        select(screen, R.id.spSelectService, 1);
        pickDateTimeBranch(screen, 2);
        book(screen).findViewById(R.id.bBookingConfirm).performClick();
        next(screen, Booking.class);
        String call = lastCall("CreateReservation");
        // Booking with points posts Use_Points=true for service 102 at branch 2.
        assertTrue(call, call.contains("Service_ID=102") && call.contains("Branch_ID=2") && call.contains("Use_Points=true"));
        // Loyalty reads the points from the preferences, so Home must refresh them before the new
        // balance shows.
        open(Home.class);  // its refresh stores the points left after Body Wrap's 100
        assertEquals("50", text(open(Loyalty.class), R.id.tvMyPoints));
    }

    @Test
    public void loyaltyShowAllNoPointsAndCallButtons() throws Exception {
        Loyalty loyalty = open(Loyalty.class);
        loyalty.findViewById(R.id.bShowAll).performClick();
        ShowAllLoylty all = next(loyalty, ShowAllLoylty.class);
        // Show All lists five services, including ones the user cannot afford.
        assertEquals(5, ((RecyclerView) all.findViewById(R.id.rvLoyalty)).getAdapter().getItemCount());
        View cavitation = row(all, R.id.rvLoyalty, 0);
        assertEquals("200 Points", text(cavitation, R.id.tvPointsPoint));
        // The first one costs 200 points, more than the user's 150, so it only shows a toast and
        // opens nothing.
        cavitation.findViewById(R.id.bPointsRequest).performClick();
        assertEquals("Your Points Not Enough!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(all).getNextStartedActivity());

        // The first call button asks for CALL_PHONE before calling, so no call starts until the
        // grant below.
        loyalty.findViewById(R.id.material_design_floating_action_menu_item1).performClick();
        String[] asked = shadowOf(loyalty).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CALL_PHONE, asked[0]);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(loyalty).getNextStartedActivity().getAction());
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is delivered by hand with request code 2, after which the screen places the
        // call to the first number.
        loyalty.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(loyalty).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:19555", call.getDataString());
        // The second button dials the other number right away, since the permission is now held.
        loyalty.findViewById(R.id.material_design_floating_action_menu_item2).performClick();
        assertEquals("tel:0222345678", shadowOf(loyalty).getNextStartedActivity().getDataString());

        // With zero points the screen shows the empty message and lists no services.
        prefs().edit().putString("points", "0").commit();
        Loyalty none = open(Loyalty.class);
        assertEquals(View.VISIBLE, none.findViewById(R.id.tvNoLoyalty).getVisibility());
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.rvLoyalty)).getAdapter().getItemCount());
    }
}
