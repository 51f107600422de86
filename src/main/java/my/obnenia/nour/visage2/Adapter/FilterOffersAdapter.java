/*
 * getView binds a recycled or new row to its name and stored check state, then attaches a listener
 * that records the new state and reports it to the host. Any context that is not a FilterOffers is
 * cast to FilterDoctors, so another kind of host fails with ClassCastException on the first tap.
 */
package my.obnenia.nour.visage2.Adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Interface.FilterDoctors;
import my.obnenia.nour.visage2.Interface.FilterOffers;
import my.obnenia.nour.visage2.R;

/**
 * A check box per name for the filter dialogs. Checking or unchecking row i calls the host's
 * GetFilter(i, checked): the context is Offers (a FilterOffers) or MedicalStuff (a FilterDoctors).
 */
public class FilterOffersAdapter extends ArrayAdapter<String> {

    private final Context mContext;
    private final int mLayout;
    private final LayoutInflater mInflater;
    /**
     * The rows' check states, so a recycled row shows its own.
     */
    private final SparseBooleanArray mChecked = new SparseBooleanArray();

    public FilterOffersAdapter(Context context, int resource, ArrayList<String> names) {
        super(context, resource, names);
        mContext = context;
        mLayout = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; everything it shows is set again below.
        View view = convertView == null ? mInflater.inflate(mLayout, parent, false) : convertView;
        CheckBox mCheckBox = (CheckBox) view.findViewById(R.id.cbFilter);
        // Removed before setChecked; otherwise restoring a recycled row's state would fire the old
        // listener and report a change to the host for another position.
        mCheckBox.setOnCheckedChangeListener(null);
        mCheckBox.setText(getItem(position));
        // Rows never touched read false.
        mCheckBox.setChecked(mChecked.get(position));
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Stored first, so the row keeps its state when scrolled out and back.
                mChecked.put(position, checked);
                if (mContext instanceof FilterOffers) {
                    ((FilterOffers) mContext).GetFilter(position, checked);
                } else {
                    ((FilterDoctors) mContext).GetFilter(position, checked);
                }
            }
        });
        return view;
    }
}
