/*
 * Lets a user reserve a visit by choosing a service, a date, a time and a branch, confirming them
 * in a dialog and then posting the reservation to the server. Variables picks one of four start
 * modes from the intent extras: an offer, a service paid with points, a preset service, or a free
 * choice that loads service types from the server. Spinner listeners copy each choice into string
 * fields, and choosing a type loads its services, which in offer mode also fetches the offer cost.
 * The book button checks those fields in turn before CreateVisit sends them. Every request goes
 * through one shared Volley queue, and the four lookups share one RetryLimit instance.
 */
package my.obnenia.nour.visage2.Activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.BrancheModel;
import my.obnenia.nour.visage2.Network.GPSTracker;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// this to implement booking screen
public class BookingScreen extends BaseAppCompatActivity implements View.OnClickListener {
    private ImageView mImageViewBack;
    private Button mButtonNearestLocation , mButtonBook , mButtonSelectData , mButtonSelectTime;
    private Context mContext;
    /**
     * Each listener treats position -1 as no choice and uses any other position directly as an
     * index into the matching parallel lists below.
     */
    private MaterialSpinner mSpinnerService,mSpinnerServiceType,mSpinnerBranches;
    /**
     * Parallel lists: entry i of the service names, ids, tips and costs describes one service, and
     * entry i of the type names and ids describes one type. GetReservationService clears and
     * refills the four service lists together, so their indexes stay aligned.
     */
    private ArrayList<String> mArrayListServiceName , mArrayListServiceIds ,mArrayListServiceTips
            , mArrayListServiceCost , mArrayListServiceTypeName , mArrayListServiceTypeIds,mArrayListBranchesName;
    /**
     * Branch records in server order; mArrayListBranchesName holds the same names at the same
     * indexes, because the spinner adapter needs plain strings.
     */
    private ArrayList<BrancheModel> mArrayListBranches;
    /**
     * Taken from the shared VolleySingleton in Variables; every request this screen makes is added
     * to it.
     */
    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * One instance, used by the error handlers of all four lookup requests; the reservation post
     * does not use it.
     */
    private final RetryLimit mRetry = new RetryLimit();
    /**
     * mDate, mTime, mServiceId and mBranchId start empty, and the book button treats empty as not
     * chosen. mMyDate and mMyTime hold the forms shown to the user, while mDate and mTime hold the
     * forms sent to the server. offer_id stays empty outside offer mode, and that emptiness
     * selects the non-offer booking path.
     */
    private String mServiceTip,mServiceCost,mServiceId,mMyTime,mTime,mDate,mServiceName,mLoadedLang,User_Id , mMyDate
            , mBranchId , mBranchName,offer_id , offer_name,service_id
            , service_name,offer_cost,service_type_name,service_type_id,service_points,mPoints,mServiceTypeName,mServiceTypeId;
    /**
     * Smallest branch distance in metres found so far in a nearest-branch search; zero means there
     * is no candidate yet.
     */
    private float Distance;
    private Dialog mDialog;
    /**
     * List index of the nearest branch found so far; the spinner selection is set one higher.
     */
    private int mPosition;
    private GPSTracker gps;
    private Location mLocation;
    private TextView mTextViewOffer , mTextViewOfferTip , mTextViewBookingDate,mTextViewBookingTime;
    private LinearLayout mLinearLayoutOffer , mLinearLayoutOfferTip;
    private ProgressBar mProgressBar;
    private SharedPreferences mSharedPreferences;
    /**
     * Name of the private preferences file that holds the language and the user id.
     */
    private String filename = "VisageApp";

