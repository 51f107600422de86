package my.obnenia.nour.visage2.Network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import my.obnenia.nour.visage2.MainApp.MainApp;

/**
 * The one request queue the screens share, made on the application's context.
 */
public class VolleySingleton {

    private static VolleySingleton sInstance;
    private final Context mContext;
    private final RequestQueue mRequestQueue;

    private VolleySingleton() {
        mContext = MainApp.getAppContext();
        mRequestQueue = Volley.newRequestQueue(mContext);
    }

    public static synchronized VolleySingleton getsInstance() {
        // A new application (as each Robolectric test makes) gets a new queue of its own.
        if (sInstance == null || sInstance.mContext != MainApp.getAppContext()) sInstance = new VolleySingleton();
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
