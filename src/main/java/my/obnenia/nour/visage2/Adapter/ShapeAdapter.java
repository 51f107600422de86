/*
 * getView fills a recycled or new cell with the shape's image resource and name, and sets a click
 * listener bound to that position. The context is cast to BodyShape only at tap time, so a host
 * that is not one fails only then, with ClassCastException.
 */
package my.obnenia.nour.visage2.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Interface.BodyShape;
import my.obnenia.nour.visage2.Model.ShapeModel;
import my.obnenia.nour.visage2.R;

/**
 * GridView cells of the body shapes. A tap hands the cell's position to the host's
 * BodyShape.SendPos, so the context must be a BodyShape (EditProfile).
 */
public class ShapeAdapter extends ArrayAdapter<ShapeModel> {

    private final Context mContext;
    private final int mLayout;
    private final LayoutInflater mInflater;

    public ShapeAdapter(Context context, int resource, ArrayList<ShapeModel> objects) {
        super(context, resource, objects);
        mContext = context;
        mLayout = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reused cells are fully refilled below, so no old image or name remains.
        View view = convertView == null ? mInflater.inflate(mLayout, parent, false) : convertView;
        ImageView mImageViewBodyShape = (ImageView) view.findViewById(R.id.ivBodyShape);
        TextView mTextViewBodyShape = (TextView) view.findViewById(R.id.tvBodyShape);
        mImageViewBodyShape.setImageResource(getItem(position).getImage());
        mTextViewBodyShape.setText(getItem(position).getName());
        // A new listener replaces the old one on each bind, so a recycled cell reports its current
        // position, not the one it was made for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BodyShape) mContext).SendPos(position);
            }
        });
        return view;
    }
}
