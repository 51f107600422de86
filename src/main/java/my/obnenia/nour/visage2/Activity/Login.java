/*
 * onCreate sets up the toolbar and then onVariables, which reads the stored language and device
 * token and wires the button and the link to onClick. A tap on the button reads both fields and
 * calls onLogin, which posts them with the token and language through the shared Volley queue. The
 * reply's listener writes the session entries and replaces the task with Home. The error listener
 * hands a rerun of onLogin, with the same values, to this screen's one RetryLimit, so its count
 * spans every attempt: retries and later taps alike.
 */
package my.obnenia.nour.visage2.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with email and password. On success it stores what Home's signed-in branch reads first
 * and opens Home afresh; on failure it shows the server's message. It is the way to ForgetPass.
 */
public class Login extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Set to this activity in onVariables; the anonymous listeners use it for intents and toasts.
     */
    private Context mContext;
    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * One instance per screen: reruns of failed requests and new taps of the button all draw on
     * the same count.
     */
    private final RetryLimit mRetry = new RetryLimit();
    private SharedPreferences mSharedPreferences;
    /**
     * Name of the preferences file; Services and ShowAllLoylty open the same one, so the keys
     * written here are read there.
     */
    private String filename = "VisageApp";
    /**
     * Read once in onVariables; every attempt, retries included, sends these same values.
     */
    private String mLoadedLang, mToken;
    private EditText mEditTextEmail, mEditTextPassword;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle(R.string.Login);
        // Must follow setContentView, since onVariables looks up the layout's views.
        onVariables();
    }

    private void onVariables() {
        mContext = this;
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        // "EN" when no language has been stored.
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        // As in Home, the Firebase token is used only when no "Token" entry exists.
        mToken = mSharedPreferences.getString("Token", FirebaseInstanceId.getInstance().getToken());

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until onLogin sends a request.
        mProgressBar.setVisibility(View.GONE);
        mEditTextEmail = (EditText) findViewById(R.id.etLoginEmail);
        mEditTextPassword = (EditText) findViewById(R.id.etLoginPassword);
        Button mButtonLogin = (Button) findViewById(R.id.bLogin);
        mButtonLogin.setOnClickListener(this);
        TextView mTextViewForgetPass = (TextView) findViewById(R.id.tvForgetPass);
        mTextViewForgetPass.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bLogin:
                // The fields are read at tap time and captured as finals, so a retry resends these
                // values even if the user edits the fields meanwhile.
                onLogin(mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString());
                break;
            case R.id.tvForgetPass:
                Intent mIntentForgetPass = new Intent(mContext, ForgetPass.class);
                // Login stays under ForgetPass, so leaving that screen returns here.
                startActivity(mIntentForgetPass);
                break;
        }
    }

    private void onLogin(final String Email, final String Password) {
        mProgressBar.setVisibility(View.VISIBLE);
        StringRequest mStringRequestLogin = new StringRequest(Request.Method.POST, MainApp.LoginUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden before parsing, so a malformed reply also ends the wait.
                        mProgressBar.setVisibility(View.GONE);
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            // A reply without IsSuccess throws JSONException and lands in the
                            // catch, so the user sees no message.
                            if (mJsonObject.getBoolean("IsSuccess")) {
                                String image_url = mJsonObject.getString("Image_URL");
                                // Stored encoded, as Home stores it after its details call.
                                if (image_url.contains(" ")) {
                                    // Only spaces change: "my photo.jpg" becomes "my%20photo.jpg".
                                    image_url = image_url.replaceAll(" ", "%20");
                                }
                                // Each entry is committed on its own, and commit writes
                                // synchronously, so Home finds all of them when it starts.
                                mSharedPreferences.edit().putBoolean("Login", true).commit();
                                mSharedPreferences.edit().putString("User_Id", mJsonObject.getString("User_ID")).commit();
                                mSharedPreferences.edit().putString("user_name", mJsonObject.getString("First_Name")).commit();
                                mSharedPreferences.edit().putString("image_url", image_url).commit();
                                mSharedPreferences.edit().putString("gender", mJsonObject.getString("Gender")).commit();
                                Intent mIntentHome = new Intent(mContext, Home.class);
                                // Clearing the task removes Login and the screens below it, so
                                // back from Home cannot return to the sign-in form.
                                mIntentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mIntentHome);
                                finish();
                            } else {
                                // On a failed sign-in the server's own text is shown and the
                                // screen stays for another try.
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Sent again after a growing delay, three times at most; then RetryLimit says
                // that the server could not be reached and the wait ends.
                if (!mRetry.again(new Runnable() {
                    @Override
                    public void run() {
                        // A new request is built, so getParams again sends the captured email and
                        // password.
                        onLogin(Email, Password);
                    }
                })) mProgressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these as the form body of the POST.
                Map<String, String> params = new HashMap<>();
                params.put("Email", Email);
                params.put("Password", Password);
                params.put("Device_Token", mToken);
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        // Volley delivers both listeners on the main thread, so they may touch the views.
        mVolleySingletonRequestQueue.add(mStringRequestLogin);
    }
}
