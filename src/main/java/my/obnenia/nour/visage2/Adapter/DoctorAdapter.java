/*
 * Shows a scrolling list of doctors, each row with a photo, name, specialty and description.
 * onBindViewHolder loads the photo from the model's URL, or a bundled drawable when the URL is the
 * text "null", and fills the text fields. The adapter also acts as the touch listener for every
 * description view. Through it, a touch on a description stops the parent list from taking the
 * gesture, so a long description can scroll inside its own row.
 */
package my.obnenia.nour.visage2.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Model.DoctorModel;
import my.obnenia.nour.visage2.R;

/**
 * Implementing OnTouchListener lets one adapter instance serve as the shared touch handler for
 * every row's description view.
 */
public class DoctorAdapter extends RecyclerView.Adapter<DoctorAdapter.DoctorHolder> implements View.OnTouchListener {
    //--------------------------Variables--------------------
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final ArrayList<DoctorModel> mArray;
    public DoctorAdapter(Context context,ArrayList<DoctorModel> models) {
        mArray=models;
        mContext=context;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    //------------------------Holder-------------------------------------
    @Override
    public DoctorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=mLayoutInflater.inflate(R.layout.item_doctor,parent,false);
        return new DoctorHolder(view);
    }
    //-------------------------------------------------------------------
    @Override
    public void onBindViewHolder(DoctorHolder holder, int position) {
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(holder.itemView);
        String image_url = mArray.get(position).getImage_Url();
        // The literal string "null" marks a doctor without a photo.
        if (image_url.equals("null")) {
            Picasso.with(mContext).load(R.drawable.test_image_3).fit().into(holder.mImageViewDoctorImage);
        } else {
            if (image_url.contains(" ")) {
                // Only spaces are encoded before loading; for example, "dr smith.jpg" becomes
                // "dr%20smith.jpg". Other characters are passed to Picasso as they are.
                image_url = image_url.replaceAll(" ", "%20");
            }
            Picasso.with(mContext).load(image_url).fit().into(holder.mImageViewDoctorImage);
        }
        holder.mTextViewDoctorDes.setText(mArray.get(position).getDoc_Description());
        // The touch listener and ScrollingMovementMethod work together: the listener keeps the
        // list from stealing the drag, and the movement method scrolls the text.
        holder.mTextViewDoctorDes.setOnTouchListener(this);
        holder.mTextViewDoctorDes.setMovementMethod(new ScrollingMovementMethod());

        holder.mTextViewDoctorSpec.setText(mArray.get(position).getSpeciality());
        holder.mTextViewDoctorName.setText(mArray.get(position).getDoctor_Name());
    }
    //----------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return mArray.size();
    }
    //-------------------------------Holder Class-----------------------------------------------------
    public class DoctorHolder extends RecyclerView.ViewHolder{

        //-------------------------Variables ---------------
        private final ImageView mImageViewDoctorImage;
        private final TextView mTextViewDoctorName;
        private final TextView mTextViewDoctorDes;
        private final TextView mTextViewDoctorSpec;
        //--------------------------Constructor------------------------
        public DoctorHolder(View itemView) {
            super(itemView);
            mImageViewDoctorImage= (ImageView) itemView.findViewById(R.id.ivDoctorImage);
            mTextViewDoctorName= (TextView) itemView.findViewById(R.id.tvDoctorName);
            mTextViewDoctorDes= (TextView) itemView.findViewById(R.id.tvDoctorDes);
            mTextViewDoctorSpec= (TextView) itemView.findViewById(R.id.tvDoctorSpec);
        }
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Disallow the touch request for parent scroll on touch of child view
        view.getParent().requestDisallowInterceptTouchEvent(true);
        // Returning false leaves the event unconsumed, so the TextView still gets it and its
        // movement method can scroll.
        return false;
    }

}
