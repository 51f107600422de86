/*
 * Shows the stored user's reservations as a list. On creation it reads the language and user id
 * from the VisageApp preferences, sets up the list view and posts both values to the reservations
 * endpoint through the shared Volley queue. The response listener turns each JSON reservation into
 * a BookingModel, sorts the list and installs a BookingAdapter. Otherwise it shows the empty-state
 * label or the server's error message. Network failures go to RetryLimit, which re-runs the same
 * request. The floating button opens BookingScreen and the chat label opens Chat.
 */
package my.obnenia.nour.visage2.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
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

import my.obnenia.nour.visage2.Adapter.BookingAdapter;
import my.obnenia.nour.visage2.Decoration.Sorter;
import my.obnenia.nour.visage2.Decoration.VerticalSpaceItemDecoration;
import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.BookingModel;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Booking extends BaseAppCompatActivity implements View.OnClickListener
{
    /**
     * Visible while the reservations request is in flight; the success, server-error and
     * parse-error paths hide it, and the error path hides it once no retry is scheduled.
     */
    private ProgressBar mProgressBar;
    private String User_Id;
    private SharedPreferences  mSharedPreferences;
    private String filename = "VisageApp";
    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * One RetryLimit per activity instance, so every resend of LoadBookingListData counts against
     * the same limit.
     */
    private final RetryLimit mRetry = new RetryLimit();
    private RecyclerView mRecyclerViewBookingList;
    private TextView mTextViewNoBooking,mTextViewChat;
    private String mLoadedLang,mHotline,mPhone_no;
    /**
     * Created in Variables before the first request is queued, filled by the response listener,
     * then sorted and handed to the adapter.
     */
    private ArrayList<BookingModel> models;
    private ArrayList<String> mPhones;

    private  Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle("");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // mContext is set in Variables at the end of onCreate, so it is assigned before
                // any click can reach this listener.
                Intent mIntentBookingScreen=new Intent(mContext, BookingScreen.class);
                startActivity(mIntentBookingScreen);
            }
        });

        // Must run after setContentView, because it looks up views with findViewById and then
        // starts the network load.
        Variables();
    }

    private void Variables()
    {
        mContext=this;
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        // Falls back to "EN" when no language is stored; the value is sent as the Lang parameter
        // with each request.
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        mProgressBar=(ProgressBar)findViewById(R.id.progressBar);
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        // Sent as the User_ID form parameter, which tells the server whose reservations to return.
        User_Id = mSharedPreferences.getString("User_Id", "");
        mTextViewNoBooking=(TextView)findViewById(R.id.tvNoBooking);
        mTextViewChat=(TextView) findViewById(R.id.ivChat);
        mTextViewChat.setOnClickListener(this);
        mRecyclerViewBookingList=(RecyclerView)findViewById(R.id.rvBookingList);
        mRecyclerViewBookingList.setLayoutManager(new LinearLayoutManager(mContext));
        // Adds the fixed spacing of 50 through VerticalSpaceItemDecoration, applied once here
        // rather than per load.
        mRecyclerViewBookingList.addItemDecoration(new VerticalSpaceItemDecoration(50));
        models=new ArrayList<>();

        // Queued last, so every view the callbacks touch is already bound when a response arrives.
        LoadBookingListData();
    }

    private void LoadBookingListData()
    {
        // Volley delivers both listeners on the main thread, which is why they update views
        // directly.
        StringRequest mStringRequestBooking = new StringRequest(Request.Method.POST, MainApp.GetUserReservationsUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject mJsonObject=new JSONObject(response);
                    // getBoolean throws JSONException when IsSuccess is absent, which sends
                    // control to the catch block below.
                    if (mJsonObject.getBoolean("IsSuccess"))
                    {

                        // The progress bar is hidden on any answer.
                        mProgressBar.setVisibility(View.GONE);
                        JSONArray all_user_reservations = mJsonObject.getJSONArray("All_User_Reservations");
                        // With no reservations the label is shown, no adapter is set and the list
                        // stays empty.
                        if (all_user_reservations.length()==0)
                        {
                            mTextViewNoBooking.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            for (int i = 0; i <all_user_reservations.length(); i++)
                            {

                                Log.i(MainApp.Tag,""+all_user_reservations.length());
                                JSONObject jsonObject = all_user_reservations.getJSONObject(i);
                                // Each field uses getString, which throws on a missing key. The
                                // loop then stops, the models added so far stay in the list, and
                                // no adapter is set.
                                String reservation_id = jsonObject.getString("Reservation_ID");
                                String service_name = jsonObject.getString("Service_Name");
                                String Service_Image_URL = jsonObject.getString("Service_Image_URL");
                                String reserv_date = jsonObject.getString("Reserv_Date");
                                String reserv_cost = jsonObject.getString("Reserv_Cost");
                                String branch_id = jsonObject.getString("Branch_ID");
                                String branch_name = jsonObject.getString("Branch_Name");
                                String is_offer = jsonObject.getString("Is_Offer");
                                String offer_id = jsonObject.getString("Offer_ID");
                                String Offer_Name = jsonObject.getString("Offer_Name");
                                String Overall_Rating = jsonObject.getString("Overall_Rating");
                                String Reserv_Status = jsonObject.getString("Reserv_Status");
                                String Comment = jsonObject.getString("Comment");
                                // Arguments follow the constructor's order, which places Comment
                                // before Reserv_Status, not the order in which the keys are read.
                                BookingModel bookingModel=new BookingModel(reservation_id,service_name,Service_Image_URL,reserv_date,reserv_cost,branch_id,branch_name,is_offer,offer_id,Offer_Name,Overall_Rating,Comment,Reserv_Status);
                                models.add(bookingModel);

                            }

                            // Sorts the list in place before the adapter is built, so the adapter
                            // sees whatever order Sorter leaves.
                            new Sorter().sortBookingsByDate(models);
                            // The adapter also gets the request queue and the RecyclerView. A new
                            // adapter is created for each successful load.
                            BookingAdapter mBookingAdapter = new BookingAdapter(mContext,models,mVolleySingletonRequestQueue,mRecyclerViewBookingList);
                            mRecyclerViewBookingList.setAdapter(mBookingAdapter);
                        }

                    }
                    else
                    {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    // A malformed body only hides the spinner and prints the trace; the user sees
                    // no message.
                    mProgressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Sent again after a growing delay, three times at most; then RetryLimit says
                // that the server could not be reached and the wait ends.
                if (!mRetry.again(new Runnable() {
                    @Override
                    public void run() {
                        LoadBookingListData();
                    }
                })) mProgressBar.setVisibility(View.GONE);
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Volley form-encodes this map into the POST body.
                Map<String, String> params = new HashMap<>();
                params.put("User_ID", User_Id);
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestBooking);
    }

    @Override
    public void onClick(View view)
    {
        // Only the chat label is registered with this listener; the floating button has its own
        // anonymous listener.
        switch (view.getId())
        {
            case R.id.ivChat:
                Intent mIntentChat=new Intent(mContext,Chat.class);
                mIntentChat.putExtra("Book","");
                startActivity(mIntentChat);
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Defers entirely to the base class.
        return super.onOptionsItemSelected(item);
    }
}
