package my.obnenia.nour.visage2.Activity;

import android.app.Dialog;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.obnenia.nour.visage2.Adapter.FilterOffersAdapter;
import my.obnenia.nour.visage2.Adapter.OfferAdapter;
import my.obnenia.nour.visage2.Decoration.VerticalSpaceItemDecoration;
import my.obnenia.nour.visage2.Interface.FilterOffers;
import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.OfferModel;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists offers from the server in a RecyclerView and lets the user narrow them by service type in
 * a dialog. GetFilter is the FilterOffers callback that edits FilterModels, which the dialog's
 * button then shows.
 */
public class Offers extends BaseAppCompatActivity implements View.OnClickListener, FilterOffers {
    //region Variables Definition
    private Button mButtonFilter;
    private Offers mContext;
    private ListView mListViewFilter;
    private RecyclerView mRecyclerViewOffers;
    private ArrayList<OfferModel> models, FilterModels;
    private ArrayList<String> mServiceTypeNames;
    private RequestQueue mVolleySingletonRequestQueue;
    private final RetryLimit mRetry = new RetryLimit();
    private String mLoadedLang, filename = "VisageApp", mPhone_no, mHotline;
    private Dialog mDialog;
    private SharedPreferences mSharedPreferences;
    private ProgressBar mProgressBar;
    private boolean login;
    FloatingActionMenu materialDesignFAM;
    FloatingActionButton floatingActionButtonHotline, floatingActionButtonPhone;
    private String mMyPhone; // mMyPhone will save the phone number and be filled by other string
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");


        handleBackButton();
        // Must run after setContentView, because it looks up views. It must also run before
        // onGetPhone, which needs the request queue and mLoadedLang set here.
        Variables();

