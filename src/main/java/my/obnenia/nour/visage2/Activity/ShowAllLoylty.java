/*
 * onCreate sets up the toolbar and calls Variables, which reads the stored language and points,
 * prepares the list view and starts LoadLoyaltyData. That method posts the language. On success
 * each entry of Loyalty_Services becomes a LoyaltyModel, and the full list goes to a new
 * PointsAdapter together with the stored points. Failed requests are rerun through the screen's
 * single RetryLimit; a reply that is not a success or cannot be parsed ends the wait with no
 * rerun.
 */
package my.obnenia.nour.visage2.Activity;

import android.content.Context;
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

/**
 * Lists every loyalty service, also those the stored points don't cover; PointsAdapter refuses
 * those when requested.
 */
public class ShowAllLoylty extends BaseAppCompatActivity {

    private Context mContext;
    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * Shared by every rerun of LoadLoyaltyData on this screen, so all of them count towards one
     * limit.
     */
    private final RetryLimit mRetry = new RetryLimit();
    private SharedPreferences mSharedPreferences;
    private String filename = "VisageApp";
    private String mLoadedLang;
    /**
     * The user's points as stored text, "0" when none are stored. It is read once when the screen
     * opens, so a change made elsewhere shows only after reopening.
     */
    private String points;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerViewPoints;
    /**
     * Created once in Variables; each successful reply appends to it.
     */
    private ArrayList<LoyaltyModel> models;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_all_loylty);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle(R.string.AllLoyalty);
        Variables();
    }

    private void Variables() {
        mContext = this;
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        points = mSharedPreferences.getString("points", "0");
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mRecyclerViewPoints = (RecyclerView) findViewById(R.id.rvLoyalty);
        mRecyclerViewPoints.setLayoutManager(new LinearLayoutManager(mContext));
        // 20 pixels below each row.
        mRecyclerViewPoints.addItemDecoration(new VerticalSpaceItemDecoration(20));
        models = new ArrayList<>();
        LoadLoyaltyData();
    }

    private void LoadLoyaltyData() {
        // Stays visible until a reply is handled or RetryLimit gives up.
        mProgressBar.setVisibility(View.VISIBLE);
        StringRequest mStringRequestPoints = new StringRequest(Request.Method.POST, MainApp.GetLoyaltyUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess")) {
                                mProgressBar.setVisibility(View.GONE);
                                // A missing array or key throws and ends in the catch. Entries
                                // added so far stay in models, but no adapter is set, so the list
                                // stays empty.
                                JSONArray loyalty_services = mJsonObject.getJSONArray("Loyalty_Services");
                                for (int i = 0; i < loyalty_services.length(); i++) {
                                    JSONObject jsonObject = loyalty_services.getJSONObject(i);
                                    String service_id = jsonObject.getString("Service_ID");
                                    String service_name = jsonObject.getString("Service_Name");
                                    String Description = jsonObject.getString("Description");
                                    // Read as text even when the server sends a number, since
                                    // getString converts it.
                                    String Service_Points = jsonObject.getString("Service_Points");
                                    models.add(new LoyaltyModel(service_id, service_name, Description, Service_Points));
                                }
                                // The adapter is built only after every entry is parsed, with the
                                // points read at opening.
                                PointsAdapter mPointsAdapter = new PointsAdapter(mContext, models, points);
                                mRecyclerViewPoints.setAdapter(mPointsAdapter);
                            } else {
                                mProgressBar.setVisibility(View.GONE);
                                // The server's message is shown; this case is not rerun.
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Also hides the bar, so a malformed reply ends the wait.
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
                        LoadLoyaltyData();
                    }
                })) mProgressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The language is the only parameter; no user or points value is sent.
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestPoints);
    }
}
