/*
 * onCreate sets up the toolbar and calls onVariables, which reads the stored language and sign-in
 * flag, prepares the list view and starts LoadServiceData. That method posts the language. On
 * success the reply's nested arrays become one ServiceModel per type, each holding its own
 * MineServiceModel list, and the whole list goes to a new ServiceAdapter together with the sign-in
 * flag. Failed requests are rerun through the screen's single RetryLimit, while a reply that is
 * not a success or cannot be parsed ends the wait without a rerun.
 */
package my.obnenia.nour.visage2.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.obnenia.nour.visage2.Adapter.ServiceAdapter;
import my.obnenia.nour.visage2.Decoration.VerticalSpaceItemDecoration;
import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.MineServiceModel;
import my.obnenia.nour.visage2.Model.ServiceModel;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the service types with their services. Home finishes itself on the way in, so leaving
 * this screen opens Home again.
 */
public class Services extends BaseAppCompatActivity {

    private Context mContext;
    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * Shared by every rerun of LoadServiceData on this screen, so the limit counts all of them
     * together.
     */
    private final RetryLimit mRetry = new RetryLimit();
    private SharedPreferences mSharedPreferences;
    private String filename = "VisageApp";
    private String mLoadedLang;
    /**
     * Read once when the screen opens and only passed to ServiceAdapter; signing in or out
     * elsewhere does not change it here.
     */
    private boolean mLogedin;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerViewServices;
    /**
     * Created once in onVariables; each successful reply appends to it, and the adapter is given
     * this same list.
     */
    private ArrayList<ServiceModel> models;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle(R.string.Services);
        onVariables();
    }

    private void onVariables() {
        mContext = this;
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        // "EN" when no language is stored; it is sent as the request's only parameter.
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        mLogedin = mSharedPreferences.getBoolean("Login", false);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mRecyclerViewServices = (RecyclerView) findViewById(R.id.rvServices);
        mRecyclerViewServices.setLayoutManager(new LinearLayoutManager(mContext));
        // 30 pixels below each row.
        mRecyclerViewServices.addItemDecoration(new VerticalSpaceItemDecoration(30));
        // Must exist before LoadServiceData runs, because its listener adds to it.
        models = new ArrayList<>();
        LoadServiceData();
    }

    private void LoadServiceData() {
        // Stays visible until a reply is handled or RetryLimit gives up.
        mProgressBar.setVisibility(View.VISIBLE);
        StringRequest mStringRequestServices = new StringRequest(Request.Method.POST, MainApp.GetServicesTypeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess")) {
                                // Hidden in each branch and in the catch, so every handled reply
                                // ends the wait.
                                mProgressBar.setVisibility(View.GONE);
                                JSONArray all_service_types = mJsonObject.getJSONArray("All_Service_Types");
                                for (int i = 0; i < all_service_types.length(); i++) {
                                    JSONObject jsonObject = all_service_types.getJSONObject(i);
                                    String service_type_id = jsonObject.getString("Service_Type_ID");
                                    String service_type_name = jsonObject.getString("Service_Type_Name");
                                    String description = jsonObject.getString("Description");
                                    String image_url = jsonObject.getString("Image_URL");
                                    // A missing key here or in the inner loop throws and stops the
                                    // whole parse in the catch. Types already added stay in
                                    // models, but no adapter is set, so nothing is shown.
                                    JSONArray all_services = jsonObject.getJSONArray("All_Services");
                                    // A fresh list per type keeps each type's services apart: a
                                    // reply of two types with three and two services gives two
                                    // ServiceModels holding lists of three and two.
                                    ArrayList<MineServiceModel> mineServiceModels = new ArrayList<>();
                                    for (int j = 0; j < all_services.length(); j++) {
                                        JSONObject jsonObjectService = all_services.getJSONObject(j);
                                        String service_id = jsonObjectService.getString("Service_ID");
                                        String service_name = jsonObjectService.getString("Service_Name");
                                        String service_description = jsonObjectService.getString("Description");
                                        mineServiceModels.add(new MineServiceModel(service_id, service_name, service_description));
                                    }
                                    // Types keep the server's order.
                                    models.add(new ServiceModel(service_type_id, service_type_name, description, image_url, mineServiceModels));
                                }
                                // The adapter is built only after every type is parsed.
                                ServiceAdapter mServiceAdapter = new ServiceAdapter(mContext, models, mLogedin);
                                mRecyclerViewServices.setAdapter(mServiceAdapter);
                            } else {
                                mProgressBar.setVisibility(View.GONE);
                                // The server's own message is shown; this case is not rerun.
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
                        // The same language is sent again.
                        LoadServiceData();
                    }
                })) mProgressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestServices);
    }

    @Override
    public void onBackPressed() {
        // The up arrow reaches this method too, through BaseAppCompatActivity's
        // onOptionsItemSelected.
        Intent mIntentHome = new Intent(mContext, Home.class);
        finish();
        startActivity(mIntentHome);
    }
}
