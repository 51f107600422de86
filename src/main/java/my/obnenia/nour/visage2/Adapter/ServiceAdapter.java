/*
 * Lists service categories from ServiceModel items, each row showing an image, a title, a one-line
 * description and two buttons. The image comes from the model's URL, or from a bundled drawable
 * when that URL is the text "null". The More button lets the description wrap onto several lines,
 * and the Request button either opens MinService with the row's title and its list of sub-services
 * or, when the adapter was built with the logged-out flag, shows a dialog offering the Login
 * screen. The login flag is final, so a new adapter is needed to reflect a change in login state.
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

import my.obnenia.nour.visage2.Activity.Login;
import my.obnenia.nour.visage2.Activity.MinService;
import my.obnenia.nour.visage2.Model.ServiceModel;
import my.obnenia.nour.visage2.R;

public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceHolder> {

    private final ArrayList<ServiceModel> mArray;
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final boolean mLogin;
    private ServiceHolder mHolder;

    public ServiceAdapter(Context context, ArrayList<ServiceModel> models, boolean mLogedin) {
        this.mArray = models;
        this.mLogin = mLogedin;
        this.mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ServiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_service, parent, false);
        return new ServiceHolder(view);
    }

    @Override
    public void onBindViewHolder(final ServiceHolder holder, final int position) {
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(holder.itemView);
        String image_url = mArray.get(position).getImage_URL();
        // Compares against the four-letter text "null", not a null reference.
        if (image_url.equals("null")) {
            Picasso.with(mContext).load(R.drawable.test_image_3).fit().into(holder.mImageViewServiceImage);
        } else {
            // Spaces are percent-encoded before loading, so "spa room.jpg" becomes
            // "spa%20room.jpg"; no other characters are changed.
            if (image_url.contains(" ")) {
                image_url = image_url.replaceAll(" ", "%20");
            }
            Picasso.with(mContext).load(image_url).fit().into(holder.mImageViewServiceImage);
        }
        // Reset to one line on every bind, because a recycled holder may still be expanded from a
        // More tap on the row it showed before.
        holder.mTextViewServiceDes.setSingleLine(true);
        holder.mTextViewServiceDes.setText(mArray.get(position).getDescription());
        holder.mTextViewServiceTitle.setText(mArray.get(position).getService_Type_Name());
        // holder is final so this listener can reach it; expanding is one-way and lasts until the
        // holder is bound again.
        holder.mButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.mTextViewServiceDes.setSingleLine(false);
            }
        });
        holder.mButtonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLogin) {
                    Intent mIntentMinService = new Intent(mContext, MinService.class);
                    mIntentMinService.putExtra("MinServiceTitle", mArray.get(position).getService_Type_Name());
                    // The row's sub-service list travels as a parcelable list extra, so its
                    // elements must be Parcelable.
                    mIntentMinService.putParcelableArrayListExtra("MinService", mArray.get(position).getMineServiceModels());
                    mContext.startActivity(mIntentMinService);
                } else {
                    onNotLogin();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
            return mArray.size();
    }

    /**
     * Builds a new dialog on each tap using the adapter's Context, which has to be able to host a
     * dialog, such as an Activity.
     */
    private void onNotLogin() {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
        mAlertDialog.setMessage(mContext.getResources().getString(R.string.Message));
        mAlertDialog.setTitle(mContext.getResources().getString(R.string.Attention));
        mAlertDialog.setIcon(R.drawable.welcome);
        // The positive button carries the Cancel label and only dismisses, while the negative one
        // carries the Login label and opens the Login screen.
        mAlertDialog.setPositiveButton(mContext.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        mAlertDialog.setNegativeButton(mContext.getResources().getString(R.string.Login), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent mIntentUserScreen = new Intent(mContext, Login.class);
                mContext.startActivity(mIntentUserScreen);


            }
        });
        mAlertDialog.create().show();
    }

    public class ServiceHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageViewServiceImage;
        private final TextView mTextViewServiceTitle;
        private final TextView mTextViewServiceDes;
        private final Button mButtonMore;
        private final Button mButtonRequest;

        public ServiceHolder(View itemView) {
            super(itemView);
            mImageViewServiceImage = itemView.findViewById(R.id.ivServiceImage);
            mTextViewServiceTitle = itemView.findViewById(R.id.tvServiceTitle);
            mTextViewServiceDes = itemView.findViewById(R.id.tvServiceDes);
            mButtonMore = itemView.findViewById(R.id.bMore);
            mButtonRequest = itemView.findViewById(R.id.bOfferRequest);
        }
    }
}
