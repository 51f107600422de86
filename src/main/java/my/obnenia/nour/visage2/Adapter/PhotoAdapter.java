/*
 * Feeds a RecyclerView with photo rows built from a list of PhotoModel items, each showing a title
 * and an image that Picasso loads from the item's URL. RecyclerView calls onCreateViewHolder to
 * inflate item_photo and wrap its views in a PhotoHolder, then onBindViewHolder to fill that
 * holder for a position, and getItemCount to learn how many positions exist. Tapping a row starts
 * PhotoZoom with that row's URL under the extra key "PhotoZoom".
 */
package my.obnenia.nour.visage2.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Activity.PhotoZoom;
import my.obnenia.nour.visage2.Model.PhotoModel;
import my.obnenia.nour.visage2.R;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {

    private final Context mContext;
    /**
     * Kept by reference as passed in; its size is the row count.
     */
    private final ArrayList<PhotoModel> mArray;
    private final LayoutInflater mLayoutInflater;

    public PhotoAdapter(Context context, ArrayList<PhotoModel> photoModels) {
        this.mContext = context;
        this.mArray = photoModels;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_photo, parent, false);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, final int position) {
        // Plays a one-second zoom-in on every bind, so the animation also replays when a recycled
        // row scrolls back into view.
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(holder.itemView);
        holder.mTextViewPhoto.setText(mArray.get(position).getTitle());
        // fit() makes Picasso resize the image to the ImageView's measured size, waiting for
        // layout if it has not happened yet.
        Picasso.with(mContext).load(mArray.get(position).getURL()).fit().into(holder.mImageViewPhoto);

        // Each bind replaces the holder's previous listener, and the new one reads the item at the
        // position captured here.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntentPhotoZoom = new Intent(mContext, PhotoZoom.class);
                mIntentPhotoZoom.putExtra("PhotoZoom", mArray.get(position).getURL());
                mContext.startActivity(mIntentPhotoZoom);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArray.size();
    }

    public class PhotoHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageViewPhoto;
        private final TextView mTextViewPhoto;

        public PhotoHolder(View itemView) {
            super(itemView);
            mImageViewPhoto = itemView.findViewById(R.id.ivPhotoImage);
            mTextViewPhoto = itemView.findViewById(R.id.tvPhotoTitle);
        }
    }
}
