/*
 * Lists offers in a RecyclerView, each with an image, title, description and a request button. The
 * login flag, fixed when the adapter is built, decides what the button does. When logged in, it
 * opens BookingScreen with the offer and service-type IDs and names. When not logged in,
 * onNotLogin shows a dialog that can lead to the Login screen.
 */
package my.obnenia.nour.visage2.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Activity.BookingScreen;
import my.obnenia.nour.visage2.Activity.Login;
import my.obnenia.nour.visage2.Model.OfferModel;
import my.obnenia.nour.visage2.R;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferHolder> {

    //--------------------------Variables--------------------
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final ArrayList<OfferModel> mArray;
    /**
     * Read once at construction; logging in later does not change this adapter's behaviour until a
     * new adapter is built.
     */
    private final boolean mLogin;

    //---------------------Constructor--------------------------------
    public OfferAdapter(Context context,ArrayList<OfferModel> models,boolean mBooleanLogin) {
        mArray=models;
        mLogin=mBooleanLogin;
        mContext=context;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //------------------------Holder-------------------------------------
    @Override
    public OfferHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=mLayoutInflater.inflate(R.layout.item_offers,parent,false);
        return new OfferHolder(view);
    }
    //-------------------------------------------------------------------
    @Override
    public void onBindViewHolder(OfferHolder holder, final int position) {
        //----------Animation-----------------------
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(holder.itemView);
        //--------------------------------------------
        holder.mTextViewOfferTitle.setText(mArray.get(position).getTitle());
        holder.mTextViewOfferDescraption.setText(mArray.get(position).getDescription());
        // Marking the description as selected is what lets a TextView scroll its text on its own
        // when its layout uses marquee ellipsizing.
        holder.mTextViewOfferDescraption.setSelected(true);
        // The literal text "null" means the offer has no image, so a bundled drawable is loaded
        // instead.
        if (mArray.get(position).getImage_URL().equals("null")) {
            Picasso.with(mContext).load(R.drawable.test_image_3).fit().into(holder.mImageViewOfferImage);
        } else {
            Picasso.with(mContext).load(mArray.get(position).getImage_URL()).fit().into(holder.mImageViewOfferImage);
        }
        holder.mButtonRequestNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLogin) {
                    Intent mIntentBookingScreen = new Intent(mContext, BookingScreen.class);
                    // The extra keys used here, "Offer_Id", "Offer_Name", "Service_Id" and
                    // "Service_Name", differ from those MinServiceAdapter sends ("ServiceId",
                    // "ServiceName"). This lets the booking screen receive an offer booking under
                    // its own set of keys.
                    mIntentBookingScreen.putExtra("Offer_Id", mArray.get(position).getOffer_ID());
                    mIntentBookingScreen.putExtra("Offer_Name", mArray.get(position).getTitle());
                    mIntentBookingScreen.putExtra("Service_Id", mArray.get(position).getService_Type_ID());
                    mIntentBookingScreen.putExtra("Service_Name", mArray.get(position).getService_Type_Name());
                    mContext.startActivity(mIntentBookingScreen);
                } else {
                    onNotLogin();
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return mArray.size();
    }
    //-------------------------------Holder Class-----------------------------------------------
    public class OfferHolder extends RecyclerView.ViewHolder {
        //-------------------------Variables ---------------
        private final ImageView mImageViewOfferImage;
        private final TextView mTextViewOfferTitle;
        private final TextView mTextViewOfferDescraption;
        private final Button mButtonRequestNow;
        //--------------------------Constructor------------------------
        public OfferHolder(View itemView) {
            super(itemView);
            mImageViewOfferImage= (ImageView) itemView.findViewById(R.id.ivOfferImage);
            mTextViewOfferTitle= (TextView) itemView.findViewById(R.id.tvOfferTitle);
            mTextViewOfferDescraption= (TextView) itemView.findViewById(R.id.tvOfferDescraption);
            mButtonRequestNow= (Button) itemView.findViewById(R.id.bOfferRequest);
        }
    }
    //----------------------------------------------------------------------------------------
    //------------------------function if Not Login----------------------
    private void onNotLogin() {
        // Offers the choice between staying on the screen and going to the Login screen.
        AlertDialog.Builder mAlertDialog=new AlertDialog.Builder(mContext);
        mAlertDialog.setMessage(mContext.getResources().getString(R.string.Message));
        mAlertDialog.setTitle(mContext.getResources().getString(R.string.Attention));
        mAlertDialog.setIcon(R.drawable.welcome);
        // The positive button is labelled Cancel and only closes the dialog.
        mAlertDialog.setPositiveButton(mContext.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mAlertDialog.setNegativeButton(mContext.getResources().getString(R.string.Login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the Login screen without closing the dialog or the current screen first.
                Intent mIntentUserScreen = new Intent(mContext, Login.class);
                mContext.startActivity(mIntentUserScreen);
            }
        });
        mAlertDialog.create().show();
    }
//-----------------------------------------------------------------------
}
