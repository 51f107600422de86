/*
 * Shows a signed-in user's profile from values passed in the launching intent, and offers logout,
 * profile editing, points and booking from the same screen. onCreate sets up the toolbar and then
 * calls onGetIntentData, which copies the extras into string fields. Only after that does
 * onVariables bind the views and fill them, so the order of those two calls matters. Logout posts
 * the stored user id and device token through the shared Volley queue; on a successful reply it
 * clears the login entries in the "VisageApp" preferences and returns to Home. The back arrow and
 * the back key both finish this screen and start Home.
 */
package my.obnenia.nour.visage2.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.HashMap;
import java.util.Map;

import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Profiles extends BaseAppCompatActivity implements View.OnClickListener {

    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * One RetryLimit per screen, so a logout and every retry it schedules all go through the same
     * object.
     */
    private final RetryLimit mRetry = new RetryLimit();
    private SharedPreferences mSharedPreferences;
    private ProgressBar mProgressBar;
    private Context mContext;
    private Button mButtonBooking, mButtonUsePoints;
    private TextView mTextViewName, mTextViewAge, mTextViewEmail, mTextViewPhone,
            mTextViewBodyShape, mTextViewBodyShapeTip, mTextViewLocation,
            mTextViewBmi, mTextViewHeight, mTextViewWeight, mTextViewPoints,
            mTextViewBmiStatus, mTextViewAlterPhone, mTextViewRecommendWeight;
    private ImageView mImageViewEditProfile, mImageViewLogout;
    private ImageView mCircularImageView;
    private LinearLayout mLinearLayoutArea, mLinearLayoutAlterPhone;
    /**
     * Name of the private preferences file holding the "Token", "User_Id" and "Login" entries this
     * screen reads or clears.
     */
    private String filename = "VisageApp";
    /**
     * Profile values are copied from the launching intent; mToken and User_Id come from
     * preferences in onVariables instead.
     */
    private String mFirstName,
            mLastName,
            mUserName,
            mPhone,
            mAlter_Phone_No,
            mAge,
            mArea,
            mEmail,
            mBmi,
            mBmiStatus,
            mBodyShape,
            mHeight,
            mWeight,
            mPoints,
            mToken,
            mImage_url,
            mGender,
            mBodyShapeId,
            mBody_Shape_Tip,
            mRecommended_Weight,
            User_Id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed on the line
        // before.
        getSupportActionBar().setTitle("");

        handleBackButton();
        // onGetIntentData must run before onVariables, which writes the copied strings into views
        // and would otherwise see only nulls.
        onGetIntentData();
        onVariables();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent mIntentHome;
        int id = item.getItemId();

        // The toolbar's up arrow finishes this screen and opens Home; the superclass result is
        // still returned afterwards.
        if (id == android.R.id.home) {
            mIntentHome = new Intent(mContext, Home.class);
            finish();
            startActivity(mIntentHome);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour without calling super, so back always goes to a new
        // Home screen.
        Intent mIntentHome = new Intent(mContext, Home.class);
        finish();
        startActivity(mIntentHome);
    }

    /**
     * Receive intent data
     */
    private void onGetIntentData() {
        // The profile fields are read only when "first_name" is present; otherwise they all stay
        // null. The name is joined with one space, so "Ana" and "Lee" give "Ana Lee", and a
        // missing last name gives "Ana null".
        if (getIntent().hasExtra("first_name")) {
            mFirstName= getIntent().getExtras().getString("first_name");
            mLastName= getIntent().getExtras().getString("last_name");
            mUserName= mFirstName+" "+mLastName;
            mPhone= getIntent().getExtras().getString("Phone");
            mAlter_Phone_No= getIntent().getExtras().getString("Alter_Phone_No");
            mAge= getIntent().getExtras().getString("Age");
            mArea= getIntent().getExtras().getString("Area");
            mEmail= getIntent().getExtras().getString("Email");
            mBmi= getIntent().getExtras().getString("Bmi");
            mBmiStatus = getIntent().getExtras().getString("BmiStatus");
            mBodyShape= getIntent().getExtras().getString("BodyShape");
            mBodyShapeId= getIntent().getExtras().getString("BodyShapeId");
            mHeight= getIntent().getExtras().getString("Height");
            mWeight= getIntent().getExtras().getString("Weight");
            mPoints= getIntent().getExtras().getString("Points");
            mGender = getIntent().getExtras().getString("Gender");
            mRecommended_Weight = getIntent().getExtras().getString("recommended_weight");
            mImage_url = getIntent().getExtras().getString("image_url");
            mBody_Shape_Tip = getIntent().getExtras().getString("Body_Shape_Tip");
        }
    }

    private void onVariables() {
        // Application context used by the intents, toasts and Picasso below; it is only set here,
        // so onOptionsItemSelected and onClick rely on onVariables having run.
        mContext = getApplicationContext();
        View mViewAge = findViewById(R.id.llAge);
        mButtonBooking = (Button) findViewById(R.id.bBooking);
        mButtonBooking.setOnClickListener(this);
        /* Shared Preferences variable */
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        // Falls back to the current Firebase instance token when no "Token" is stored; that
        // fallback call is made either way, because Java evaluates the argument before getString
        // runs.
        mToken = mSharedPreferences.getString("Token", FirebaseInstanceId.getInstance().getToken());
        // An empty string when no user id is stored, and the logout request then sends that empty
        // id.
        User_Id = mSharedPreferences.getString("User_Id", "");

        // Requests go to the app-wide Volley queue rather than one owned by this activity.
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();

        mLinearLayoutArea = (LinearLayout) findViewById(R.id.llArea);
        mLinearLayoutAlterPhone = (LinearLayout) findViewById(R.id.llAlterPhone);
        mTextViewName = (TextView) findViewById(R.id.tvProfileName);
        mTextViewEmail = (TextView) findViewById(R.id.tvProfileEmail);
        mTextViewPhone = (TextView) findViewById(R.id.tvProfilePhone);
        mTextViewAlterPhone = (TextView) findViewById(R.id.tvProfileAlterPhone);
        mTextViewAge = (TextView) findViewById(R.id.tvProfileAge);
        mTextViewBmi = (TextView) findViewById(R.id.tvBmi);
        mTextViewBmiStatus = (TextView) findViewById(R.id.tvBmiStatus);
        mTextViewHeight = (TextView) findViewById(R.id.tvHeight);
        mTextViewWeight = (TextView) findViewById(R.id.tvWeight);
        mTextViewLocation = (TextView) findViewById(R.id.tvProfileLocation);
        mTextViewBodyShape = (TextView) findViewById(R.id.tvBodyType);
        mTextViewPoints = (TextView) findViewById(R.id.tvProfilePoints);
        mTextViewRecommendWeight = (TextView)findViewById(R.id.tvRecommendWeight);
        // A null recommended weight leaves this view empty, since TextView shows null as empty
        // text.
        mTextViewRecommendWeight.setText(mRecommended_Weight);
        mTextViewBodyShapeTip = (TextView)findViewById(R.id.tvBodyShapeTip);
        mImageViewEditProfile = (ImageView) findViewById(R.id.ivEditProfile);
        mCircularImageView = (ImageView) findViewById(R.id.civProfilePic);
        mImageViewLogout = (ImageView) findViewById(R.id.ivLogout);
        mButtonUsePoints = (Button) findViewById(R.id.bUsePoints);
        mButtonUsePoints.setOnClickListener(this);
        mImageViewEditProfile.setOnClickListener(this);
        mImageViewLogout.setOnClickListener(this);

        // The age row is hidden when no age was passed or when it is "0"; for "27" the text view
        // shows 27.
        if (mAge != null) {
            if (mAge.equals("0")) {
                mViewAge.setVisibility(View.GONE);
            } else {
                mTextViewAge.setText(mAge);
            }
        } else {
            mViewAge.setVisibility(View.GONE);
        }

        // The literal string "null" marks a missing picture; any other value is loaded by Picasso
        // and scaled to 80 by 80 pixels. Without a picture, "Male" in any letter case picks the
        // male drawable and every other gender picks the welcome drawable.
        if (!mImage_url.equals("null")){
            Picasso.with(mContext)
                    .load(mImage_url)
                    .resize(80, 80)
                    .into(mCircularImageView);
        } else {
            if (mGender.equalsIgnoreCase("Male")){
                mCircularImageView.setImageResource(R.drawable.male);
            }else {
                mCircularImageView.setImageResource(R.drawable.welcome);
            }
        }

        // Same "null" convention: the alternate phone row is hidden rather than showing the word.
        if (!mAlter_Phone_No.equals("null")){
            mTextViewAlterPhone.setText(mAlter_Phone_No);
        } else {
            mLinearLayoutAlterPhone.setVisibility(View.GONE);
        }
        mTextViewBmi.setText(mBmi);
        mTextViewBmiStatus.setText(mBmiStatus);
        mTextViewEmail.setText(mEmail);
        // Area uses the "null" string too and hides its whole row.
        if (mArea.equals("null")){
            mLinearLayoutArea.setVisibility(View.GONE);
        } else {
            mTextViewLocation.setText(mArea);
        }
        mTextViewName.setText(mUserName);
        mTextViewPhone.setText(mPhone);
        mTextViewPoints.setText(mPoints);
        mTextViewHeight.setText(mHeight);
        mTextViewWeight.setText(mWeight);
        mTextViewBodyShape.setText(mBodyShape);
        mTextViewBodyShapeTip.setText(mBody_Shape_Tip);
    }

    /**
     * Logout API; retries a few times on network error
     */
    private void onLogout(final String mToken, final String user_id) {
        // The bar is hidden again once the server answers.
        mProgressBar.setVisibility(View.VISIBLE);
        // Builds a form POST to the logout URL, and Volley calls getParams below to produce the
        // body. A new request is built on each call, so a retry sends a fresh copy with the same
        // user id and token.
        StringRequest mStringRequestLogout = new StringRequest(Request.Method.POST, MainApp.LogoutUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mJsonObjectLogout = new JSONObject(response);
                    // Only a reply whose IsSuccess is true logs out locally; a false one shows
                    // ErrorMessage and keeps the user signed in.
                    if (mJsonObjectLogout.getBoolean("IsSuccess")) {
                        mProgressBar.setVisibility(View.GONE);
                        // Two separate commits, each written synchronously, set Login to false and
                        // blank User_Id.
                        mSharedPreferences.edit().putBoolean("Login", false).commit();
                        mSharedPreferences.edit().putString("User_Id", "").commit();
                        Toast.makeText(mContext, "Logout Successfully",
                                Toast.LENGTH_SHORT).show();

                        Intent mIntentHome = new Intent(mContext, Home.class);
                        // This activity is finished as Home starts, so back from Home does not
                        // return to this profile.
                        finish();
                        startActivity(mIntentHome);
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, mJsonObjectLogout.getString("ErrorMessage"),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A reply that is not JSON or lacks IsSuccess only hides the progress bar and
                    // logs the trace; no message is shown.
                    mProgressBar.setVisibility(View.GONE);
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
                        // Re-enters onLogout, which shows the bar again and queues a new request
                        // with the captured arguments.
                        onLogout(mToken, user_id);
                    }
                })) mProgressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The values posted are the ones passed into onLogout, not re-read from the
                // fields.
                params.put("User_ID", user_id);
                params.put("Device_Token", mToken);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestLogout);
    }

    @Override
    public void onClick(View view) {
        // One listener serves all four clickable views, told apart by id.
        switch (view.getId()){
            case R.id.ivLogout:
                onLogout(mToken, User_Id);
                break;

            case R.id.ivEditProfile:
                // Forwards profile values under keys such as "FirstName" and "LastName", which
                // differ from the "first_name" style keys this screen reads; this screen stays
                // open under the editor.
                Intent mIntentEditProfile = new Intent(mContext, EditProfile.class);
                mIntentEditProfile.putExtra("FirstName", mFirstName);
                mIntentEditProfile.putExtra("LastName", mLastName);
                mIntentEditProfile.putExtra("Phone", mPhone);
                mIntentEditProfile.putExtra("Alter_Phone_No", mAlter_Phone_No);
                mIntentEditProfile.putExtra("Age", mAge);
                mIntentEditProfile.putExtra("Area", mArea);
                mIntentEditProfile.putExtra("BodyShape", mBodyShape);
                mIntentEditProfile.putExtra("BodyShapeId", mBodyShapeId);
                mIntentEditProfile.putExtra("Height", mHeight);
                mIntentEditProfile.putExtra("Weight", mWeight);
                mIntentEditProfile.putExtra("Gender", mGender);
                mIntentEditProfile.putExtra("image_url", mImage_url);
                startActivity(mIntentEditProfile);
                break;

            case R.id.bUsePoints:
                // Passes the points string to Loyalty and then finishes, unlike the booking and
                // edit actions, which keep this screen on the stack.
                Intent mIntentPoints = new Intent(mContext, Loyalty.class);
                mIntentPoints.putExtra("Points", mPoints);
                startActivity(mIntentPoints);
                finish();
                break;

            case R.id.bBooking:
                Intent mIntentBooking = new Intent(mContext, Booking.class);
                startActivity(mIntentBooking);
                break;
        }
    }
}
