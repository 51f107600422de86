/*
 * Tests Chat, push handling and the device token flow under Robolectric against the server behind
 * BASE. A local broadcast receiver keeps every counter broadcast, and a request listener keeps
 * finished counts per call plus the number of requests still open; tests wait on these counts, and
 * the teardown destroys any Chat and waits until nothing is open. shown reads Chat's messages back
 * from its view tree, push hands data messages straight to the messaging service, and sent parses
 * the server's request log to check the fields the app sent.
 */
package my.obnenia.nour.visage2;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import my.obnenia.nour.visage2.Activity.Chat;
import my.obnenia.nour.visage2.Activity.Home;
import my.obnenia.nour.visage2.Activity.Login;
import my.obnenia.nour.visage2.Activity.Profiles;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.Service.FCMRegistrationService;
import my.obnenia.nour.visage2.Service.MyFCMService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chatting with the clinic, push notifications and badges, the device token. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushJobsTest extends AppTestCase {

    /**
     * Finished request count per path after BASE; done reads a missing call as 0.
     */
    private final Map<String, Integer> finished = new ConcurrentHashMap<>();
    /**
     * Incremented when a request is queued and decremented when it finishes, so 0 means nothing is
     * in flight.
     */
    private final AtomicInteger open = new AtomicInteger();
    /**
     * Set by openChat or built directly in a test; the teardown destroys it when it is set.
     */
    private ActivityController<Chat> chat;
    /**
     * Every broadcast on the "unique_name" action, in the order received.
     */
    private final List<Intent> counts = new ArrayList<>();

    /** Counts the app's requests, so a test can wait until a screen has handled an answer; keeps the counter broadcasts. */
    @Before
    public void trackRequests() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counts.add(intent);
            }
        }, new IntentFilter("unique_name"));
        // Counts are kept per call rather than as a set, so a test can wait for the second
        // GetInbox or the second SendMessage.
        VolleySingleton.getsInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) open.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished.merge(request.getUrl().substring(BASE.length()), 1, Integer::sum);
                open.decrementAndGet();
            }
        });
    }

    @After
    public void closeChatAndSettle() throws Exception {
        // Destroys Chat and then waits for open requests to drain, so that no answer lands in the
        // next test.
        if (chat != null) chat.pause().stop().destroy();
        waitFor(() -> open.get() == 0);
    }

    @Test
    public void firstChatOpensAThreadThatTheNextMessageGoesInto() throws Exception {
        openChat();
        assertEquals(List.of(), shown());

        type("Hello");
        assertEquals(List.of("R Yasmin: Hello"), shown());
        // The first send makes Chat fetch the inbox again, which brings the new thread's id.
        waitFor(() -> done("GetInbox") == 2);
        Map<String, String> first = sent("SendMessage", 0);
        // The first message is sent with Is_First_Time=true and an empty Thread_ID.
        assertEquals("true", first.get("Is_First_Time"));
        assertEquals("", first.get("Thread_ID"));

        type("Again");
        waitFor(() -> done("SendMessage") == 2);
        Map<String, String> next = sent("SendMessage", 1);
        assertEquals("false", next.get("Is_First_Time"));
        // The second message goes into the thread the server created, with id 1.
        assertEquals("1", next.get("Thread_ID"));
        waitFor(() -> open.get() == 0);
        assertEquals(List.of("R Yasmin: Hello", "R Yasmin: Again"), shown());
        // desk sends a call to the server directly; here it reads back all of user 1's messages in
        // thread 1 to confirm that both were stored.
        JSONArray thread = new JSONObject(desk("RecieveMessage", "User_ID", "1", "Thread_ID", "1", "Message_Date", "all"))
                .getJSONArray("All_User_Messages");
        assertEquals(2, thread.length());
        assertEquals("Again", thread.getJSONObject(1).getString("Message_Body"));
    }

    @Test
    public void chatShowsTheThreadInOrderAndBackOpensHome() throws Exception {
        // The thread is seeded on the server before Chat opens, alternating user messages and
        // clinic replies.
        desk("SendMessage", "User_ID", "1", "Message_Body", "Is the laser room open on Friday?", "Is_First_Time", "true");
        desk("ReplyMessage", "Thread_ID", "1", "Message_Body", "Yes, from 10 to 6");
        desk("SendMessage", "User_ID", "1", "Message_Body", "Thanks", "Is_First_Time", "false", "Thread_ID", "1");
        desk("ReplyMessage", "Thread_ID", "1", "Message_Body", "You are welcome");
        openChat();
        waitFor(() -> done("RecieveMessage") == 1);
        // The expected Message_Date is today plus 5 days and then plus 2 months, formatted
        // month/day/year with a 1-based month and no padding; the days are added first, which
        // matters near the end of a month.
        GregorianCalendar until = new GregorianCalendar();
        until.add(GregorianCalendar.DAY_OF_MONTH, 5);
        until.add(GregorianCalendar.MONTH, 2);
        assertEquals((until.get(GregorianCalendar.MONTH) + 1) + "/" + until.get(GregorianCalendar.DAY_OF_MONTH) + "/"
                + until.get(GregorianCalendar.YEAR), sent("RecieveMessage", 0).get("Message_Date"));
        // Messages sent by the user sit on the right and replies on the left, in the thread's
        // order.
        assertEquals(List.of("R Yasmin: Is the laser room open on Friday?", "L Admain: Yes, from 10 to 6",
                "R Yasmin: Thanks", "L Admain: You are welcome"), shown());

        // Back finishes Chat and explicitly starts Home.
        chat.get().onBackPressed();
        assertTrue(chat.get().isFinishing());
        assertEquals(Home.class.getName(), shadowOf(chat.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMessageThatFailsOrComesBeforeTheInboxStaysInTheBoxAndIsSentOnce() throws Exception {
        openChat();
        // The server is stopped after the inbox has loaded, so only the send fails.
        server.stop();
        type("Hello");
        waitFor(() -> app.getString(R.string.NoConnection).equals(ShadowToast.getTextOfLatestToast()));
        // Ten seconds on the paused clock give any retry its chance; a single SendMessage in the
        // queue shows there was none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> open.get() == 0);
        assertEquals(1, (int) queued.get("SendMessage"));
        // A failed message stays in the input box.
        assertEquals("Hello", typed());
        chat.pause().stop().destroy();
        ShadowToast.reset();

        // Built directly, so the message below is typed before the inbox has come back, with the
        // server still down.
        chat = Robolectric.buildActivity(Chat.class).setup();
        type("Again");
        assertEquals(List.of(), shown());
        assertEquals("Again", typed());
        untilGivenUp();
        // Still one SendMessage: the early message is neither shown nor queued.
        assertEquals(1, (int) queued.get("SendMessage"));
    }

    @Test
    public void chatPushWhileChatIsShownAppearsInItWithoutNotificationOrCount() throws Exception {
        openChat();
        // Type 3 is a chat push; with Chat on screen it is added to the thread with no
        // notification, no counter and no broadcast.
        push("3", "Visage", "Your session is confirmed");
        assertEquals(List.of("L Admain: Your session is confirmed"), shown());
        assertEquals(0, notifications().getAllNotifications().size());
        assertEquals(0, prefs().getInt("NotificationChat", 0));
        assertTrue(counts.isEmpty());
    }

    @Test
    public void offerAndServicePushesNotifyAndShowTheirCountsOnHome() throws Exception {
        signIn();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TextView offers = home.findViewById(R.id.tvOfferNotification);
        TextView services = home.findViewById(R.id.tvServiceNotification);

        // The notification id equals the push type, so the offer notification has id 1.
        push("1", "Summer Shape-Up", "20% off body contouring");
        Notification offer = notifications().getNotification(1);
        assertEquals("Summer Shape-Up", offer.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("20% off body contouring", offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New Offer", offer.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals(Home.class.getName(),
                shadowOf(offer.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(View.VISIBLE, offers.getVisibility());
        assertEquals("1", offers.getText().toString());

        push("2", "Hydra Facial", "A new skin care service");
        // A second offer replaces notification 1 instead of adding one; the counts still rise, so
        // there are 2 notifications but an offer badge of 2.
        push("1", "Glow Week", "50% off Hydra Facial");
        assertEquals("Glow Week", notifications().getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, notifications().getAllNotifications().size());
        assertEquals("2", offers.getText().toString());
        assertEquals(View.VISIBLE, services.getVisibility());
        assertEquals("1", services.getText().toString());
    }

    @Test
    public void eachPushKindCountsAndNotifiesWithItsKind() throws Exception {
        // Each row gives the push type, the counter key, that counter's expected value and the
        // notification's info text; types 4 and 5 share NotificationBooking, so it reaches 2.
        String[][] kinds = {{"1", "NotificationOffers", "1", "New Offer"}, {"2", "NotificationServices", "1", "New Service"},
                {"3", "NotificationChat", "1", "New Message"}, {"4", "NotificationBooking", "1", "Order Confirmation"},
                {"5", "NotificationBooking", "2", "Appointment Reminder"}};
        for (String[] kind : kinds) {
            push(kind[0], "Title " + kind[0], "Body " + kind[0]);
            assertEquals(kind[1], Integer.parseInt(kind[2]), prefs().getInt(kind[1], 0));
            Notification n = notifications().getNotification(Integer.parseInt(kind[0]));
            assertEquals(kind[3], n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
            assertEquals("Body " + kind[0], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // The last broadcast carries all four counters.
        Intent last = counts.get(counts.size() - 1);
        assertEquals("unique_name", last.getAction());
        assertEquals(List.of(1, 1, 2, 1), List.of(last.getIntExtra("Offers", -1), last.getIntExtra("Services", -1),
                last.getIntExtra("Booking", -1), last.getIntExtra("Chat", -1)));

        // A push with no type is shown under id 0 and leaves every counter unchanged.
        push(null, "Visage", "Welcome to Visage");
        assertEquals("Welcome to Visage", notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of(1, 1, 2, 1), List.of(prefs().getInt("NotificationOffers", 0), prefs().getInt("NotificationServices", 0),
                prefs().getInt("NotificationBooking", 0), prefs().getInt("NotificationChat", 0)));
    }

    @Test
    public void homeStoresTheTokenThatLoginSendsAndLogoutSendsBack() throws Exception {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        // Home starts FCMRegistrationService, which stores the current token.
        runRegistration(shadowOf((Application) app).getNextStartedService());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs().getString("Token", null));

        home.get().findViewById(R.id.tvHomeName).performClick();
        // The tap on the name leads to Login while signed out; signing in sends the stored token.
        Login login = logIn(shadowOf(home.get()).getNextStartedActivity(), "demo@visage.test");
        assertEquals(token, sent("Login", 0).get("Device_Token"));

        // Login's next Intent leads to the signed-in Home.
        Home signedIn = Robolectric.buildActivity(Home.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> done("GetUserDetails") == 1);
        signedIn.findViewById(R.id.tvHomeName).performClick();
        Profiles profile = Robolectric.buildActivity(Profiles.class, shadowOf(signedIn).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.ivLogout).performClick();
        waitFor(() -> done("Logout") == 1);
        // Logout sends the same token along with the user's id.
        assertEquals(token, sent("Logout", 0).get("Device_Token"));
        assertEquals("1", sent("Logout", 0).get("User_ID"));
    }

    @Test
    public void aRefreshedTokenIsStoredInsteadAndLoginSendsIt() throws Exception {
        // A RefreshedToken extra is stored in place of the current token.
        runRegistration(new Intent(app, FCMRegistrationService.class).putExtra("RefreshedToken", "refreshed-token-7"));
        assertEquals("refreshed-token-7", prefs().getString("Token", null));

        logIn(new Intent(app, Login.class), "mona@visage.test");
        assertEquals("refreshed-token-7", sent("Login", 0).get("Device_Token"));
    }

    /** Opens Chat as a signed-in user does, from Home's chat item, and waits for its inbox. */
    private void openChat() throws Exception {
        signIn();
        // Home is destroyed before Chat is built, so only Chat stays live.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        home.get().findViewById(R.id.tvChat).performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop().destroy();
        chat = Robolectric.buildActivity(Chat.class, next).setup();
        waitFor(() -> done("GetInbox") == 1);
    }

    /** The messages Chat shows, each as "R name: text" (right side) or "L name: text" (left side). */
    private List<String> shown() {
        ViewGroup chatView = chat.get().findViewById(R.id.chat_view);
        // chat_view's first child wraps the message list; the second child is the input row.
        ViewGroup list = (ViewGroup) ((ViewGroup) chatView.getChildAt(0)).getChildAt(0);
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Date lines are not LinearLayouts and are skipped.
            if (!(list.getChildAt(i) instanceof LinearLayout)) continue; // a date line
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            int n = row.getChildCount();
            // A message's side comes from its row gravity: END means right.
            boolean right = (row.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
            // The name is the third-last child of the row and the text is the second-last.
            messages.add((right ? "R " : "L ") + ((TextView) row.getChildAt(n - 3)).getText() + ": "
                    + ((TextView) row.getChildAt(n - 2)).getText());
        }
        return messages;
    }

    /** Signs in on the Login screen the Intent starts, and waits for the answer. */
    private Login logIn(Intent intent, String email) throws Exception {
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.etLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText("visage123");
        login.findViewById(R.id.bLogin).performClick();
        // Waits for the Login answer so that the caller can read what Login started.
        waitFor(() -> done("Login") == 1);
        return login;
    }

    /** Types a message into Chat's input box and taps send. */
    private void type(String text) {
        ((EditText) input().getChildAt(0)).setText(text);
        // The send button is the input row's second child.
        input().getChildAt(1).performClick();
    }

    /** What Chat's input box holds. */
    private String typed() {
        return ((EditText) input().getChildAt(0)).getText().toString();
    }

    private ViewGroup input() {
        return (ViewGroup) ((ViewGroup) chat.get().findViewById(R.id.chat_view)).getChildAt(1);
    }

    /** Plays the push system: hands a data message to the service the manifest names. */
    private void push(String type, String title, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title", title);
        data.put("body", body);
        // A fresh service is built for every push.
        Robolectric.buildService(MyFCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Runs what the service posted to the main looper, such as broadcasts and view updates,
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs FCMRegistrationService on a start Intent; its onHandleIntent runs on the service's worker thread. */
    private void runRegistration(Intent intent) throws Exception {
        assertEquals(FCMRegistrationService.class.getName(), intent.getComponent().getClassName());
        // startCommand hands the Intent to the service with flags 0 and start id 1.
        Robolectric.buildService(FCMRegistrationService.class, intent).create().startCommand(0, 1);
        // onHandleIntent runs off the main thread, so this polls until the token is stored.
        waitFor(() -> prefs().contains("Token"));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private int done(String call) {
        return finished.getOrDefault(call, 0);
    }

    /** The fields of the app's n-th request of a call, as the stand-in logged them. */
    private Map<String, String> sent(String call, int n) {
        List<String> lines = new ArrayList<>();
        // The log is copied before it is read, since requests may still be adding to it.
        for (String line : new ArrayList<>(server.log)) {
            if (line.startsWith("POST " + call + " {")) lines.add(line);
        }
        // Throws if fewer than n+1 requests of the call were logged.
        String line = lines.get(n);
        Map<String, String> fields = new HashMap<>();
        // Cuts the text between the braces and splits it on ", ", then splits each field at its
        // first '='; "POST Logout {User_ID=1, Device_Token=t}" gives User_ID→1 and Device_Token→t,
        // and a value that contains ", " would be split.
        for (String field : line.substring(line.indexOf('{') + 1, line.length() - 1).split(", ")) {
            fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        return fields;
    }
}