    /**
     * Sets up the toolbar with an empty title and then leaves all view wiring and data loading to
     * Variables, which must run after setContentView so that findViewById can find the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_screen);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle("");
        Variables();
    }
    // defining variable
    private void Variables() {
        // Header
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The bar stays hidden until CreateVisit posts a reservation.
        mProgressBar.setVisibility(View.GONE);
        mContext = this;
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();
        // These empty strings are the "not chosen" markers that the book button tests with
        // equals(""), so they must be set before any click can arrive.
        mDate = "";
        mLocation = new Location("");
        mTime = "";
        mServiceId = "";
        mBranchId = "";
        offer_id = "";
        // Distance and mPosition are also reset at each nearest-branch press, so these values
        // matter only before the first press.
        Distance = 0;
        service_points = "";
        mPosition = 0;
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        // Language code sent as Lang with the lookups and the reservation; it is EN when the
        // preference is missing.
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        // Sent as User_ID with the reservation; it is empty when no user id is stored.
        User_Id = mSharedPreferences.getString("User_Id","");
        //Body
        mButtonSelectData = (Button) findViewById(R.id.bSelectData);
        mButtonSelectTime = (Button) findViewById(R.id.bSelectTime);
        mButtonSelectData.setOnClickListener(this);
        mButtonSelectTime.setOnClickListener(this);
        mImageViewBack = (ImageView) findViewById(R.id.ivNoBooking);
        mImageViewBack.setOnClickListener(this);
        mLinearLayoutOffer = (LinearLayout) findViewById(R.id.llOffer);
        mTextViewOffer = (TextView) findViewById(R.id.tvRequestOffer);
        mLinearLayoutOfferTip = (LinearLayout) findViewById(R.id.llOfferTip);
        mTextViewOfferTip = (TextView) findViewById(R.id.tvOfferTip);
        mSpinnerService = (MaterialSpinner) findViewById(R.id.spSelectService);
        mSpinnerService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Going back to the hint clears the service id, so the book button asks for a
                // service again.
                if (position == -1){
                    mServiceId = "";
                    mServiceName = "";
                }else {
                    // The position is used directly on the service lists, so the adapter must be
                    // built over mArrayListServiceName in the same order as the ids.
                    mServiceName = mArrayListServiceName.get(position);
                    mServiceId = mArrayListServiceIds.get(position);
                    // booking an offer
                    if (getIntent().hasExtra("Offer_Id")){
                        // Tips and costs are read only in offer mode, where the lists were filled
                        // by GetReservationService for each service; in the two preset modes these
                        // lists stay empty.
                        mServiceTip = mArrayListServiceTips.get(position);
                        mServiceCost = mArrayListServiceCost.get(position);
                        // Android's JSONObject.getString turns a JSON null into the text "null",
                        // so that text is treated as having no tip.
                        if (mServiceTip.equals("null")){
                            mTextViewOfferTip.setText("");
                        }else {
                            mTextViewOfferTip.setText(mServiceTip);

                        }

                        // Each service change fetches the offer cost again; offer_cost keeps the
                        // value from the reply that is handled last, and the confirm dialog shows
                        // it.
                        GetOfferCost(offer_id,mServiceId);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mSpinnerServiceType = (MaterialSpinner) findViewById(R.id.spSelectTypeService);
        mSpinnerServiceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Going back to the hint clears only the type fields; the service list and the
                // service choice keep their earlier values.
                if (position == -1){
                    mServiceTypeId = "";
                    mServiceTypeName = "";
                }else {
                    // With the ServiceName extra the one preset type must not start a service
                    // lookup, because GetReservationService would clear and replace the preset
                    // service list.
                    if (!getIntent().hasExtra("ServiceName")){
                        mSpinnerService.setVisibility(View.VISIBLE);
                        // In offer mode the single type entry is the Service_Id extra, so choosing
                        // it loads that type's services for the offer.
                        mServiceTypeId = mArrayListServiceTypeIds.get(position);
                        mServiceTypeName = mArrayListServiceTypeName.get(position);
                        GetReservationService(mServiceTypeId);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mSpinnerBranches = (MaterialSpinner) findViewById(R.id.spSelectBranch);
        mSpinnerBranches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                if (position == -1){
                    // Clearing the id is enough to block booking, because the book button checks
                    // only mBranchId; mBranchName keeps its last value.
                    mBranchId = "";
                }else {
                    // Id and name come from the same model entry, so the confirm dialog and the
                    // post name the same branch.
                    mBranchId = mArrayListBranches.get(position).getBranch_ID();
                    mBranchName = mArrayListBranches.get(position).getBranch_Name();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mButtonNearestLocation = (Button) findViewById(R.id.bNearestLocation);
        mButtonNearestLocation.setOnClickListener(this);
        mTextViewBookingDate = (TextView) findViewById(R.id.tvBookingDate);
        mTextViewBookingTime = (TextView) findViewById(R.id.tvBookingTime);
        mButtonBook = (Button) findViewById(R.id.bBook);
        mButtonBook.setOnClickListener(this);

        // The lists are created before any request is queued, because the response handlers and
        // the mode setup below append to them.
        mArrayListServiceName = new ArrayList<>();
        mArrayListServiceIds = new ArrayList<>();
        mArrayListServiceTips = new ArrayList<>();
        mArrayListServiceCost = new ArrayList<>();
        mArrayListServiceTypeName = new ArrayList<>();
        mArrayListServiceTypeIds = new ArrayList<>();
        mArrayListBranchesName = new ArrayList<>();
        mArrayListBranches = new ArrayList<>();

        // Branches load in every mode. The nearest-branch search loops over whatever has arrived,
        // so a press before the reply finds no branches and selects nothing.
        GetBranches();

        // Offer mode: the type spinner gets one entry built from the Service_Id and Service_Name
        // extras, and the offer name is shown in the offer row.
        if (getIntent().hasExtra("Offer_Id")){
            offer_id = getIntent().getExtras().getString("Offer_Id");
            offer_name = getIntent().getExtras().getString("Offer_Name");
            service_type_id = getIntent().getExtras().getString("Service_Id");
            service_type_name = getIntent().getExtras().getString("Service_Name");
            mArrayListServiceTypeName.add(service_type_name);
            mArrayListServiceTypeIds.add(service_type_id);
            mTextViewOffer.setText(offer_name);
            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(mContext,R.layout.item_spinner,R.id.tvItem,mArrayListServiceTypeName);
            mSpinnerServiceType.setAdapter(mAdapter);
            // Selection indexes here run one ahead of list indexes, as setSelection(mPosition + 1)
            // in the nearest-branch search also shows, so 1 picks the single entry.
            mSpinnerServiceType.setSelection(1);

        }else if (getIntent().hasExtra("Service_Points")){
            // Points mode: the type spinner and both offer rows are hidden, and the one service
            // comes from the extras.
            mSpinnerServiceType.setVisibility(View.GONE);
            mSpinnerService.setVisibility(View.VISIBLE);
            mLinearLayoutOffer.setVisibility(View.GONE);
            mLinearLayoutOfferTip.setVisibility(View.GONE);

            service_id = getIntent().getExtras().getString("Service_Id");
            service_name = getIntent().getExtras().getString("Service_Name");
            // Whatever text this extra holds is kept; at booking any non-empty service_points
            // makes Use_Points "true".
            service_points = getIntent().getExtras().getString("Service_Points");

            mArrayListServiceName.add(service_name);
            mArrayListServiceIds.add(service_id);

            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(mContext,R.layout.item_spinner,R.id.tvItem,mArrayListServiceName);
            // No selection is made here, so mServiceId stays empty until the user picks the single
            // service.
            mSpinnerService.setAdapter(mAdapter);
        }
        // get data from intent
        else if (getIntent().hasExtra("ServiceName")){
            // Preset-service mode: the type and service spinners each get one entry from the
            // extras, and both are preselected at index 1. The service listener is what copies the
            // id into mServiceId.
            service_name = getIntent().getExtras().getString("ServiceName");
            service_id = getIntent().getExtras().getString("ServiceId");
            service_type_name = getIntent().getExtras().getString("ServiceTypeName");
            mSpinnerService.setVisibility(View.VISIBLE);
            mLinearLayoutOffer.setVisibility(View.GONE);
            mLinearLayoutOfferTip.setVisibility(View.GONE);

            mArrayListServiceName.add(service_name);
            mArrayListServiceTypeName.add(service_type_name);

            ArrayAdapter<String > mAdapter = new ArrayAdapter<>(mContext,R.layout.item_spinner,R.id.tvItem,mArrayListServiceTypeName);
            mSpinnerServiceType.setAdapter(mAdapter);

            // Keeps the id at index 0, beside the name added above, so the service listener reads
            // a matching pair.
            mArrayListServiceIds.add(service_id);

            ArrayAdapter<String> mAdapter2 = new ArrayAdapter<>(mContext,R.layout.item_spinner,R.id.tvItem,mArrayListServiceName);
            mSpinnerService.setAdapter(mAdapter2);
            mSpinnerServiceType.setSelection(1);
            mSpinnerService.setSelection(1);
        }
        else {
            // Free choice: the offer rows are hidden and the type list is fetched; the service
            // spinner is shown by the type listener once a type is chosen.
            mLinearLayoutOfferTip.setVisibility(View.GONE);
            mLinearLayoutOffer.setVisibility(View.GONE);
            GetReservationServiceType();
        }
    }
    // get offer cost
    private void GetOfferCost(final String offer_id ,final String service_id){
        // Posts the offer id and service id and stores the returned Offer_Cost as text. When
        // IsSuccess is false the server's ErrorMessage is shown and offer_cost keeps its previous
        // value.
        StringRequest mStringRequestGetOfferCost = new StringRequest(Request.Method.POST, MainApp.GetCostUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess")){

                                offer_cost = mJsonObject.getString("Offer_Cost");

                            }
                            else{
                                Toast.makeText(mContext,mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON, or lacks a key, is only printed;
                            // offer_cost stays as it was and the user sees nothing.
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
                        // The retry sends the ids this call captured, not the current spinner
                        // choice, even if the user has picked another service since.
                        GetOfferCost(offer_id,service_id);
                    }
                });
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("Offer_ID",offer_id);
                params.put("Service_ID",service_id);
                return params;
            }
        };

        mVolleySingletonRequestQueue.add(mStringRequestGetOfferCost);
    }
    // get services type
    private void GetReservationServiceType() {
        // Posts the language and appends each returned type to the id and name lists in reply
        // order, so index i of both lists describes the same type; the type spinner then gets an
        // adapter over the names.
        StringRequest mStringRequestReservationServiceType = new StringRequest(Request.Method.POST, MainApp.GetServicesTypeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess")){
                                JSONArray all_services = mJsonObject.getJSONArray("All_Service_Types");
                                for (int i=0; i< all_services.length();i++){
                                    JSONObject jsonObject = all_services.getJSONObject(i);
                                    String service_id = jsonObject.getString("Service_Type_ID");
                                    String service_name = jsonObject.getString("Service_Type_Name");

                                    mArrayListServiceTypeIds.add(service_id);
                                    mArrayListServiceTypeName.add(service_name);
                                }
                                ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(mContext,R.layout.item_spinner,R.id.tvItem,mArrayListServiceTypeName);
                                mSpinnerServiceType.setAdapter(mAdapter);
                            }
                            else{
                                // An unsuccessful reply adds no types and shows the server's
                                // message.
                                Toast.makeText(mContext,mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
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
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                // The type names come back in the language read from preferences.
                params.put("Lang",mLoadedLang);
                return params;
            }
        };

        mVolleySingletonRequestQueue.add(mStringRequestReservationServiceType);
    }
    // get branches
    private void GetBranches() {
        // Posts the language and fills the branch names and the BrancheModel records side by side.
        // Location is kept as raw text, which the nearest-branch search later splits at a comma
        // into latitude and longitude.
        StringRequest mStringRequestBranch = new StringRequest(Request.Method.POST, MainApp.GetBranchesUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess")){
                                JSONArray all_services = mJsonObject.getJSONArray("All_Branches");
                                for (int i=0; i< all_services.length();i++){
                                    JSONObject jsonObject = all_services.getJSONObject(i);
                                    String branch_id = jsonObject.getString("Branch_ID");
                                    String location = jsonObject.getString("Location");
                                    String phone_no = jsonObject.getString("Phone_No");
                                    String address = jsonObject.getString("Address");
                                    String branch_name = jsonObject.getString("Branch_Name");
                                    mArrayListBranchesName.add(branch_name);

                                    // Phone number and address are stored in the model but not
                                    // shown on this screen.
                                    mArrayListBranches.add(new BrancheModel(branch_id,location,phone_no,address,branch_name));
                                }

                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext,R.layout.item_spinner,R.id.tvItem,mArrayListBranchesName);
                                // The branch spinner has no adapter before this point, so branches
                                // can be chosen only after a successful reply.
                                mSpinnerBranches.setAdapter(arrayAdapter);
                            }
                            else{
                                Toast.makeText(mContext,mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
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
                        // A retried branch request appends to the same lists again when it
                        // succeeds.
                        GetBranches();
                    }
                });
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("Lang",mLoadedLang);
                return params;
            }
        };

        mVolleySingletonRequestQueue.add(mStringRequestBranch);
    }
    // GET Services
    private void GetReservationService(final String service_id) {
        // Posts a service type id with the language and replaces the four service lists with that
        // type's services, so switching types never mixes services of two types.
        StringRequest mStringRequestReservationService = new StringRequest(Request.Method.POST, MainApp.GetReservationServicesUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess")){

                                if (mArrayListServiceName != null) {
                                    // All four lists are cleared before the new entries are added,
                                    // which keeps names, ids, tips and costs aligned by index.
                                    mArrayListServiceName.clear();
                                }
                                if (mArrayListServiceIds != null) {
                                    mArrayListServiceIds.clear();
                                }
                                if (mArrayListServiceTips != null) {
                                    mArrayListServiceTips.clear();
                                }
                                if (mArrayListServiceCost != null) {
                                    mArrayListServiceCost.clear();
                                }
                                JSONArray all_services = mJsonObject.getJSONArray("All_Services");
                                for (int i=0; i< all_services.length();i++){
                                    JSONObject jsonObject = all_services.getJSONObject(i);
                                    String service_id = jsonObject.getString("Service_ID");
                                    String service_name = jsonObject.getString("Service_Name");
                                    // Tip and cost are stored as text; a JSON null tip becomes
                                    // "null", which the service listener and the confirm dialog
                                    // test for.
                                    String service_tip = jsonObject.getString("Service_Tip");
                                    String service_cost = jsonObject.getString("Service_Cost");
                                    mArrayListServiceIds.add(service_id);
                                    mArrayListServiceName.add(service_name);
                                    mArrayListServiceTips.add(service_tip);
                                    mArrayListServiceCost.add(service_cost);
                                }
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext,R.layout.item_spinner,R.id.tvItem,mArrayListServiceName);
                                // The service spinner gets a new adapter over the refilled name
                                // list.
                                mSpinnerService.setAdapter(arrayAdapter);
                            }
                            else{
                                Toast.makeText(mContext,mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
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
                        // The retry sends the type id this call captured, even if the user has
                        // picked another type since.
                        GetReservationService(service_id);
                    }
                });
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                // The parameter named service_id carries the service type id that the type
                // listener passed in.
                params.put("Service_Type_ID",service_id);
                params.put("Lang",mLoadedLang);
                return params;
            }
        };

        mVolleySingletonRequestQueue.add(mStringRequestReservationService);
    }

    // on click handler
    @Override
    public void onClick(View v) {
        // Handles the back image, the nearest-branch button, the date and time buttons and the
        // book button by view id; each case ends in break.
        switch (v.getId()){
            // exit
            case R.id.ivNoBooking:
                finish();
                break;
            // neareset location
            case R.id.bNearestLocation:
                gps = new GPSTracker(mContext);
                // check if GPS enabled
                if(gps.canGetLocation()){

                    // The device position is read once and compared with every branch in the loop.
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();
                    Distance = 0;
                    mPosition = 0;

                    // Worked case: distances of 800, 300 and 500 metres set Distance to 800 at
                    // branch 0, then to 300 at branch 1; 500 is not closer, so mPosition stays 1
                    // and the spinner selection becomes 2.
                    for (int i=0;i<mArrayListBranches.size();i++){
                        // Location must read "latitude,longitude". The first two parts are parsed
                        // as doubles, so text without a comma, or with parts that are not numbers,
                        // throws here.
                        String mCoordinates[] = mArrayListBranches.get(i).getLocation().split(",");
                        Location locationA = new Location("point A");

                        locationA.setLatitude(Double.parseDouble(mCoordinates[0]));
                        locationA.setLongitude(Double.parseDouble(mCoordinates[1]));

                        Location locationB = new Location("point B");

                        locationB.setLatitude(latitude);
                        locationB.setLongitude(longitude);
                        // Android's distanceTo gives the distance in metres.
                        float mDistance = locationA.distanceTo(locationB);
                        // Each press starts again from a zero Distance, which seeds branch 0 as
                        // the starting candidate; only a strictly closer branch replaces it.
                        if(Distance == 0.0){
                            Distance=mDistance;
                            mPosition = 0;
                        }else if (mDistance < Distance){
                            Distance=mDistance;
                            mPosition = i;
                        }
                        // The spinner is moved after each branch and ends on the nearest. The +1
                        // turns the list index into the spinner's selection index, and the branch
                        // listener then sets mBranchId from it.
                        mSpinnerBranches.setSelection(mPosition + 1);
                        // Logs the current best index under the app tag on each pass.
                        Log.i(MainApp.Tag,""+mPosition);
                    }


                }else{
                    // can't get location
                    // GPS or Network is not enabled
                    // Ask user to enable GPS/network in settings
                    gps.showSettingsAlert();
                }

                break;
            // get date
            case R.id.bSelectData:
                //testDevice method
                if (isBrokenSamsungDevice()) {
                   // Both date branches open a picker at today's date and differ only in theme:
                   // isBrokenSamsungDevice chooses the stock Holo Light theme, and other devices
                   // use the app's DialogTheme.
                   Calendar c = Calendar.getInstance();
                   int mYear = c.get(Calendar.YEAR);
                   int mMonth = c.get(Calendar.MONTH);
                   // Calendar.DATE is the day of the month, which is what the picker expects.
                   int mDay = c.get(Calendar.DATE);
                   //date dialog
                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            mContext, android.R.style.Theme_Holo_Light, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months count from zero, so month index 2 becomes 3 before
                            // formatting.
                            monthOfYear++;
                            // mMyDate is day/month/year for display and mDate is month/day/year
                            // for the request, with no zero padding. For day 5 of month index 2,
                            // mMyDate starts "5/3/" and mDate starts "3/5/".
                            mMyDate =  dayOfMonth + "/" + monthOfYear + "/" + year;
                            mDate = monthOfYear + "/" + dayOfMonth + "/" + year;
                            mTextViewBookingDate.setText(mMyDate);
                        }
                    }, mYear, mMonth, mDay);

                    // Cancelling sets nothing, so mDate keeps its earlier value, empty on first
                    // use, and the book button still asks for a date.
                    datePickerDialog.setCancelable(true);
                    datePickerDialog.show();
                } else {
                    // Same picker and callback as above, with the app's dialog theme.
                    Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DATE);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            mContext, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            monthOfYear++;
                            mMyDate =  dayOfMonth + "/" + monthOfYear + "/" + year;
                            mDate = monthOfYear + "/" + dayOfMonth + "/" + year;
                            mTextViewBookingDate.setText(mMyDate);
                        }
                    }, mYear, mMonth, mDay);

                    datePickerDialog.setCancelable(true);
                    datePickerDialog.show();
                }
                break;
            // get time
            case R.id.bSelectTime:
                //testDevice method
                if (isBrokenSamsungDevice()) {
                    // Starts the picker at the current hour and minute; both time branches differ
                    // only in theme.
                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                    int mHOUR_OF_DAY = calendar.get(Calendar.HOUR_OF_DAY);
                    int mMINUTE = calendar.get(Calendar.MINUTE);
                        TimePickerDialog mTimePickerDialog = new TimePickerDialog(mContext, android.R.style.Theme_Holo_Light_Dialog,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                                        // Hours 12 to 23 are PM; the AM/PM text is fixed in
                                        // English by Locale.ENGLISH.
                                        boolean isPM = (hourOfDay >= 12);
                                        // Hours 0 and 12 both show as 12, the rest as hourOfDay %
                                        // 12: hour 0 minute 7 shows "12:07 AM" and hour 13 minute
                                        // 30 shows "01:30 PM".
                                        mMyTime = String.format(Locale.ENGLISH, "%02d:%02d %s",
                                                (hourOfDay == 12 || hourOfDay == 0) ? 12 : hourOfDay % 12,
                                                minute, isPM ? "PM" : "AM");
                                        // The sent time is 24-hour and unpadded, so hour 9 minute
                                        // 5 gives "9:5:00".
                                        mTime = hourOfDay+":"+minute+":00";
                                        mTextViewBookingTime.setText(mMyTime);
                                    }
                                }, mHOUR_OF_DAY, mMINUTE, false);
                        mTimePickerDialog.show();
                }
                else {
                    // Same picker and callback as above, with the app's dialog theme.
                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                    int mHOUR_OF_DAY = calendar.get(Calendar.HOUR_OF_DAY);
                    int mMINUTE = calendar.get(Calendar.MINUTE);
                    TimePickerDialog mTimePickerDialog = new TimePickerDialog(mContext,  R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                            boolean isPM = (hourOfDay >= 12);
                            mMyTime = String.format(Locale.ENGLISH, "%02d:%02d %s", (hourOfDay == 12 || hourOfDay == 0) ? 12 : hourOfDay % 12,
                                    minute, isPM ? "PM" : "AM");

                            // The same unpadded 24-hour form as in the other branch, so the
                            // request looks the same on every device.
                            mTime = hourOfDay+":"+minute+":00";
                            mTextViewBookingTime.setText(mMyTime);
                        }
                    },mHOUR_OF_DAY,mMINUTE,false);

                    mTimePickerDialog.show();

                }

                break;
            // make booking
            case R.id.bBook:
                // The checks run in a fixed order, service then date then time then branch, and
                // only the first missing choice is reported.
                if (mServiceId.equals("")){
                    Toast.makeText(mContext,getResources().getText(R.string.ChooseService), Toast.LENGTH_SHORT).show();
                }else if (mDate.equals("")){
                    Toast.makeText(mContext,getResources().getText(R.string.ChooseDate), Toast.LENGTH_SHORT).show();

                }else if (mTime.equals("")){
                    Toast.makeText(mContext,getResources().getText(R.string.ChooseTime), Toast.LENGTH_SHORT).show();

                }else if (mBranchId.equals("")){
                    Toast.makeText(mContext,getResources().getText(R.string.ChooseBranch), Toast.LENGTH_SHORT).show();

                }else{

                    // A new dialog is built on each valid press and stored in mDialog, which the
                    // success handler in CreateVisit dismisses.
                    mDialog = new Dialog(mContext);
                    mDialog.setTitle(getResources().getText(R.string.ConfirmBook));
                    mDialog.setCancelable(true);
                    mDialog.setContentView(R.layout.dialog_booking);

                    TextView mTextViewConfirmService = (TextView) mDialog.findViewById(R.id.tvConfirmService);
                    TextView mTextViewConfirmDate = (TextView) mDialog.findViewById(R.id.tvConfirmDate);
                    TextView mTextViewConfirmTime = (TextView) mDialog.findViewById(R.id.tvConfirmTime);
                    TextView mTextViewConfirmLocation = (TextView) mDialog.findViewById(R.id.tvConfirmLocation);
                    TextView mTextViewConfirmOffer = (TextView) mDialog.findViewById(R.id.tvConfirmOffer);
                    TextView mTextViewConfirmOfferTip = (TextView) mDialog.findViewById(R.id.tvConfirmTip);
                    TextView mTextViewConfirmOfferCost = (TextView) mDialog.findViewById(R.id.tvConfirmCost);
                    TextView mTextViewConfirmOfferCostBefore = (TextView) mDialog.findViewById(R.id.tvConfirmCostBefore);

                    LinearLayout mLinearLayout= (LinearLayout) mDialog.findViewById(R.id.llConfirmOffer);
                    LinearLayout mLinearLayoutTip= (LinearLayout) mDialog.findViewById(R.id.llConfirmTip);
                    LinearLayout mLinearLayoutCost= (LinearLayout) mDialog.findViewById(R.id.llConfirmCost);
                    LinearLayout mLinearLayoutCostBefore= (LinearLayout) mDialog.findViewById(R.id.llConfirmCostBefore);

                    Button mButtonBookingConfirm = (Button) mDialog.findViewById(R.id.bBookingConfirm);
                    // check if their no offer id hide linear layouts
                    if (offer_id.equals("")){
                        // Without an offer, the cost, offer, tip and earlier-cost rows are all
                        // hidden, so only the service, date, time and branch show.
                        mLinearLayoutCost.setVisibility(View.GONE);
                        mLinearLayout.setVisibility(View.GONE);
                        mLinearLayoutTip.setVisibility(View.GONE);
                        mLinearLayoutCostBefore.setVisibility(View.GONE);
                    }else{

                        // In offer mode the dialog shows offer_cost from the last GetOfferCost
                        // reply beside the service's own cost mServiceCost.
                        mTextViewConfirmOfferCost.setText(offer_cost);
                        mTextViewConfirmOffer.setText(offer_name);
                        // A tip of the text "null" leaves the tip view's text as the layout
                        // defines it.
                        if (!mServiceTip.equals("null")){
                            mTextViewConfirmOfferTip.setText(mServiceTip);
                        }
                        mTextViewConfirmOfferCostBefore.setText(mServiceCost);

                    }
                    // The confirm dialog shows the display forms, mMyDate and mMyTime, while the
                    // request uses mDate and mTime.
                    mTextViewConfirmDate.setText(mMyDate);
                    mTextViewConfirmTime.setText(mMyTime);
                    mTextViewConfirmLocation.setText(mBranchName);
                    mTextViewConfirmService.setText(mServiceName);

                    mButtonBookingConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Use_Points is "true" in the points mode only. Is_Offer is "true" together with the
                            // offer id, otherwise "false" with an empty id. The date sent is
                            // "month/day/year H:M:00", for example "3/5/Y 9:5:00".
                            if (!offer_id.equals("")){
                                // In offer mode Use_Points is "false" and Is_Offer is "true", so
                                // an offer booking never asks to use points.
                                CreateVisit(User_Id,mServiceId,"false",mDate+" "+mTime,mBranchId,"true",offer_id);
                            }
                            else
                                CreateVisit(User_Id,mServiceId,service_points.equals("")?"false":"true",mDate+" "+mTime,mBranchId,"false","");

                        }
                    });

                    // The dialog can be cancelled; nothing is sent until its confirm button is
                    // pressed.
                    mDialog.show();
                }

                break;

        }
    }

    // create visits -> reservation
    private void CreateVisit(final String user_id,final String mServiceId,final String mUsePoints, final String mDate, final String mBranchId,final String mIsOffer,final String mOfferId){
        // The progress bar is hidden again once the server answers, or on an error.
        mProgressBar.setVisibility(View.VISIBLE);
        // Posts one reservation with the seven values passed in plus the stored language. The
        // parameters mServiceId, mDate and mBranchId hide the fields of the same names, so the
        // request carries the values given to this call.
        StringRequest mStringRequestCreateVisit = new StringRequest(Request.Method.POST, MainApp.CreateReservationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            // On success the progress bar and the dialog are hidden before this
                            // screen closes.
                            if (mJsonObject.getBoolean("IsSuccess")){
                                mProgressBar.setVisibility(View.GONE);
                                Toast.makeText(mContext,"Visit Created", Toast.LENGTH_SHORT).show();
                                mDialog.dismiss();
                                // Screens opened with the ServiceTypeName extra restart at Home in
                                // a cleared task; all others go to Booking, and
                                // FLAG_ACTIVITY_CLEAR_TOP reuses a Booking screen that is already
                                // in the back stack, closing the screens above it.
                                if (getIntent().hasExtra("ServiceTypeName")){
                                    Intent mIntentHome = new Intent(mContext,Home.class);
                                    mIntentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mIntentHome);
                                    // finish removes this screen, so Back does not return to the
                                    // completed form.
                                    finish();
                                }else{
                                    Intent mIntentBooking = new Intent(mContext,Booking.class);
                                    mIntentBooking.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mIntentBooking);
                                    finish();
                                }

                            }
                            else{
                                // On a refusal the dialog stays open, so the user can confirm
                                // again after reading the server's message.
                                mProgressBar.setVisibility(View.GONE);
                                Toast.makeText(mContext,mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON hides the bar without showing any
                            // message.
                            mProgressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed post is not sent again by itself, as the server may have stored the
                // reservation already: the user is told and can book again.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, R.string.NoConnection, Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Reserv_Date carries the date and time that onClick joins with a space, and
                // Offer_ID is empty outside offer mode.
                Map<String,String> params = new HashMap<>();
                params.put("User_ID",user_id);
                params.put("Service_ID",mServiceId);
                params.put("Use_Points",mUsePoints);
                params.put("Reserv_Date",mDate);
                params.put("Branch_ID",mBranchId);
                params.put("Is_Offer",mIsOffer);
                params.put("Offer_ID",mOfferId);
                params.put("Lang",mLoadedLang);
                return params;
            }
        };

        // Volley does not post it a second time after a time-out either.
        mStringRequestCreateVisit.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the same shared queue as the lookups.
        mVolleySingletonRequestQueue.add(mStringRequestCreateVisit);
    }
    // test device method body
    private static boolean isBrokenSamsungDevice() {
        // True only for the manufacturer named in this test on API levels 21 and 22, the LOLLIPOP
        // and LOLLIPOP_MR1 codes; on those devices the date and time pickers use the Holo Light
        // themes.
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }
    // test device method body
    private static boolean isBetweenAndroidVersions(int min, int max) {
        // Both bounds are inclusive, so a device at either level 21 or level 22 passes.
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

}