        materialDesignFAM = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);
        floatingActionButtonHotline = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item1);
        floatingActionButtonPhone = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item2);

        floatingActionButtonHotline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMyPhone will here be expressed by the hotline number
                mMyPhone = mHotline;
                askForPermission(android.Manifest.permission.CALL_PHONE, Home.CALL);
            }
        });

        // Dialing goes through askForPermission with Home.CALL as the request code, the one the
        // result handler dials for.
        floatingActionButtonPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMyPhone will here be expressed by a second Phone number
                mMyPhone = mPhone_no;
                // if the user click on the button, set the permission onClick
                askForPermission(android.Manifest.permission.CALL_PHONE, Home.CALL);
            }
        });

        // Calling the onGet Phone method

        onGetPhone();

    }

    /**
     * POSTs the chosen language and, on success, fills mPhone_no and mHotline and the button
     * labels. Until a successful response both numbers stay null.
     */
    private void onGetPhone() {

        // Request the phone number and hotline from the GetInfo url
        StringRequest mStringRequestPhone = new StringRequest(Request.Method.POST, MainApp.GetInfoUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mJsonObject = new JSONObject(response); // parse the response

                    // A missing key throws JSONException, which is only printed below, so nothing
                    // is shown to the user.
                    if (mJsonObject.getBoolean("IsSuccess")) {
                        mPhone_no = mJsonObject.getString("Phone_No"); // mPhone_no is the same of the var in the json object
                        mHotline = mJsonObject.getString("Hotline");
                        // Set the two phones number in FloatingActionMenu
                        floatingActionButtonPhone.setLabelText(mPhone_no);
                        floatingActionButtonHotline.setLabelText(mHotline);
                    } else {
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
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestPhone);

    }

    /*
    A method where all Variables will be called and using from them any where
    such as the FindViewByID, getIntents... from other classes.
     */
    private void Variables() {
        mContext = this;

        //------- created a shared preference to be able to change the language-----------
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        // The language defaults to "EN" and is sent as the "Lang" parameter by all three requests.
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        // created a bundle oject as in the home class
        login = getIntent().getExtras().getBoolean("Login");
        // Volley instance
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();

        mButtonFilter = (Button) findViewById(R.id.bFilterOffers);
        mButtonFilter.setOnClickListener(this);

        mRecyclerViewOffers = (RecyclerView) findViewById(R.id.rvOffers);
        mRecyclerViewOffers.setLayoutManager(new LinearLayoutManager(mContext));
        // to control on the distances (30) between the recyclerview.
        mRecyclerViewOffers.addItemDecoration(new VerticalSpaceItemDecoration(30));

        //--- Reservation ---
        models = new ArrayList<OfferModel>();
        FilterModels = new ArrayList<OfferModel>();
        mServiceTypeNames = new ArrayList<String>();

        //calling a load data method..
        LoadOfferData();
        // Both requests run in parallel and may finish in either order. The filter dialog lists
        // only the service types that have arrived by the time it opens.
        GetReservationServiceType();
    }

    private void GetReservationServiceType() {
        // Request all service types from the server
        StringRequest mStringRequestReservationServiceType = new StringRequest(Request.Method.POST, MainApp.GetServicesTypeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mJsonObject = new JSONObject(response); // parse the response

                    if (mJsonObject.getBoolean("IsSuccess")) {
                        // get All service_types array from the server url..
                        JSONArray all_services = mJsonObject.getJSONArray("All_Service_Types");

                        // using looping to collect all data from the url.
                        for (int i = 0; i < all_services.length(); i++) {
                            JSONObject jsonObject = all_services.getJSONObject(i); // put the object into array
                            // now every single object called by string and we will nivgate for all object
                            String service_id = jsonObject.getString("Service_Type_ID"); // not necessary in this model
                            String service_name = jsonObject.getString("Service_Type_Name");

                            // Names are kept in server order. GetFilter's Position indexes this
                            // list, and offers are matched by name, not by ID.
                            mServiceTypeNames.add(service_name);
                        }
                    } else {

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
                // that the server could not be reached.
                mRetry.again(new Runnable() {
                    @Override
                    public void run() {
                        GetReservationServiceType();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestReservationServiceType);
    }

    // String that control of sending to the server and get the data from server by using "getparams"
    private void LoadOfferData() {
        // Hidden again once the server answers, or when the re-sends give up.
        mProgressBar.setVisibility(View.VISIBLE);
        StringRequest mStringRequestOffers = new StringRequest(Request.Method.POST, MainApp.GetOffersUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject mJsonObjectOffers = new JSONObject(response);
                    if (mJsonObjectOffers.getBoolean("IsSuccess")) {
                        mProgressBar.setVisibility(View.GONE);
                        // Call the data from the url and take it as array
                        JSONArray all_offers = mJsonObjectOffers.getJSONArray("All_Offers");
                        // Looping to get the all data from the url.
                        for (int i = 0; i < all_offers.length(); i++) {
                            // getting the single object from offer array and calling by key
                            JSONObject mJsonObjectOffer = all_offers.getJSONObject(i);
                            String offer_id = mJsonObjectOffer.getString("Offer_ID");
                            String Service_Type_Name = mJsonObjectOffer.getString("Service_Type_Name");
                            String Service_Type_Id = mJsonObjectOffer.getString("Service_Type_ID");
                            String title = mJsonObjectOffer.getString("Title");
                            String description = mJsonObjectOffer.getString("Description");
                            String image_url = mJsonObjectOffer.getString("Image_URL");

                            OfferModel offerModel = new OfferModel(title, description, offer_id, image_url, Service_Type_Name, Service_Type_Id);
                            models.add(offerModel);
                        }
                        // A new adapter over the full list, replacing whatever the RecyclerView
                        // showed before.
                        OfferAdapter mOfferAdapter = new OfferAdapter(mContext, models, login);
                        mRecyclerViewOffers.setAdapter(mOfferAdapter);
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, mJsonObjectOffers.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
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
                        LoadOfferData();
                    }
                })) mProgressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Lang", mLoadedLang);// (key, value)
                return params;// the code above where we send the data to the server
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestOffers);
    }

    // method to click on the filter button to appear the list of the offers..
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bFilterOffers:
                // Each opening of the dialog starts with an empty selection. The old list, which
                // a shown OfferAdapter may still hold, is replaced, not cleared.
                if (FilterModels != null) {
                    FilterModels = new ArrayList<>(); // new array will created
                }
                mDialog = new Dialog(mContext);
                mDialog.setTitle(getResources().getString(R.string.FilterOffers)); // from getResources to get the translations text
                mDialog.setCancelable(true); // to be able to off it
                mDialog.setContentView(R.layout.dialog_filter); // from layout there are item_filter and dialog_filter

                //--------------- anther instance---------------------------------------
                mListViewFilter = (ListView) mDialog.findViewById(R.id.lvFilter);
                // Lists mServiceTypeNames as it is now; if the service types have not loaded yet,
                // the list is empty.
                FilterOffersAdapter mFilterAdapter = new FilterOffersAdapter(mContext, R.layout.item_filter, mServiceTypeNames);
                mListViewFilter.setAdapter(mFilterAdapter);

                Button mButtonFilterDialog = (Button) mDialog.findViewById(R.id.bFilterDialog);
                mButtonFilterDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Shows exactly the selected offers. If nothing is selected, the list is
                        // empty rather than showing all offers.
                        OfferAdapter mOfferAdapter = new OfferAdapter(mContext, FilterModels, login);
                        mRecyclerViewOffers.setAdapter(mOfferAdapter);
                        mDialog.dismiss();
                    }
                });
                //---------------------------------------
                // show the list of the offers filter
                mDialog.show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this screen and starts Home anew, instead of returning through the
        // back stack.
        Intent mIntentHome = new Intent(mContext, Home.class);
        finish();
        startActivity(mIntentHome);
    }

    // to handle back button on the layout.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // start back activity from here
                Intent mIntentHome = new Intent(mContext, Home.class);
                finish();
                startActivity(mIntentHome);
                break;
        }
        // The parent's result is still returned after handling the home button.
        return super.onOptionsItemSelected(item);
    }

    /**
     * With Add, every offer in models whose service type name equals mServiceTypeNames[Position]
     * is appended; without Add, all such offers are removed. Position must be a valid index. For
     * example, with offers named A, B, A, adding A gives two entries, adding A again gives four,
     * and one removal of A leaves none.
     */
    @Override
    public ArrayList<OfferModel> GetFilter(int Position, boolean Add) {
        if (Add) {
            for (int i = 0; i < models.size(); i++) { // looping for all items at the server
                if (models.get(i).getService_Type_Name().equals(mServiceTypeNames.get(Position))) {
                    FilterModels.add(models.get(i)); // will get the offers name with the offers.
                }
            }
        } else {
            for (int i = 0; i < FilterModels.size(); i++) {  // checks it agin in the list
                if (FilterModels.get(i).getService_Type_Name().equals(mServiceTypeNames.get(Position))) { // if this is compatible to that on the list
                    FilterModels.remove(i); // will remove it from the list
                    // After removal the next element shifts into index i, so i is stepped back so
                    // that element is checked too.
                    i--; // stay on the same index after removal
                }
            }
        }
        return FilterModels;
    }

    // Ask for permission function
    private void askForPermission(String permission, Integer requestCode) {
        // No number is known until onGetPhone succeeds: nothing is dialled then.
        if (mMyPhone == null) return;
        // When the permission is missing, it is requested and dialing happens in
        // onRequestPermissionsResult. Both branches below request it in the same way.
        if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission)) {
                ActivityCompat.requestPermissions(mContext, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(mContext, new String[]{permission}, requestCode);
            }
        } else {

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // mMyPhone here is the number chosen by the clicked button
            callIntent.setData(Uri.parse("tel:" + mMyPhone));
            // ACTION_CALL needs CALL_PHONE, so the grant is checked again right before starting
            // the call.
            if (ActivityCompat.checkSelfPermission(MainApp.getAppContext(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the current grant state of the first requested permission rather than
        // grantResults. askForPermission always requests exactly one permission; an interrupted
        // request gives empty arrays.
        boolean permissionGranted = permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            Log.i(MainApp.Tag, "Permission denied");
        } else {
            switch (requestCode) {

                // Dials the number that mMyPhone held when the request was made.
                case Home.CALL:
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + mMyPhone));
                    if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    }
                    break;
            }
            // Logged for every granted request code, not only for the call.
            Log.i(MainApp.Tag, "Permission granted");
        }
    }

}
