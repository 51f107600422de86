// Stand-in for fr.ganfra.materialspinner.MaterialSpinner (the MaterialSpinner library), written
// from its callers in BookingScreen and EditProfile: a Spinner whose row 0 is a hint.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Row 0 shows the hint (the standard android:prompt) or, while one is set, the error text in red.
 * The listener gets the hint as position -1 and the given adapter's rows from 0; setSelection
 * counts the hint as 0.
 */
public class MaterialSpinner extends Spinner {

    private CharSequence mError;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(new HintAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    public void setError(CharSequence error) {
        mError = error;
        if (getAdapter() != null) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    private class HintAdapter extends BaseAdapter {

        private final SpinnerAdapter mAdapter;

        HintAdapter(SpinnerAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : mAdapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : mAdapter.getItemId(position - 1);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position - 1);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView() : mAdapter.getView(position - 1, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView() : mAdapter.getDropDownView(position - 1, convertView, parent);
        }

        /**
         * In this stub the error text replaces the hint in row 0, and the hint comes from
         * android:prompt. The library instead draws the error below the spinner's underline and
         * takes its hint from its own hint attribute.
         */
        private View hintView() {
            TextView textView = new TextView(getContext());
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            textView.setPadding(padding, padding, padding, padding);
            boolean hasError = !TextUtils.isEmpty(mError);
            textView.setText(hasError ? mError : getPrompt());
            textView.setTextColor(hasError ? Color.RED : Color.GRAY);
            return textView;
        }
    }
}
