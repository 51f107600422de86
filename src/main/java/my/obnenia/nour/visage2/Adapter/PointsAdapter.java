/*
 * Lists loyalty rewards from LoyaltyModel items, each row showing the service name, its point cost
 * and a description, with a button to request it. The user's current point total arrives as a
 * string in the constructor and is shared by every row. On a button press the total is compared to
 * that row's cost: if it is lower a toast is shown, otherwise BookingScreen starts with the
 * service's id, name and points as extras.
 */
package my.obnenia.nour.visage2.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Activity.BookingScreen;
import my.obnenia.nour.visage2.Model.LoyaltyModel;
import my.obnenia.nour.visage2.R;

public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointsHolder> {

    private final ArrayList<LoyaltyModel> mArray;
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    /**
     * The user's point balance as text; it must parse as a decimal int by the time a request
     * button is pressed.
     */
    private final String MyPoints;

    public PointsAdapter(Context context, ArrayList<LoyaltyModel> models, String points) {
        this.mArray = models;
        this.MyPoints = points;
        this.mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public PointsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_points, parent, false);
        return new PointsHolder(view);
    }

    @Override
    public void onBindViewHolder(PointsHolder holder, final int position) {
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(holder.itemView);


        // Marks the description selected, which a TextView needs before it will run a marquee
        // scroll.
        holder.mTextViewDes.setSelected(true);
        holder.mTextViewDes.setText(mArray.get(position).getDescription());
        // The cost is shown as stored with a suffix, so "50" becomes "50 Points".
        holder.mTextViewPoints.setText(mArray.get(position).getService_Points() + " Points");
        holder.mTextViewTitle.setText(mArray.get(position).getService_Name());

        holder.mButtonRequestNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both strings are parsed with Integer.valueOf, which throws NumberFormatException
                // on non-numeric text. Equal values pass: owning 50 against a cost of 50 opens the
                // booking screen, while 40 against 50 shows the toast.
                if (Integer.valueOf(MyPoints) < Integer.valueOf(mArray.get(position).getService_Points())) {
                    Toast.makeText(mContext, "Your Points Not Enough!", Toast.LENGTH_SHORT).show();
                } else {
                    Intent mIntentBookingScreen = new Intent(mContext, BookingScreen.class);
                    // BookingScreen receives these three values under exactly these key names.
                    mIntentBookingScreen.putExtra("Service_Id", mArray.get(position).getService_ID());
                    mIntentBookingScreen.putExtra("Service_Name", mArray.get(position).getService_Name());
                    mIntentBookingScreen.putExtra("Service_Points", mArray.get(position).getService_Points());
                    mContext.startActivity(mIntentBookingScreen);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return mArray.size();
    }

    public class PointsHolder extends RecyclerView.ViewHolder {
        private final TextView mTextViewPoints;
        private final TextView mTextViewTitle;
        private final TextView mTextViewDes;
        private final Button mButtonRequestNow;

        public PointsHolder(View itemView) {
            super(itemView);
            mTextViewPoints = itemView.findViewById(R.id.tvPointsPoint);
            mTextViewTitle = itemView.findViewById(R.id.tvPointsTitle);
            mTextViewDes = itemView.findViewById(R.id.tvPointsDescraption);
            mButtonRequestNow = itemView.findViewById(R.id.bPointsRequest);
        }
    }
}
