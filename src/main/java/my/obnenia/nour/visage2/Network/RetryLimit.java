package my.obnenia.nour.visage2.Network;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.R;

/**
 * Bounds how often a screen sends a failed request again. again() runs the request once more after
 * a delay that doubles each time (1, 2 and 4 seconds); after MAX_TRIES such re-sends it sends
 * nothing, says that the server could not be reached, starts the count again and returns false.
 */
public class RetryLimit {

    private static final int MAX_TRIES = 3;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mTries;

    public boolean again(Runnable request) {
        if (mTries == MAX_TRIES) {
            mTries = 0;
            Toast.makeText(MainApp.getAppContext(), R.string.NoConnection, Toast.LENGTH_SHORT).show();
            return false;
        }
        mHandler.postDelayed(request, 1000L << mTries++);
        return true;
    }
}
