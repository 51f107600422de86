/*
 * Shows the user's bookings as a list and lets each row cancel, rate or report its reservation,
 * sending status changes to the server. onBindViewHolder fills a row from the BookingModel at that
 * position: it reformats the reservation timestamp, picks an image, and sets the status text and
 * button from the status code. A click on the button reads the status again and chooses what to
 * do. For status "1" it confirms, then calls ChangeReservationStatus and removes the row. For
 * status "3" it opens the Rating screen. ChangeReservationStatus posts form fields through the
 * shared Volley queue and hands network errors to RetryLimit.
 */
package my.obnenia.nour.visage2.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import my.obnenia.nour.visage2.Activity.Rating;
import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.BookingModel;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.BookingHolder> {

    //--------------------------Variables--------------------
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final ArrayList<BookingModel> mArray;
    private final RequestQueue mQueue;
    private final RetryLimit mRetry = new RetryLimit();
    private final RecyclerView mRecycler;
    /**
     * All four formatters are built once per adapter and reused on every bind. Locale.US keeps the
     * digits and the AM/PM marker in English whatever the device locale is.
     */
    private final SimpleDateFormat inputFormat;
    private final SimpleDateFormat outputFormat;
    private final SimpleDateFormat inputFormatDate;
    private final SimpleDateFormat outputFormatDate;

    //---------------------Constructor--------------------------------
    public BookingAdapter(Context context, ArrayList<BookingModel> bookingModels, RequestQueue mVolleySingletonRequestQueue, RecyclerView mRecyclerViewBookingList) {
        mContext = context;
        // The caller's list is stored, not copied, so removing a cancelled booking here also
        // changes the list the caller holds.
        mArray = bookingModels;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mQueue=mVolleySingletonRequestQueue;
        mRecycler=mRecyclerViewBookingList;
        inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // Turns the 24-hour time part into 12-hour text with a marker; for example, "14:30:00"
        // becomes "02:30 PM".
        outputFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        inputFormatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        outputFormatDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    }

    //------------------------Holder-------------------------------------
    @Override
    public BookingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_booking, parent, false);
        return new BookingHolder(view);
    }
    //-------------------------------------------------------------------
    @Override
    public void onBindViewHolder(BookingHolder holder, final int position) {
        //-----------------Animation-------------------------
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(holder.itemView);
        //-----------------Set Image-------------------------
        if (mArray.get(position).getService_Image_URL().equals("null")) {
            Picasso.with(mContext).load(R.drawable.test_image_3).fit().into(holder.mImageViewBookingImage);
        } else {
            Picasso.with(mContext).load(mArray.get(position).getService_Image_URL()).fit().into(holder.mImageViewBookingImage);
        }
        // The reservation date is expected as "yyyy-MM-dd" then "T" then "HH:mm:ss". Splitting on
        // "T" puts the date in [0] and the time in [1], and each part is reformatted with its own
        // formatter pair.
        String[] Date = mArray.get(position).getReserv_Date().split("T");

        try {
            // A value without a "T" has no [1] element and throws ArrayIndexOutOfBoundsException,
            // which the ParseException catch does not handle.
            Date date = inputFormat.parse(Date[1]);
            String output = outputFormat.format(date);

            Date date2 = inputFormatDate.parse(Date[0]);
            String outputDate = outputFormatDate.format(date2);
            // The shown text is the date, a space, then the 12-hour time, in the form "dd/MM/yyyy
            // hh:mm aa".
            holder.mTextViewDate.setText(outputDate + " " + output);


        } catch (ParseException e) {
            // When parsing fails, the date view keeps whatever text it already had, which may be a
            // recycled row's value.
            e.printStackTrace();
        }


        // The cost is shown as the model's text with " L.E" appended; no number formatting is
        // done.
        holder.mTextViewCost.setText(mArray.get(position).getReserv_Cost() + " L.E");
        holder.mTextViewBranch.setText(mArray.get(position).getBranch_Name());
        holder.mTextViewTitle.setText(mArray.get(position).getService_Name());
        // The offer flag is compared as the string "true", so any other text, including "True",
        // hides the offer label.
        if (mArray.get(position).getIs_Offer().equals("true")) {
            holder.mTextViewOffer.setVisibility(View.VISIBLE);
            holder.mTextViewOffer.setText(mArray.get(position).getOffer_Name());
        } else {
            holder.mTextViewOffer.setVisibility(View.GONE);
        }
        String reserv_status = mArray.get(position).getReserv_Status();
        // Status codes: "1" shows a Cancel button with the Pending label, and "2" shows a
        // Confirmed button. "3" shows Rate, or hides the button once a rating exists. Any other
        // code changes neither the button nor the label, so a recycled row keeps its earlier
        // state.
        if (reserv_status.equals("1")) {
            holder.mButtonStatus.setVisibility(View.VISIBLE);
            holder.mButtonStatus.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            holder.mButtonStatus.setText(mContext.getResources().getText(R.string.Cancel));
            holder.mTextViewStatus.setText(mContext.getResources().getText(R.string.Pending));
        } else if (reserv_status.equals("2")) {
            holder.mButtonStatus.setVisibility(View.VISIBLE);
            holder.mTextViewStatus.setText(mContext.getResources().getText(R.string.Confirmed));
            holder.mButtonStatus.setText(mContext.getResources().getText(R.string.Confirmed));
            holder.mButtonStatus.setTextColor(mContext.getResources().getColor(android.R.color.holo_orange_dark));
        } else if (reserv_status.equals("3")) {
            holder.mButtonStatus.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
            // An overall rating of "0" means the booking has not been rated yet, so the Rate
            // button is offered.
            if (mArray.get(position).getOverall_Rating().equals("0")) {
                holder.mButtonStatus.setVisibility(View.VISIBLE);
                holder.mTextViewStatus.setText(mContext.getResources().getText(R.string.Completed));
                holder.mButtonStatus.setText(mContext.getResources().getText(R.string.Rate));
            } else {
                holder.mTextViewStatus.setText(mContext.getResources().getText(R.string.CompletedRated));
                holder.mButtonStatus.setVisibility(View.GONE);
            }
        }
        // A new listener is attached on each bind and captures this bind's position. The status is
        // read again at click time, so the action follows the model as it is when the button is
        // clicked.
        holder.mButtonStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reserv_status = mArray.get(position).getReserv_Status();
                if (reserv_status.equals("1")) {
                    AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
                    mAlertDialog.setMessage(mContext.getResources().getText(R.string.CancelBooking));
                    mAlertDialog.setTitle(mContext.getResources().getText(R.string.CancelBookingTitle));
                    mAlertDialog.setNegativeButton(mContext.getResources().getText(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends status "4" for this reservation, with "0" for both the rating
                            // and the comment fields.
                            ChangeReservationStatus("4", mArray.get(position).getReservation_ID(), "0", "0");
                            // The row is removed locally as soon as the request is queued, without
                            // waiting for the server's reply. notifyDataSetChanged then rebinds
                            // every row so that later positions shift down.
                            mArray.remove(position);
                            mRecycler.getAdapter().notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    // The positive button, labelled Return, only closes the dialog and leaves the
                    // booking unchanged.
                    mAlertDialog.setPositiveButton(mContext.getResources().getText(R.string.Return), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    mAlertDialog.create().show();
                } else if (reserv_status.equals("2")) {
                    Toast.makeText(mContext, mContext.getResources().getText(R.string.Confirmed), Toast.LENGTH_SHORT).show();
                } else if (reserv_status.equals("3")) {
                    // The Rating screen receives the reservation ID under the extra key "Id".
                    Intent mIntentRating=new Intent(mContext,Rating.class);
                    mIntentRating.putExtra("Id",mArray.get(position).getReservation_ID());
                    mContext.startActivity(mIntentRating);
                }
            }
        });
    }
    //-----------------------Function Change_Reservation_Status-----------------------------------
    private void ChangeReservationStatus(final String status, final String id, final String Over_All, final String Comment) {
        // Posts the status change as form fields. The reply is parsed as JSON: when "IsSuccess" is
        // false, the server's "ErrorMessage" is toasted, and on success nothing is shown.
        StringRequest mStringRequestChangeStatus = new StringRequest(Request.Method.POST, MainApp.ChangeReservationStatusUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mJsonObject = new JSONObject(response);
                    if (!mJsonObject.getBoolean("IsSuccess")) {
                        Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or that lacks these keys, is only logged.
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
                        // The retry calls this method again with the captured arguments, so a new
                        // request is built and queued each time.
                        ChangeReservationStatus(status, id, Over_All, Comment);
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Reservation_ID", id);
                params.put("Status", status);
                params.put("Overall_Rating", Over_All);
                params.put("Comment", Comment);
                return params;
            }
        };
        // The request goes on the queue handed in by the caller; responses arrive on the main
        // thread, where the toast is shown.
        mQueue.add(mStringRequestChangeStatus);
    }
    //----------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return mArray.size();
    }
    //-------------------------------Holder Class-----------------------------------------------
    public class BookingHolder extends RecyclerView.ViewHolder {
        //-------------------------Variables ---------------
        private final ImageView mImageViewBookingImage;
        private final TextView mTextViewTitle;
        private final TextView mTextViewDate;
        private final TextView mTextViewCost;
        private final TextView mTextViewBranch;
        private final TextView mTextViewOffer;
        private final TextView mTextViewStatus;
        private final Button mButtonStatus;
        //--------------------------Constructor------------------------
        public BookingHolder(View itemView) {
            super(itemView);
            mImageViewBookingImage = (ImageView) itemView.findViewById(R.id.ivBookingImage);
            mTextViewTitle = (TextView) itemView.findViewById(R.id.tvBookingTitle);
            mTextViewDate = (TextView) itemView.findViewById(R.id.tvBookingDate);
            mTextViewCost = (TextView) itemView.findViewById(R.id.tvBookingCost);
            mTextViewBranch = (TextView) itemView.findViewById(R.id.tvBookingBranch);
            mTextViewOffer = (TextView) itemView.findViewById(R.id.tvBookingOffer);
            mTextViewStatus = (TextView) itemView.findViewById(R.id.tvBookingStatus);
            mButtonStatus = (Button) itemView.findViewById(R.id.bBookingStatus);
        }
    }
    //------------------------------------------------------------------------------------------
}
