/*
 * Runs the main menu screen. It reads the saved language, login flag and cached user profile from
 * the "VisageApp" preferences, shows the user's picture, name and notification badges, and routes
 * each tap to another screen. onCreate must call CheckLang before onVariables, because CheckLang
 * assigns mSharedPreferences and onVariables reads it and sets mContext. Two Volley requests run
 * in the background: one refreshes the profile and writes it back to preferences, and the other
 * collects the contact numbers the call dialog offers. Badge counts come from preferences at start
 * and from local broadcasts while the screen is in front.
 */
package my.obnenia.nour.visage2.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;
import my.obnenia.nour.visage2.Service.FCMRegistrationService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every tappable view registered in onVariables and branches on the view id.
 */
public class Home extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * True whenever the stored "Lang" value is anything other than exactly "EN". The language
     * toggle flips it.
     */
    private boolean Ar;
    /**
     * Profile values are first loaded from preferences in onCheckLogin, then overwritten by a
     * successful onGetUserDetails response, and finally handed to Profiles as extras.
     * recommended_weight is only ever set from the server response, so it stays null until that
     * response arrives.
     */
    private String first_name, last_name, phone_no, alter_phone_no, email, gender, points, User_Id, body_shape_name, body_shape_id,
            weight, height, area_name, bmi, bmi_status, recommended_weight, age, image_url, MofifyedImage_url, mLoadedLang, Body_Shape_Tip;
    /**
     * Read from the "Login" preference. It gates chat, loyalty and the profile screen.
     */
    private boolean mLogedin;
    /**
     * Request code 2 for the phone-call permission. onRequestPermissionsResult matches it to place
     * the pending call.
     */
    static final int CALL = 0x2;
    private String filename = "VisageApp";
    private TextView mTextViewLanguage, mTextViewChat, mTextViewHomeName, mTextViewNotificationOffers, mTextViewNotificationService;
    private ImageView mImageViewHomeImage;
    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * One RetryLimit instance is shared by both onGetPhone and onGetUserDetails error paths.
     */
    private final RetryLimit mRetry = new RetryLimit();
    private SharedPreferences mSharedPreferences;
    /**
     * mMyPhone holds the number picked in the call dialog. It must survive until the permission
     * result comes back, because the call is placed from there.
     */
    private String mPhone_no, mHotline, mMyPhone, mToken;
    /**
     * Filled by onGetPhone with the hotline first and the phone number second, and bound directly
     * to the call dialog's adapter. It is empty until that response arrives.
     */
    private ArrayList<String> mPhones;
    private ProgressBar mProgressBar;
    private AlertDialog.Builder mAlertDialog;
    /**
     * Set to this activity in onVariables; it is null before that, so anything using it must run
     * after onCreate.
     */
    private Home mContext;
    /**
     * This receiver listens for the "unique_name" broadcast, which carries int extras "Offers" and
     * "Services". It only ever shows a badge and never hides one. The count displayed is the one
     * the broadcast carries.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getInt returns 0 for a missing key, so a broadcast without "Offers" or "Services"
            // changes nothing.
            int offers = intent.getExtras().getInt("Offers");
            int services = intent.getExtras().getInt("Services");

            if (offers > 0) {
                mTextViewNotificationOffers.setVisibility(View.VISIBLE);
                // Concatenating with "" makes a String; passing the int straight to setText would
                // treat it as a resource id.
                mTextViewNotificationOffers.setText("" + offers);
            }
            if (services > 0) {
                mTextViewNotificationService.setVisibility(View.VISIBLE);
                mTextViewNotificationService.setText("" + services);
            }

        }
    };
    /**
     * Unread counts kept in preferences. onClick resets a stored count to 0 when its screen is
     * opened.
     */
    private int notificationOffers, notificationServices, notificationBooking, notificationChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before onVariables looks up its views.
        setContentView(R.layout.activity_home);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // Starts FCMRegistrationService every time the screen is created.
        onGetToken();
        // Must run before onVariables, which reads mSharedPreferences.
        CheckLang();
        onVariables();
    }

    private void onGetToken() {
        Intent intent = new Intent(this, FCMRegistrationService.class);
        startService(intent);
    }

    private void CheckLang() {
        // Opens the "VisageApp" preferences privately. Every key this class reads or writes
        // lives in that one file.
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        // A missing key defaults to "EN", so the first run is treated as English.
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        // The comparison is exact and case-sensitive: "AR", "en" or any other value sets Ar to
        // true.
        if (mLoadedLang.equals("EN")) {
            Ar = false;
        } else {
            Ar = true;
        }
    }

    private void onVariables() {
        // Assigned first because the listeners, dialogs and request callbacks set up below all use
        // mContext.
        mContext = this;
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The progress bar starts hidden.
        mProgressBar.setVisibility(View.GONE);

        // Stored counts from earlier notifications; a missing key counts as 0.
        notificationOffers = mSharedPreferences.getInt("NotificationOffers", 0);
        notificationServices = mSharedPreferences.getInt("NotificationServices", 0);
        notificationBooking = mSharedPreferences.getInt("NotificationBooking", 0);
        notificationChat = mSharedPreferences.getInt("NotificationChat", 0);

        // All requests from this screen go through the one shared queue.
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();

        mImageViewHomeImage = (ImageView) findViewById(R.id.ivHomeImage);
        mImageViewHomeImage.setOnClickListener(this);
        mTextViewLanguage = (TextView) findViewById(R.id.tvLanguage);
        mTextViewLanguage.setOnClickListener(this);
        mTextViewChat = (TextView) findViewById(R.id.tvChat);
        mTextViewChat.setOnClickListener(this);
        mTextViewHomeName = (TextView) findViewById(R.id.tvHomeName);
        mTextViewHomeName.setOnClickListener(this);

        // Must exist before onGetPhone runs at the end of this method, because its response
        // appends to this list.
        mPhones = new ArrayList<>();


        LinearLayout mLinearLayoutService = (LinearLayout) findViewById(R.id.llService);
        LinearLayout mLinearLayoutOffers = (LinearLayout) findViewById(R.id.llOffer);
        LinearLayout mLinearLayoutLoy = (LinearLayout) findViewById(R.id.llLoy);
        LinearLayout mLinearLayoutBranch = (LinearLayout) findViewById(R.id.llBranch);
        LinearLayout mLinearLayoutMedical = (LinearLayout) findViewById(R.id.llMedicalStuff);
        LinearLayout mLinearLayoutGallery = (LinearLayout) findViewById(R.id.llGallery);


        mLinearLayoutBranch.setOnClickListener(this);
        mLinearLayoutGallery.setOnClickListener(this);
        mLinearLayoutMedical.setOnClickListener(this);
        mLinearLayoutLoy.setOnClickListener(this);
        mLinearLayoutOffers.setOnClickListener(this);
        mLinearLayoutService.setOnClickListener(this);

        mTextViewNotificationService = (TextView) findViewById(R.id.tvServiceNotification);
        mTextViewNotificationOffers = (TextView) findViewById(R.id.tvOfferNotification);

        // A badge is made visible only for a positive count; a zero count leaves the layout's own
        // visibility.
        if (notificationOffers > 0) {
            mTextViewNotificationOffers.setVisibility(View.VISIBLE);
            mTextViewNotificationOffers.setText("" + notificationOffers);
        }
        if (notificationServices > 0) {
            mTextViewNotificationService.setVisibility(View.VISIBLE);
            mTextViewNotificationService.setText("" + notificationServices);
        }

        // onCheckLogin needs the views bound above, and onGetPhone needs mPhones and the request
        // queue.
        onCheckLogin();
        onGetPhone();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens in onResume and is paired with the unregister in onPause, so the
        // receiver is live only while the screen is in front. Both calls must stay in matching
        // callbacks. It is a local receiver: only this app's own broadcasts reach it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("unique_name"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    /**
     * POSTs to GetInfoUrl without parameters. When IsSuccess is true, it appends Hotline and then
     * Phone_No to mPhones; otherwise it toasts the server's ErrorMessage. A network error hands a
     * re-run of this same method to mRetry.
     */
    private void onGetPhone() {
        StringRequest mStringRequestPhone = new StringRequest(Request.Method.POST, MainApp.GetInfoUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess")) {
                                mPhone_no = mJsonObject.getString("Phone_No");
                                mHotline = mJsonObject.getString("Hotline");

                                // This order puts the hotline at index 0 of the call dialog.
                                mPhones.add(mHotline);
                                mPhones.add(mPhone_no);
                            } else {
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key is only printed, and mPhones keeps
                            // whatever it held.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Sent again after a growing delay, three times at most; then RetryLimit says
                        // that the server could not be reached.
                        mRetry.again(new Runnable() {
                            @Override
                            public void run() {
                                onGetPhone();
                            }
                        });
                    }
                }
        );
        // Nothing runs until the queue dispatches the request; both listeners are called back
        // later.
        mVolleySingletonRequestQueue.add(mStringRequestPhone);
    }

    /**
     * When the "Login" flag is set, it shows the cached name and picture at once and then asks the
     * server for fresh details. Otherwise the name label shows the Login text.
     */
    private void onCheckLogin() {

        mLogedin = mSharedPreferences.getBoolean("Login", false);
        if (mLogedin) {
            // If no "Token" is stored, the current Firebase instance token is used as the default.
            mToken = mSharedPreferences.getString("Token", FirebaseInstanceId.getInstance().getToken());
            // Empty-string defaults keep later equals calls from running on null when a key was
            // never saved.
            User_Id = mSharedPreferences.getString("User_Id", "");
            points = mSharedPreferences.getString("points", "");
            first_name = mSharedPreferences.getString("user_name", "");
            image_url = mSharedPreferences.getString("image_url", "");
            last_name = mSharedPreferences.getString("Last_Name", "");
            body_shape_name = mSharedPreferences.getString("body_shape_name", "");
            body_shape_id = mSharedPreferences.getString("body_shape_id", "");
            email = mSharedPreferences.getString("email", "");
            gender = mSharedPreferences.getString("gender", "");
            phone_no = mSharedPreferences.getString("phone_no", "");
            weight = mSharedPreferences.getString("weight", "");
            height = mSharedPreferences.getString("height", "");
            alter_phone_no = mSharedPreferences.getString("alter_phone_no", "");
            area_name = mSharedPreferences.getString("area_name", "");
            bmi = mSharedPreferences.getString("bmi", "");
            bmi_status = mSharedPreferences.getString("bmi_status", "");
            age = mSharedPreferences.getString("age", "");
            Body_Shape_Tip = mSharedPreferences.getString("Body_Shape_Tip", "");
            // The cached image_url is already %20-encoded from the previous save, so it stands as
            // MofifyedImage_url until onGetUserDetails refreshes it.
            MofifyedImage_url = image_url;
            // A JSON null read with getString comes back as the text "null", so this literal marks
            // "no picture".
            if (!image_url.equals("null")) {
                // The picture is scaled to 60 by 60 pixels before it is shown.
                Picasso.with(mContext)
                        .load(MofifyedImage_url)
                        .resize(60, 60)
                        .into(mImageViewHomeImage);
            } else if (gender.equalsIgnoreCase("Male")) {
                mImageViewHomeImage.setImageResource(R.drawable.male);
            } else {
                mImageViewHomeImage.setImageResource(R.drawable.welcome);
            }

            mTextViewHomeName.setText(first_name);
            // Cached values are shown first so the screen is filled before the network answers.
            onGetUserDetails(User_Id);
        } else {
            // Logged out: tapping this label goes through onGoToProfile to Login.
            mTextViewHomeName.setText(getResources().getText(R.string.Login));
        }
    }

    /**
     * POSTs User_ID and Lang to GetUserDetailsUrl. On success it overwrites the profile fields,
     * redraws the picture and name, and saves everything back to preferences under the keys
     * onCheckLogin reads.
     */
    private void onGetUserDetails(final String user_ID) {
        StringRequest mStringRequestGetUserDetails = new StringRequest(Request.Method.POST, MainApp.GetUserDetailsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObjectUserDetails = new JSONObject(response);
                            if (mJsonObjectUserDetails.getBoolean("IsSuccess")) {
                                // getString throws JSONException for a missing key. Fields
                                // assigned before that point stay changed in memory, but nothing
                                // is saved, because the saves come after.
                                first_name = mJsonObjectUserDetails.getString("First_Name");
                                last_name = mJsonObjectUserDetails.getString("Last_Name");
                                body_shape_name = mJsonObjectUserDetails.getString("Body_Shape_Name");
                                body_shape_id = mJsonObjectUserDetails.getString("Body_Shape_ID");
                                email = mJsonObjectUserDetails.getString("Email");
                                gender = mJsonObjectUserDetails.getString("Gender");
                                phone_no = mJsonObjectUserDetails.getString("Phone_No");
                                alter_phone_no = mJsonObjectUserDetails.getString("Alter_Phone_No");
                                points = mJsonObjectUserDetails.getString("Points");
                                weight = mJsonObjectUserDetails.getString("Weight");
                                height = mJsonObjectUserDetails.getString("Height");
                                area_name = mJsonObjectUserDetails.getString("Area_Name");
                                age = mJsonObjectUserDetails.getString("Age");
                                bmi = mJsonObjectUserDetails.getString("BMI");
                                bmi_status = mJsonObjectUserDetails.getString("BMI_Status");
                                // Kept in memory only: recommended_weight is never written to
                                // preferences.
                                recommended_weight = mJsonObjectUserDetails.getString("recommended_Weight");
                                image_url = mJsonObjectUserDetails.getString("Image_URL");
                                Body_Shape_Tip = mJsonObjectUserDetails.getString("Body_Shape_Tip");
                                // Only spaces are encoded, for example "my pic.jpg" becomes
                                // "my%20pic.jpg"; other characters pass through unchanged.
                                if (image_url.contains(" ")) {
                                    MofifyedImage_url = image_url.replaceAll(" ", "%20");
                                } else {
                                    MofifyedImage_url = image_url;
                                }
                                if (!image_url.equals("null")) {
                                    Picasso.with(mContext)
                                            .load(MofifyedImage_url)
                                            .resize(60, 60)
                                            .into(mImageViewHomeImage);
                                } else if (gender.equalsIgnoreCase("Male")) {
                                    mImageViewHomeImage.setImageResource(R.drawable.male);
                                } else {
                                    mImageViewHomeImage.setImageResource(R.drawable.welcome);
                                }
                                mTextViewHomeName.setText(first_name);
                                // A "null" height or weight becomes "1" before it is saved and
                                // later passed to Profiles; for example, weight "null" is stored
                                // as "1".
                                if (height.equals("null")){
                                    height = "1";
                                }
                                if (weight.equals("null")){
                                    weight = "1";
                                }
                                // Each key is committed as its own synchronous write on the main
                                // thread. The key names match those read in onCheckLogin, so the
                                // next launch starts from these values.
                                mSharedPreferences.edit().putString("points", points).commit();
                                mSharedPreferences.edit().putString("user_name", first_name).commit();
                                mSharedPreferences.edit().putString("image_url", MofifyedImage_url).commit();
                                mSharedPreferences.edit().putString("Last_Name", last_name).commit();
                                mSharedPreferences.edit().putString("body_shape_name", body_shape_name).commit();
                                mSharedPreferences.edit().putString("body_shape_id", body_shape_id).commit();
                                mSharedPreferences.edit().putString("email", email).commit();
                                mSharedPreferences.edit().putString("gender", gender).commit();
                                mSharedPreferences.edit().putString("phone_no", phone_no).commit();
                                mSharedPreferences.edit().putString("weight", weight).commit();
                                mSharedPreferences.edit().putString("height", height).commit();
                                mSharedPreferences.edit().putString("alter_phone_no", alter_phone_no).commit();
                                mSharedPreferences.edit().putString("area_name", area_name).commit();
                                mSharedPreferences.edit().putString("bmi", bmi).commit();
                                mSharedPreferences.edit().putString("bmi_status", bmi_status).commit();
                                mSharedPreferences.edit().putString("age", age).commit();
                                mSharedPreferences.edit().putString("Body_Shape_Tip", Body_Shape_Tip).commit();
                            } else {
                                // If ErrorMessage itself is missing, the JSONException is caught
                                // below and nothing is shown.
                                Toast.makeText(mContext, mJsonObjectUserDetails.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Sent again after a growing delay, three times at most; then RetryLimit says
                        // that the server could not be reached.
                        mRetry.again(new Runnable() {
                            @Override
                            public void run() {
                                // user_ID is final and captured, so every retry asks for the same
                                // user.
                                onGetUserDetails(user_ID);
                            }
                        });
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("User_ID", user_ID);
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestGetUserDetails);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu that holds the call action.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_call:
                // A new dialog is built on every tap. Its list is bound to mPhones as it stands,
                // so it shows nothing if onGetPhone has not yet succeeded.
                final Dialog mDialog = new Dialog(mContext);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setCancelable(true);
                mDialog.setContentView(R.layout.dialog_call);
                ListView mListViewCall = (ListView) mDialog.findViewById(R.id.lvCall);
                ArrayAdapter mArrayAdapter = new ArrayAdapter<>(mContext, R.layout.item_call, R.id.textViewCall, mPhones);
                mListViewCall.setAdapter(mArrayAdapter);
                mListViewCall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The position indexes straight into mPhones. The number is stored before
                        // the permission request because the result callback dials it.
                        mMyPhone = mPhones.get(i);
                        // If the permission is already held, the call starts at once; otherwise it
                        // starts from onRequestPermissionsResult.
                        askForPermission(Manifest.permission.CALL_PHONE, CALL);
                        mDialog.dismiss();
                    }
                });
                mDialog.show();
                break;
            default:
                break;
        }
        // Both the handled call action and any other item still go on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Relaunches this screen with its own intent and finishes the current instance, so the new one
     * inflates with the updated locale and re-runs CheckLang.
     */
    private void onResetActivity() {
        Intent intent = getIntent();
        startActivity(intent);
        finish();
    }

    /**
     * Requests the permission if it is missing; both branches send the same request. If it is
     * already granted, it dials mMyPhone with ACTION_CALL.
     */
    private void askForPermission(String permission, Integer requestCode) {

        if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission)) {
                ActivityCompat.requestPermissions(mContext, new String[]{permission}, requestCode);
            } else {
                // Fire off an async request to actually get the permission
                // This will show the standard permission request dialog UI
                ActivityCompat.requestPermissions(mContext, new String[]{permission}, requestCode);
            }
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // For example, mMyPhone "12345" gives the URI "tel:12345".
            callIntent.setData(Uri.parse("tel:" + mMyPhone));

            // ACTION_CALL needs CALL_PHONE, so the call starts only when the permission is
            // confirmed held.
            if ((ActivityCompat.checkSelfPermission(MainApp.getAppContext(),
                    Manifest.permission.CALL_PHONE)) == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check if the only required permission has been granted; an interrupted request gives
        // empty arrays.
        if (permissions.length > 0 && (ActivityCompat.checkSelfPermission(this, permissions[0])) == PackageManager.PERMISSION_GRANTED) {
            // Only the CALL request code places a call; other codes just log.
            switch (requestCode) {
                case CALL:
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + mMyPhone));

                    if ((ActivityCompat.checkSelfPermission(mContext,
                            Manifest.permission.CALL_PHONE)) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    }
                    break;
                default:
                    break;
            }
            // Logs the outcome for the permission named first in the request.
            Log.i(MainApp.Tag, "Permission granted");
        } else {
            Log.i(MainApp.Tag, "Permission denied");
        }
    }

    @Override
    public void onClick(View view) {
        // Every destination except Login finishes Home, so Back will not return here. Login is
        // started without finishing, which leaves Home underneath.
        switch (view.getId()) {
            case R.id.llOffer:
                Intent mIntentOffers = new Intent(mContext, Offers.class);
                // Offers receives the login flag because it cannot read it from this screen.
                mIntentOffers.putExtra("Login", mLogedin);
                startActivity(mIntentOffers);
                if (notificationOffers > 0) {
                    // Clears the stored count only when it was positive. The visible badge goes
                    // away because Home finishes.
                    mSharedPreferences.edit().putInt("NotificationOffers", 0).commit();
                }
                finish();
                break;
            case R.id.llGallery:
                Intent mIntentGallery = new Intent(mContext, Gallery.class);
                startActivity(mIntentGallery);
                finish();
                break;
            case R.id.tvLanguage:
                // Ar flips and the choice is saved. setLocale then relaunches the screen, and the
                // new instance reads the saved value.
                if (Ar) {
                    SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                    mEditor.putString("Lang", "EN");
                    // The commit must finish before setLocale relaunches the screen, so the new
                    // instance's CheckLang sees the new language.
                    mEditor.commit();
                    setLocale("en");
                    Ar = false;
                } else {
                    SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                    mEditor.putString("Lang", "AR");
                    mEditor.commit();
                    setLocale("ar");
                    Ar = true;
                }
                break;
            case R.id.tvChat:
                if (mLogedin) {
                    Intent mIntentChat = new Intent(mContext, Chat.class);
                    mContext.startActivity(mIntentChat);
                    finish();
                } else {
                    // Not logged in: shows the same attention dialog built in onNotLogin.
                    onNotLogin();
                }
                break;
            // The picture and the name both lead to the same profile-or-login choice.
            case R.id.ivHomeImage:
                onGoToProfile();
                break;
            case R.id.tvHomeName:
                onGoToProfile();
                break;
            case R.id.llService:
                Intent mIntentServices = new Intent(mContext, Services.class);
                startActivity(mIntentServices);
                if (notificationServices > 0) {
                    mSharedPreferences.edit().putInt("NotificationServices", 0).commit();
                }
                finish();
                break;
            case R.id.llLoy:
                if (mLogedin) {
                    Intent mIntentUserScreen = new Intent(mContext, Loyalty.class);
                    startActivity(mIntentUserScreen);
                    finish();
                } else {
                    // Builds the same attention dialog as onNotLogin, but inline and kept in a
                    // field. The button labeled Cancel only dismisses; the one labeled Login opens
                    // Login.
                    mAlertDialog = new AlertDialog.Builder(mContext);
                    mAlertDialog.setMessage(mContext.getResources().getString(R.string.Message));
                    mAlertDialog.setTitle(mContext.getResources().getString(R.string.Attention));
                    mAlertDialog.setIcon(R.drawable.welcome);
                    mAlertDialog.setPositiveButton(mContext.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    mAlertDialog.setNegativeButton(mContext.getResources().getString(R.string.Login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Home is not finished here, so it stays beneath Login.
                            Intent mIntentUserScreen = new Intent(mContext, Login.class);
                            mContext.startActivity(mIntentUserScreen);
                        }
                    });

                    mAlertDialog.create().show();
                }
                break;
            case R.id.llBranch:
                Intent mIntentBranches = new Intent(mContext, Branches.class);
                mContext.startActivity(mIntentBranches);
                finish();
                break;
            case R.id.llMedicalStuff:
                Intent mIntentUserScreen = new Intent(mContext, MedicalStuff.class);
                mContext.startActivity(mIntentUserScreen);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Logged in: passes every profile field to Profiles and finishes Home. The values are the
     * cached ones unless onGetUserDetails has already answered. Logged out: opens Login and keeps
     * Home.
     */
    private void onGoToProfile() {
        if (mLogedin) {
            Intent mIntentProfile = new Intent(mContext, Profiles.class);
            mIntentProfile.putExtra("first_name", first_name);
            mIntentProfile.putExtra("last_name", last_name);
            mIntentProfile.putExtra("Phone", phone_no);
            mIntentProfile.putExtra("Alter_Phone_No", alter_phone_no);
            mIntentProfile.putExtra("Age", age);
            mIntentProfile.putExtra("Area", area_name);
            mIntentProfile.putExtra("Email", email);
            mIntentProfile.putExtra("Bmi", bmi);
            mIntentProfile.putExtra("BmiStatus", bmi_status);
            mIntentProfile.putExtra("BodyShape", body_shape_name);
            mIntentProfile.putExtra("BodyShapeId", body_shape_id);
            mIntentProfile.putExtra("Height", height);
            mIntentProfile.putExtra("Weight", weight);
            mIntentProfile.putExtra("Points", points);
            mIntentProfile.putExtra("Gender", gender);
            mIntentProfile.putExtra("recommended_weight", recommended_weight);
            // Sends the space-encoded URL, which is the form Picasso was given.
            mIntentProfile.putExtra("image_url", MofifyedImage_url);
            mIntentProfile.putExtra("Body_Shape_Tip", Body_Shape_Tip);
            startActivity(mIntentProfile);
            finish();
        } else {
            Intent mIntentUserScreen = new Intent(mContext, Login.class);
            startActivity(mIntentUserScreen);
        }
    }

    /**
     * Shows the attention dialog with a dismissing Cancel button and a Login button that opens the
     * Login screen.
     */
    private void onNotLogin() {

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
        mAlertDialog.setMessage(getResources().getString(R.string.Message));
        mAlertDialog.setTitle(getResources().getString(R.string.Attention));
        mAlertDialog.setIcon(R.drawable.welcome);
        mAlertDialog.setPositiveButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mAlertDialog.setNegativeButton(getResources().getString(R.string.Login), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent mIntentUserScreen = new Intent(mContext, Login.class);
                startActivity(mIntentUserScreen);
            }
        });
        mAlertDialog.create().show();
    }

    /**
     * For example, "ar" becomes Locale("ar"). That locale is set as the JVM default and applied to
     * the base, application and activity resources, and then the screen restarts to redraw in the
     * new language.
     */
    private void setLocale(String localeCode) {
        Locale locale = new Locale(localeCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        onResetActivity();
    }
}
