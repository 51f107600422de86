package my.obnenia.nour.visage2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import my.obnenia.nour.visage2.Network.VolleySingleton;
import server.ClinicServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh clinic API stand-in on the loopback port that the surefire setting visage.api names,
 * gives Picasso a downloader that serves loopback alone, and waits for the app's network answers.
 */
public abstract class AppTestCase {

    protected static final String BASE = System.getProperty("visage.api");
    protected ClinicServer server;
    protected Context app;
    /** How many requests of each call the app has queued. */
    protected final Map<String, Integer> queued = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        server = ClinicServer.start(new URL(BASE).getPort());
        app = RuntimeEnvironment.getApplication();
        VolleySingleton.getsInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.merge(request.getUrl().substring(BASE.length()), 1, Integer::sum);
        });
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Picasso.setSingletonInstance(new Picasso.Builder(app).downloader(new UrlConnectionDownloader(app) {
            @Override
            protected HttpURLConnection openConnection(Uri uri) throws IOException {
                if (!"127.0.0.1".equals(uri.getHost())) throw new IOException("loopback only: " + uri);
                return super.openConnection(uri);
            }
        }).build());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("VisageApp", 0);
    }

    /** Signs the demo user in the way the Login screen leaves the preferences. */
    protected void signIn() {
        prefs().edit().putBoolean("Login", true).putString("User_Id", "1").putString("user_name", "Yasmin")
                .putString("image_url", "null").putString("gender", "Female").putString("points", "150").commit();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /**
     * With the stand-in down, runs the clock on until the screens' re-sends give up and say that the
     * server could not be reached; fails if that is not said within a minute of the clock.
     */
    protected void untilGivenUp() throws Exception {
        String said = app.getString(R.string.NoConnection);
        for (int step = 0; step < 120; step++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (said.equals(ShadowToast.getTextOfLatestToast())) return;
        }
        throw new AssertionError("the re-sends did not give up");
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The stand-in's log line of the app's last request of the call. */
    protected String lastCall(String call) {
        String found = null;
        for (String line : server.log) if (line.startsWith("POST " + call + " ")) found = line;
        return found;
    }

    /** A call of the clinic's desk, straight to the stand-in. */
    protected String desk(String call, String... nameValues) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + call).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
