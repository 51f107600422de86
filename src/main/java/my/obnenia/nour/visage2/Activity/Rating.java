/*
 * Collects a star rating and a comment for one reservation and posts them to the
 * reservation-status endpoint. The reservation id comes from the "Id" extra, which must be present
 * because getExtras() is used directly. Pressing submit with zero stars only shows a toast.
 * Otherwise a cancelable progress dialog opens and ChangeReservationStatus sends the request,
 * handing failed sends to RetryLimit. A successful reply closes this screen and opens Booking.
 */
package my.obnenia.nour.visage2.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating extends BaseAppCompatActivity {

    private RequestQueue mVolleySingletonRequestQueue;
    private final RetryLimit mRetry = new RetryLimit();
    /**
     * The activity itself rather than the application context, because the ProgressDialog needs an
     * activity window to show.
     */
    private Rating mContext;
    private Button mButtonSubmit;
    /**
     * Created on each valid submit and dismissed by whichever callback ends the request.
     */
    private ProgressDialog progressDialog;
    private RatingBar mRatingBarVenue;
    private EditText mEditTextComments;
    private String mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle("");
        Variables();
    }

    private void Variables() {
        mContext = this;
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();

        mId = getIntent().getExtras().getString("Id");
        mRatingBarVenue = (RatingBar) findViewById(R.id.rbVenue);
        mButtonSubmit = (Button) findViewById(R.id.bRatingSubmit);
        mEditTextComments = (EditText) findViewById(R.id.etComments);

        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero stars means nothing was chosen, so no request is sent.
                if (mRatingBarVenue.getRating() == 0){
                    Toast.makeText(mContext, "Please Rate Before Submiting", Toast.LENGTH_SHORT).show();
                } else {
                    // show your progress
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setMessage("Submitting...");
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    // Half stars are cut off by the int cast, so 3.5 stars is sent as "3".
                    int OverAll = (int) mRatingBarVenue.getRating();
                    String comments = mEditTextComments.getText().toString();
                    // The status is the fixed string "5"; the other arguments are the reservation
                    // id, the rating and the comment text, which may be empty.
                    ChangeReservationStatus("5", mId, OverAll+"", comments);
                }
            }
        });
    }

    private void ChangeReservationStatus(final String status, final String id, final String Overall_Rating, final String Comments) {

        // Each call builds a new POST, and the final parameters are captured so that both the
        // retry and getParams see the same values.
        StringRequest mStringRequestChangeStatus = new StringRequest(Request.Method.POST, MainApp.ChangeReservationStatusUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            if (mJsonObject.getBoolean("IsSuccess")) {
                                // The dialog is dismissed once the server answers.
                                progressDialog.dismiss();
                                // Finishing before opening Booking means back from Booking skips
                                // the rating form.
                                Intent mIntent = new Intent(mContext, Booking.class);
                                finish();
                                startActivity(mIntent);
                            } else {
                                // show the server's error message
                                progressDialog.dismiss();
                                Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // An unparsable reply closes the dialog without any message to the
                            // user.
                            progressDialog.dismiss();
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
                        // Re-sends the same four values; the dialog stays open until a reply
                        // arrives or RetryLimit gives up.
                        ChangeReservationStatus(status, id, Overall_Rating, Comments);
                    }
                })) progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Volley calls this to build the form body, with keys Reservation_ID, Status,
                // Overall_Rating and Comment.
                Map<String, String> params = new HashMap<>();

                params.put("Reservation_ID", id);
                params.put("Status", status);
                params.put("Overall_Rating", Overall_Rating);
                params.put("Comment", Comments);

                return params;

            }

        };
        mVolleySingletonRequestQueue.add(mStringRequestChangeStatus);
    }
}
