/*
 * Fills a ListView with sub-services, each row showing a name, a description and a request button.
 * getView reuses a recycled row when one is given and caches its views in a ViewHolder stored as
 * the row's tag. Tapping the button opens BookingScreen with the service's name and ID, plus the
 * service-type title given to the constructor.
 */
package my.obnenia.nour.visage2.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Activity.BookingScreen;
import my.obnenia.nour.visage2.Model.MineServiceModel;
import my.obnenia.nour.visage2.R;

public class MinServiceAdapter extends ArrayAdapter{
    //----------------------------Variables---------------------------
    private final Context mContext;
    private final int mLayout;
    /**
     * Holds the row built or reused by the latest getView call and is overwritten on every call;
     * it is stored as a field, not as a local.
     */
    private View view;
    private final ArrayList<MineServiceModel> mArray;
    private final LayoutInflater mInflater;
    private final String ServiceTitleType;

    //-----------------------------Constructor--------------------------------------
    public MinServiceAdapter(Context context, int resource, ArrayList<MineServiceModel> objects,String title) {
        super(context, resource, objects);
        mContext=context;
        mLayout=resource;
        mArray=objects;
        mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ServiceTitleType=title;
    }
    //-------------------------getView function-------------------------------
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A new row is inflated only when no recycled view is passed in. Its child views are
        // looked up once and kept in the tag for later reuse.
        if(convertView==null){
            view=mInflater.inflate(mLayout,parent,false);
            //----------------------Holder------------------------------
            mHolder=new ViewHolder();
            //-----------------------Find Views-------------------------
            mHolder.mTextViewMinServiceTitle= (TextView) view.findViewById(R.id.tvMinServiceTitle);
            mHolder.mTextViewMinServiceDes= (TextView) view.findViewById(R.id.tvMinServiceDes);
            mHolder.mButtonRequestNow= (Button) view.findViewById(R.id.bServiceRequestNow);
            view.setTag(mHolder);
        }
        else{
            view=convertView;
            mHolder= (ViewHolder) convertView.getTag();
        }
        mHolder.mTextViewMinServiceTitle.setText(mArray.get(position).getService_Name());
        mHolder.mTextViewMinServiceDes.setText(mArray.get(position).getDescription());
        // The click listener is set again on every call because a recycled row may now show a
        // different position.
        mHolder.mButtonRequestNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntentBookingScreen = new Intent(mContext, BookingScreen.class);
                mIntentBookingScreen.putExtra("ServiceName",mArray.get(position).getService_Name());
                mIntentBookingScreen.putExtra("ServiceId",mArray.get(position).getService_ID());
                // The same service-type title, given at construction, is sent for every row.
                mIntentBookingScreen.putExtra("ServiceTypeName",ServiceTitleType);
                mContext.startActivity(mIntentBookingScreen);
            }
        });
        // The zoom animation runs on every getView call, so rows scrolled back into view animate
        // again.
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(view);
        return view;
    }
    //---------------------ViewHolder Class-----------------
    class ViewHolder{
        TextView mTextViewMinServiceTitle;
        TextView mTextViewMinServiceDes;
        Button mButtonRequestNow;
    }
    //-----------------------------------------------------
}
