/*
 * Stores the device's Firebase messaging token under "Token" in the private "VisageApp"
 * preferences, running on the IntentService worker thread. If the starting intent carries any
 * extras, the "RefreshedToken" extra is written; otherwise the token from FirebaseInstanceId is
 * written.
 */
package my.obnenia.nour.visage2.Service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

public class FCMRegistrationService extends IntentService {

    SharedPreferences preferences;
    private String filename = "VisageApp";
    private  String  token;
    private  String refreshed;

    public FCMRegistrationService() {
        super("FCM");
    }



    @Override
    protected void onHandleIntent(Intent intent) {

        preferences = getSharedPreferences(filename, MODE_PRIVATE);
        //Registration ID for Tocken Generate without Refresh
        token = FirebaseInstanceId.getInstance().getToken();
        //When token Update
        if(intent.getExtras() != null) {
            // With extras present but no "RefreshedToken" key, null is written, which clears the
            // stored token.
            refreshed = intent.getExtras().getString("RefreshedToken");
            preferences.edit().putString("Token", refreshed).commit();
        } else {
            //Token generate first time
            preferences.edit().putString("Token", token).commit();
        }
    }
}
