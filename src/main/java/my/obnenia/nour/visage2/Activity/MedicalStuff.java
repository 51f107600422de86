/*
 * Lists the clinic's doctors, sorted by their order field, and lets the user narrow the list to
 * chosen specialities in a dialog. onVariables sets up the views and queue, then sends the doctor
 * and speciality requests together; their answers fill models and mStringsSpec, and network errors
 * re-send each request through one shared RetryLimit. The filter dialog shows mStringsSpec through
 * FilterOffersAdapter, which is given this activity; GetFilter, the FilterDoctors method, adds or
 * removes the doctors of one speciality in FilterModels, and the dialog's button shows that list.
 * The back icon and the Back key both finish and open Home.
 */
package my.obnenia.nour.visage2.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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

import my.obnenia.nour.visage2.Adapter.DoctorAdapter;
import my.obnenia.nour.visage2.Adapter.FilterOffersAdapter;
import my.obnenia.nour.visage2.Decoration.Sorter;
import my.obnenia.nour.visage2.Decoration.VerticalSpaceItemDecoration;
import my.obnenia.nour.visage2.Interface.FilterDoctors;
import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.DoctorModel;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalStuff extends BaseAppCompatActivity implements View.OnClickListener,FilterDoctors {
    /**
     * Set to this in onVariables; used inside the request listeners, where this refers to the
     * listener.
     */
    private Context mContext;
    private ImageView mImageViewBack;
    private SharedPreferences mSharedPreferences;
    private String filename = "VisageApp";
    private String mLoadedLang;
    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * One counter shared by the doctor and speciality requests.
     */
    private final RetryLimit mRetry = new RetryLimit();
    private RecyclerView mRecyclerViewDoctors;
    /**
     * Every doctor from the server, sorted once loaded; GetFilter copies entries from it into
     * FilterModels.
     */
    private ArrayList<DoctorModel>models;
    /**
     * Speciality names in server order; a filter position is an index into this list, and each
     * name is matched against the doctors' speciality text.
     */
    private ArrayList<String>mStringsSpec;
    private Button mButtonFilterDoctors;
    private Dialog mDialog;

    private ListView mListViewFilter;

    /**
     * Doctors of the chosen specialities; a new list replaces it each time the dialog opens.
     */
    private ArrayList<DoctorModel>FilterModels;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_stuff);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        onVariables();
    }

    private void onVariables() {
        mContext = this;
        mImageViewBack=(ImageView)findViewById(R.id.ivBack);
        mImageViewBack.setOnClickListener(this);
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        mRecyclerViewDoctors=(RecyclerView)findViewById(R.id.rvMedicalStuff);
        mRecyclerViewDoctors.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerViewDoctors.addItemDecoration(new VerticalSpaceItemDecoration(20));
        models=new ArrayList<>();
        mButtonFilterDoctors=(Button)findViewById(R.id.bFilterDoctors);
        mButtonFilterDoctors.setOnClickListener(this);
        FilterModels=new ArrayList<>();
        mStringsSpec=new ArrayList<>();
         // Both requests are queued at once, so either response may arrive first.
         LoadDoctorData();
        LoadSpec();
    }

    private void LoadSpec() {
        StringRequest mStringRequestSpec = new StringRequest(Request.Method.POST, MainApp.GetSpecUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject=new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess"))
                            {
                                JSONArray All_Specialities = mJsonObject.getJSONArray("All_Specialities");
                                for (int i = 0; i < All_Specialities.length(); i++)
                                {
                                    JSONObject jsonObject = All_Specialities.getJSONObject(i);
                                    String speciality_name = jsonObject.getString("Speciality_Name");
                                    mStringsSpec.add(speciality_name);
                                }

                                // Rebinds the doctor list to models as it stands when the names
                                // arrive, which may be before or after LoadDoctorData has filled
                                // it.
                                DoctorAdapter mDoctorAdapter = new DoctorAdapter(mContext,models);
                                mRecyclerViewDoctors.setAdapter(mDoctorAdapter);

                            }
                            else
                            {
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e)
                        {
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
                        LoadSpec();
                    }
                });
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
        mVolleySingletonRequestQueue.add(mStringRequestSpec);
    }

    private void LoadDoctorData() {
        StringRequest mStringRequestDoctorData = new StringRequest(Request.Method.POST, MainApp.GetDoctorUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject=new JSONObject(response);
                            // Every doctor is appended to models, which both the full list and the
                            // filter read.
                            if (mJsonObject.getBoolean("IsSuccess"))
                            {
                                JSONArray All_Doctors = mJsonObject.getJSONArray("All_Doctors");
                                for (int i = 0; i < All_Doctors.length(); i++)
                                {
                                    JSONObject mJsonObject2 = All_Doctors.getJSONObject(i);
                                    String doctor_id = mJsonObject2.getString("Doctor_ID");
                                    String speciality_id = mJsonObject2.getString("Speciality_ID");
                                    String doctor_name = mJsonObject2.getString("Doctor_Name");
                                    String image_url = mJsonObject2.getString("Image_Url");
                                    String doc_description = mJsonObject2.getString("Doc_Description");
                                    String speciality = mJsonObject2.getString("Speciality");
                                    String Order = mJsonObject2.getString("Order");
                                    DoctorModel doctorModel = new DoctorModel(doctor_id, speciality_id, doctor_name, speciality, doc_description, image_url, Order);
                                    models.add(doctorModel);
                                }
                                // Sorted in place, before the adapter below is built.
                                new Sorter().sortDoctorsByOrder(models);
                                DoctorAdapter mDoctorAdapter = new DoctorAdapter(mContext, models);
                                mRecyclerViewDoctors.setAdapter(mDoctorAdapter);
                            }
                            else
                            {
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Sent again after a growing delay, three times at most; then RetryLimit says
                // that the server could not be reached.
                mRetry.again(new Runnable() {
                    @Override
                    public void run() {
                        LoadDoctorData();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Language is the only POST field, as in LoadSpec.
                Map<String, String> params = new HashMap<>();
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestDoctorData);
    }

    @Override
    public void onClick(View view) {
        Intent mIntentHome;
        switch (view.getId())
        {
            // Closes this screen and opens Home, the same as onBackPressed.
            case R.id.ivBack:
                mIntentHome = new Intent(this,Home.class );
                finish();
                startActivity(mIntentHome);
                break;
            case R.id.bFilterDoctors:
                // A new empty list replaces the field, so each dialog starts with no selection.
                // The list that a DoctorAdapter from an earlier filter holds is left as it is.
                if (FilterModels != null) {
                    FilterModels = new ArrayList<DoctorModel>();
                 }
                mDialog = new Dialog(this);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Cancelling with Back or a touch outside skips the dialog button, so the list
                // keeps its current adapter while FilterModels keeps whatever was selected.
                mDialog.setCancelable(true);
                mDialog.setContentView(R.layout.dialog_filter);
                mListViewFilter=(ListView)mDialog.findViewById(R.id.lvFilter);
                // The activity is passed to the adapter; the names shown come from mStringsSpec,
                // which is empty until LoadSpec succeeds.
                FilterOffersAdapter mFilterAdapter = new FilterOffersAdapter(this, R.layout.item_filter, mStringsSpec);

                mListViewFilter.setAdapter(mFilterAdapter);

                Button mButtonFilterDialog=(Button)mDialog.findViewById(R.id.bFilterDialog);
                mButtonFilterDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shows FilterModels as built by GetFilter calls while the dialog was
                        // open; with no speciality chosen it is empty and the list shows no
                        // doctors. Within one speciality the doctors keep the sorted order of
                        // models, and the groups follow the order in which specialities were
                        // added.
                        DoctorAdapter mDoctorAdapter = new DoctorAdapter(mContext, FilterModels);
                        mRecyclerViewDoctors.setAdapter(mDoctorAdapter);
                        mDialog.dismiss();
                    }
                });

                mDialog.show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent mIntentHome = new Intent(this,Home.class );
        finish();
        startActivity(mIntentHome);
    }


    /**
     * With Add true, appends every doctor in models whose speciality equals the name at position
     * in mStringsSpec, e.g. position 1 of ["Skin","Dental"] appends all Dental doctors; with Add
     * false, removes every such doctor from FilterModels. Matching is exact string equality on the
     * name, and the same live FilterModels list is returned.
     */
    @Override
    public ArrayList<DoctorModel> GetFilter(int position, boolean Add)
    {
        if (Add)
        {
            for (int i=0;i<models.size();i++)
            {
                if (models.get(i).getSpeciality().equals(mStringsSpec.get(position))) {
                    FilterModels.add(models.get(i));
                }
            }
        }
        else {
            // Example: removing Dental from [A Dental, B Dental, C Skin] removes A at index 0, B
            // moves into index 0 and is checked again and removed, then C stays.
            for (int i=0;i<FilterModels.size();i++)
            {
                if (FilterModels.get(i).getSpeciality().equals(mStringsSpec.get(position))) {
                    FilterModels.remove(i);
                    // stay on the same index, the next item has shifted into it
                    i--;
                }
            }
        }
        return FilterModels;
    }
}
