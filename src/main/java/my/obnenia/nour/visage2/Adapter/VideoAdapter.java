/*
 * Lists videos from VideoModel items as rows with a title and a thumbnail, and hands the tapped
 * video's id to the hosting Context. The id is the part of the model's URL after "embed/", used
 * both to build a YouTube thumbnail address and as the argument to PlayYoutube.Play. The Context
 * passed in must implement PlayYoutube, because the click handler casts it.
 */
package my.obnenia.nour.visage2.Adapter;

import android.content.Context;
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

import my.obnenia.nour.visage2.Interface.PlayYoutube;
import my.obnenia.nour.visage2.Model.VideoModel;
import my.obnenia.nour.visage2.R;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

    private final Context mContext;
    private final ArrayList<VideoModel> mArray;
    private final LayoutInflater mLayoutInflater;

    public VideoAdapter(Context context, ArrayList<VideoModel> VideoModels) {
        this.mContext = context;
        this.mArray = VideoModels;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_video, parent, false);
        return new VideoHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, final int position) {
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(holder.itemView);

        // A title equal to the text "null" is shown as empty.
        if (mArray.get(position).getTitle().equals("null")) {
            holder.mTextViewVideo.setText("");
        } else {
            holder.mTextViewVideo.setText(mArray.get(position).getTitle());
        }
        // Splitting on "embed/" puts the id in split[1], so ".../embed/abc123" gives "abc123"; the
        // URL must contain "embed/" with text after it. split is final so the click listener below
        // reuses the same id.
        final String[] split = mArray.get(position).getUrl().split("embed/");
        String mPhoto = "http://img.youtube.com/vi/" + split[1] + "/0.jpg";

        Picasso.with(mContext).load(mPhoto).fit().into(holder.mImageViewVideo);
        // The cast happens on each tap, and a Context that does not implement PlayYoutube fails
        // there with ClassCastException.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PlayYoutube) mContext).Play(split[1]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArray.size();
    }

    public class VideoHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageViewVideo;
        private final TextView mTextViewVideo;

        public VideoHolder(View itemView) {
            super(itemView);
            mImageViewVideo = itemView.findViewById(R.id.ivVideoImage);
            mTextViewVideo = itemView.findViewById(R.id.tvVideoTitle);
        }
    }
}
