/*
 * Shows the user's loyalty points and the loyalty services those points can pay for, and lets the
 * user phone the clinic from a floating menu. onCreate wires the two call buttons, then Variables
 * reads the saved language, points, picture and gender from the VisageApp preferences, fills the
 * header and starts LoadLoyaltyData; onGetPhone runs after it and fills the call labels. Both
 * requests go through the shared Volley queue, post the saved language and share one RetryLimit
 * for re-sends. A call button stores its number in mMyPhone and asks for CALL_PHONE; the call is
 * placed at once if already granted, or from onRequestPermissionsResult once the user grants it.
 */
package my.obnenia.nour.visage2.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.obnenia.nour.visage2.Adapter.PointsAdapter;
import my.obnenia.nour.visage2.Decoration.VerticalSpaceItemDecoration;
import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.LoyaltyModel;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loyalty extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Same object as this, typed as the activity so it can be passed where a Context is needed and
     * where ActivityCompat.requestPermissions needs an Activity.
     */
    private Loyalty mContext;
    private SharedPreferences mSharedPreferences;
    private String filename = "VisageApp";
    private String mLoadedLang;
    /**
     * Points balance as saved text, "0" when none is stored; it sets the progress bar, goes to the
     * adapter and is compared with every service's cost.
     */
    private String points;
    private TextView mTextViewNoLoyalty;
    private ProgressBar mProgressBar;
    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * One retry counter serves both requests made here; again(...) returns false when it will not
     * re-send, which LoadLoyaltyData uses to end its wait.
     */
    private final RetryLimit mRetry = new RetryLimit();
    /**
     * Clinic phone number from the server; null until onGetPhone succeeds.
     */
    private String mPhone_no;
    private RecyclerView mRecyclerViewPoints;
    private ArrayList<LoyaltyModel>models;
    private ProgressBar mProgressBarPoints;
    private ImageView mImageViewBack;
    private ImageView mCircularImageView;
    private String ImageUrl;
    private String gender;

    FloatingActionMenu materialDesignFAM;
    FloatingActionButton floatingActionButtonHotline;
    FloatingActionButton floatingActionButtonPhone;
    /**
     * Hotline number from the server; null until onGetPhone succeeds.
     */
    private String mHotline;
    /**
     * Number the next call will dial, copied from mHotline or mPhone_no by the button that was
     * tapped; onRequestPermissionsResult reads it again after the permission dialog closes.
     */
    private String mMyPhone;
    private ArrayList<String> mPhones;
    private Button mButtonShowAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        materialDesignFAM = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);
        floatingActionButtonHotline = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item1);
        floatingActionButtonPhone = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item2);

        // Each button only chooses which number to dial; both then take the same permission path
        // with the same request code.
        floatingActionButtonHotline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMyPhone = mHotline;
                askForPermission(Manifest.permission.CALL_PHONE, Home.CALL);
            }
        });

        floatingActionButtonPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMyPhone = mPhone_no;
                askForPermission(Manifest.permission.CALL_PHONE, Home.CALL);
            }
        });
        mPhones = new ArrayList<>();
        // Variables must run before onGetPhone: it sets mContext, the request queue and
        // mLoadedLang, which onGetPhone uses as soon as it is called.
        Variables();
        onGetPhone();
    }

    private void Variables() {
        mContext = this;
        mTextViewNoLoyalty = (TextView) findViewById(R.id.tvNoLoyalty);
        mCircularImageView = (ImageView) findViewById(R.id.civProfilePic);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden at start; LoadLoyaltyData shows it while its request is pending.
        mProgressBar.setVisibility(View.GONE);
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        // Sent as the Lang parameter of every request made here; English when nothing is saved.
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        points = mSharedPreferences.getString("points","0");
        // null when no picture URL was saved.
        ImageUrl=mSharedPreferences.getString("image_url",null);
        gender = mSharedPreferences.getString("gender","female");
        TextView mTextViewPoints = (TextView) findViewById(R.id.tvMyPoints);
        mTextViewPoints.setText(points);
        mButtonShowAll=(Button)findViewById(R.id.bShowAll);
        mButtonShowAll.setOnClickListener(this);
        mImageViewBack=(ImageView)findViewById(R.id.ivBack);
        mImageViewBack.setOnClickListener(this);
        mProgressBarPoints=(ProgressBar)findViewById(R.id.pbMyPoints);
        // Progress is set to the points count itself, e.g. 150 points gives progress 150, which
        // the bar clamps to its own maximum; points must hold a whole number for parseInt.
        mProgressBarPoints.setProgress(Integer.parseInt(points));
        mRecyclerViewPoints=(RecyclerView)findViewById(R.id.rvLoyalty);
        mRecyclerViewPoints.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerViewPoints.addItemDecoration(new VerticalSpaceItemDecoration(20));
        models=new ArrayList<>();
        // A saved URL is loaded by Picasso and fitted to the view; the text "null" is treated like
        // no URL, and then the picture falls back to one of two drawables chosen by gender.
        if (ImageUrl != null && !ImageUrl.equals(String.valueOf("null")))
        {
            Picasso.with(mContext).load(ImageUrl)
                    .fit().into(mCircularImageView);
        }
        else
        {
            // Only "Male" in any letter case picks the male drawable; "female", which is the
            // default, and every other value show the welcome drawable.
            if (gender.equalsIgnoreCase("Male"))
            {
                mCircularImageView.setImageResource(R.drawable.male);
            } else
            {
                mCircularImageView.setImageResource(R.drawable.welcome);
            }
        }

        // Started last, once models, the list view and points are ready, because its response
        // handler uses all three.
        LoadLoyaltyData();
    }

    /**
     * Posts the language and fills in the phone and hotline labels. A network error re-sends the
     * request a few times at most, each after a longer delay.
     */
    private void onGetPhone()
    {
        StringRequest mStringRequestPhone = new StringRequest(Request.Method.POST, MainApp.GetInfoUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            // On success both numbers become the button labels and the values the
                            // call buttons dial; on failure the server's message is shown and the
                            // numbers keep their earlier values.
                            if (mJsonObject.getBoolean("IsSuccess"))
                            {
                                mPhone_no = mJsonObject.getString("Phone_No");
                                mHotline=mJsonObject.getString("Hotline");
                                floatingActionButtonPhone.setLabelText(mPhone_no);
                                floatingActionButtonHotline.setLabelText(mHotline);
                            } else
                            {
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e)
                        {
                            // A body that is not the expected JSON is only printed; no re-send
                            // follows, since only the error listener retries.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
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
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // The language is the only form field; Volley calls getParams when it builds the
                // POST body.
                Map<String, String> params = new HashMap<>();
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestPhone);
    }

    /**
     * Fetches every loyalty service and lists only those the user's points can cover. The spinner
     * is hidden once the server answers or the re-sends give up.
     */
    private void LoadLoyaltyData() {
        mProgressBar.setVisibility(View.VISIBLE);
        StringRequest mStringRequestPoints = new StringRequest(Request.Method.POST, MainApp.GetLoyaltyUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess")) {
                                mProgressBar.setVisibility(View.GONE);
                                JSONArray loyalty_services = mJsonObject.getJSONArray("Loyalty_Services");
                                         // Services costing more than the balance are dropped:
                                         // with points "150", a service of 100 is listed, one of
                                         // 150 is listed, and one of 200 is not.
                                         for (int i = 0; i < loyalty_services.length(); i++) {
                                    JSONObject jsonObject = loyalty_services.getJSONObject(i);
                                    String service_id = jsonObject.getString("Service_ID");
                                    String service_name = jsonObject.getString("Service_Name");
                                    String Description = jsonObject.getString("Description");
                                    String Service_Points = jsonObject.getString("Service_Points");
                                    LoyaltyModel loyaltyModel = new LoyaltyModel(service_id, service_name, Description, Service_Points);
                                    // Both the balance and each cost arrive as text and are
                                    // compared as ints.
                                    int log = Integer.valueOf(points);
                                    int all = Integer.valueOf(Service_Points);
                                    if (log >= all) {
                                        models.add(loyaltyModel);
                                    }

                                }
                                // The adapter gets the points text along with the filtered
                                // services.
                                PointsAdapter mPointsAdapterw = new PointsAdapter(mContext, models,points);
                                        mRecyclerViewPoints.setAdapter(mPointsAdapterw);
                                // The empty-state text is shown when no service is affordable or
                                // the server sent none; nothing here hides it again.
                                if (models.size() == 0) {
                                    mTextViewNoLoyalty.setVisibility(View.VISIBLE);
                                }

                            } else
                                {
                                mProgressBar.setVisibility(View.GONE);
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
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
                        LoadLoyaltyData();
                    }
                })) mProgressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestPoints);
    }

    @Override
    public void onClick(View view) {
        Intent mIntentHome;
        Intent mIntentShowAll ;
        switch (view.getId()) {
            // The back icon closes this screen and opens Home as a new activity, the same as the
            // system Back key below.
            case R.id.ivBack:
                mIntentHome = new Intent(this,Home.class );
                finish();
                 startActivity(mIntentHome);
                break;
                case R.id.bShowAll:
                // Show all opens ShowAllLoylty on top and keeps this screen, so Back from there
                // returns here.
                mIntentShowAll=new Intent(this,ShowAllLoylty.class);
                startActivity(mIntentShowAll);
                    break;
        }
    }
    /**
     * Back does more than finish: it also starts Home.
     */
    @Override
    public void onBackPressed() {
        Intent mIntentHome = new Intent(this,Home.class );
        finish();
        startActivity(mIntentHome);
    }
    /**
     * Dials mMyPhone if CALL_PHONE is already granted; otherwise asks for it with requestCode and
     * leaves the call to onRequestPermissionsResult. The rationale check leads to the same request
     * either way, so no explanation is shown first.
     */
    private void askForPermission(String permission, Integer requestCode)
    {
        // No number is known until onGetPhone succeeds: nothing is dialled then.
        if (mMyPhone == null) return;
        if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission))
            {
                ActivityCompat.requestPermissions(mContext, new String[]{permission},requestCode);
            }
             else {
                ActivityCompat.requestPermissions(mContext, new String[]{permission},requestCode);
            }
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + mMyPhone));
            // Checked again with the application context just before ACTION_CALL is started.
            if (ActivityCompat.checkSelfPermission(MainApp.getAppContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            {
                startActivity(callIntent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is examined, because each request here asks for a single
        // permission; an interrupted request gives empty arrays.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            // Home.CALL is the only code handled; any other code is logged as granted but dials
            // nothing.
            switch (requestCode) {
                case Home.CALL:
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // mMyPhone still holds the number chosen before the permission dialog opened.
                    callIntent.setData(Uri.parse("tel:" +mMyPhone));
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    }
                    break;
            }
            Log.i(MainApp.Tag, "Permission granted");
        } else {
            Log.i(MainApp.Tag, "Permission denied");
        }
    }

}
