/*
 * Shows branch contact details and routes the user to them. On creation it posts the language to
 * the branches endpoint and stores each returned branch, in server order, in a list. Each of the
 * five branch buttons maps to a fixed position in that list. A tap copies that branch's name,
 * phone, address and coordinates into fields, then shows a dialog that can open Google Maps
 * directions or place a phone call. Calling first asks for the CALL_PHONE permission. If it has to
 * be requested, the call is placed in onRequestPermissionsResult, using the phone number still
 * held in mPhone. The toolbar home button and the back button both finish this screen and start
 * Home.
 */
package my.obnenia.nour.visage2.Activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.BrancheModel;
import my.obnenia.nour.visage2.Network.GPSTracker;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Branches extends BaseAppCompatActivity implements View.OnClickListener
{
    /**
     * Each button reads one fixed list index: Nasr 0, Korba 1, Maadi 2, Tagamoa 3, Zayed 4.
     */
    private Button mButtonKorba,mButtonMaadi,mButtonZayed,mButtonNasr,mButtonTagamoa;
    private ImageView mImageViewKorba,mImageViewMaadi,mImageViewZayed,mImageViewNasr,mImageViewTagamoa;
    private String mLoadedLang;
    private SharedPreferences mSharedPreferences;
    private String filename = "VisageApp";
    private AlertDialog.Builder mAlertDialog;
    /**
     * Hold the last tapped branch. The dialog buttons, askForPermission and
     * onRequestPermissionsResult read them later, so mPhone must still hold that branch's number
     * when a permission result arrives.
     */
    private String mPhone,mTitle,mAddress;
    private RequestQueue mVolleySingletonRequestQueue;
    private final RetryLimit mRetry = new RetryLimit();
    /**
     * Filled in the order the server returns branches; onClick depends on that order to pick a
     * branch by position.
     */
    private ArrayList<BrancheModel> mArrayListBranches;
    /**
     * Created anew each time Get Direction is pressed.
     */
    GPSTracker gps;
    /**
     * Parsed from the branch's Location string on each button tap.
     */
    private double mLat,mLong;
    /**
     * Typed as Branches rather than Context, because ActivityCompat.requestPermissions and
     * shouldShowRequestPermissionRationale need an Activity.
     */
    private Branches mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branches);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle("");

        // Runs after setContentView, since it binds the buttons and then starts the branch
        // request.
        Variables();


    }

    private void Variables()
    {
        mContext=this;
        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();
      mButtonKorba=(Button)findViewById(R.id.bKorba);
        mButtonMaadi=(Button)findViewById(R.id.bMaadi);
        mButtonZayed=(Button)findViewById(R.id.bZayed);
        mButtonNasr=(Button)findViewById(R.id.bNasr);
        mButtonTagamoa=(Button)findViewById(R.id.bTagamoa);




        // Only these five views use this listener, so every click in onClick matches one of its
        // switch cases.
        mButtonKorba.setOnClickListener(this);
        mButtonMaadi.setOnClickListener(this);
        mButtonNasr.setOnClickListener(this);
        mButtonTagamoa.setOnClickListener(this);
        mButtonZayed.setOnClickListener(this);

        mArrayListBranches=new ArrayList<>();
        GetBranches();
    }

    private void GetBranches()
    {
        // The POST carries only Lang. This screen shows no progress indicator, so a tap before the
        // answer arrives sees an empty list.
        StringRequest mStringRequestBranch = new StringRequest(Request.Method.POST, MainApp.GetBranchesUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject mJsonObject=new JSONObject(response);
                    if (mJsonObject.getBoolean("IsSuccess"))
                    {
                        JSONArray all_services = mJsonObject.getJSONArray("All_Branches");
                        for (int i = 0; i <all_services.length(); i++)
                        {
                            JSONObject jsonObject = all_services.getJSONObject(i);
                            // A missing key throws JSONException. The loop stops, and the branches
                            // added before it stay in the list.
                            String branch_id = jsonObject.getString("Branch_ID");
                            String location = jsonObject.getString("Location");
                            String phone_no = jsonObject.getString("Phone_No");
                            String address = jsonObject.getString("Address");
                            String branch_name = jsonObject.getString("Branch_Name");

                            BrancheModel mBrancheModel=new BrancheModel(branch_id,location,phone_no,address,branch_name);
                            mArrayListBranches.add(mBrancheModel);



                        }


                    }
                    else
                    {
                        // On IsSuccess false, the server's ErrorMessage is shown and the list
                        // stays as it was.
                        Toast.makeText(mContext, mJsonObject.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    // A parse failure is only logged; the user gets no feedback.
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Sent again after a growing delay, three times at most; then RetryLimit says
                // that the server could not be reached.
                mRetry.again(new Runnable() {
                    @Override
                    public void run() {
                        GetBranches();
                    }
                });
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestBranch);
    }

    @Override
    public void onClick(View view)
    {

        // An empty list means no successful branch response has arrived yet, so a toast is shown
        // instead of the dialog.
        if (mArrayListBranches!=null)
        {

            if (mArrayListBranches.size()>0)
            {
                switch (view.getId()) {
                    case R.id.bNasr:
                        mTitle=mArrayListBranches.get(0).getBranch_Name();
                        mPhone=mArrayListBranches.get(0).getPhone_No();
                        mAddress=mArrayListBranches.get(0).getAddress();
                        // Location is split on the comma into latitude and longitude; for example,
                        // "30.1,31.3" gives mLat 30.1 and mLong 31.3. Double.parseDouble throws
                        // NumberFormatException on malformed text, which is not caught here.
                        String[] split= mArrayListBranches.get(0).getLocation().split(",");
                        mLat=Double.parseDouble(split[0]);
                        mLong=Double.parseDouble(split[1]);
                        break;
                    case R.id.bKorba:
                        mTitle=mArrayListBranches.get(1).getBranch_Name();
                        mPhone=mArrayListBranches.get(1).getPhone_No();
                        mAddress=mArrayListBranches.get(1).getAddress();
                        String[] split1= mArrayListBranches.get(1).getLocation().split(",");
                        mLat=Double.parseDouble(split1[0]);
                        mLong=Double.parseDouble(split1[1]);
                        break;
                    case R.id.bMaadi:
                        mTitle=mArrayListBranches.get(2).getBranch_Name();
                        mPhone=mArrayListBranches.get(2).getPhone_No();
                        mAddress=mArrayListBranches.get(2).getAddress();
                        String[] split2= mArrayListBranches.get(2).getLocation().split(",");
                        mLat=Double.parseDouble(split2[0]);
                        mLong=Double.parseDouble(split2[1]);
                        break;
                    case R.id.bTagamoa:
                        mTitle=mArrayListBranches.get(3).getBranch_Name();
                        mPhone=mArrayListBranches.get(3).getPhone_No();
                        mAddress=mArrayListBranches.get(3).getAddress();
                        String[] split3= mArrayListBranches.get(3).getLocation().split(",");
                        mLat=Double.parseDouble(split3[0]);
                        mLong=Double.parseDouble(split3[1]);
                        break;
                    case R.id.bZayed:
                        mTitle=mArrayListBranches.get(4).getBranch_Name();
                        mPhone=mArrayListBranches.get(4).getPhone_No();
                        mAddress=mArrayListBranches.get(4).getAddress();
                        String[] split4= mArrayListBranches.get(4).getLocation().split(",");
                        mLat=Double.parseDouble(split4[0]);
                        mLong=Double.parseDouble(split4[1]);
                        break;
                }
                // A new builder is made on each tap, so the dialog always shows the fields just
                // copied.
                mAlertDialog = new AlertDialog.Builder(mContext);
                // Joins the localized Address and PhoneNo labels with the branch's address and
                // phone into one message.
                mAlertDialog.setMessage(getResources().getString(R.string.Address)+mAddress+getResources().getString(R.string.PhoneNo)+mPhone);
                mAlertDialog.setTitle(mTitle);
                mAlertDialog.setIcon(R.drawable.ic_location);
                mAlertDialog.setNeutralButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    dialog.dismiss();
                    }
                });
                mAlertDialog.setPositiveButton(getResources().getString(R.string.GetDirection), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // GPSTracker decides whether a location is available. If none is, its
                        // settings alert is shown and no directions are opened.
                        gps = new GPSTracker(mContext);
                        if(gps.canGetLocation()){

                            // The daddr parameter carries the destination as "lat,long". The
                            // explicit component sends the intent straight to the Google Maps
                            // activity rather than letting the user choose an app.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr=" + mLat + "," + mLong));
                            intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                            startActivity(intent);

                        }else{
                            gps.showSettingsAlert();
                        }

                    }
                });
                mAlertDialog.setNegativeButton(getResources().getString(R.string.Call), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                       // Uses Home.CALL as the request code; onRequestPermissionsResult matches on
                       // the same constant to place the call.
                       askForPermission(Manifest.permission.CALL_PHONE, Home.CALL);

                    }
                });
                mAlertDialog.create().show();

            }
            else
            {
                Toast.makeText(mContext, "No Internet Access", Toast.LENGTH_SHORT).show();
            }

        }
        else
        {
            Toast.makeText(mContext, "No Internet Access", Toast.LENGTH_SHORT).show();
        }



    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            // There is no break, but this is the only case, so control then falls to the super
            // call.
            case android.R.id.home:
                Intent mIntentHome=new Intent(mContext, Home.class);
                finish();
                startActivity(mIntentHome);

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed()
    {
        // Back always goes to a fresh Home screen without calling super.
        Intent mIntentHome=new Intent(mContext, Home.class);
        finish();
        startActivity(mIntentHome);
    }
    /**
     * Asks for permission if it has not been granted, whether or not a rationale applies, and the
     * answer arrives later in onRequestPermissionsResult. If it is already granted, it dials
     * mPhone at once with ACTION_CALL.
     */
    private void askForPermission(String permission, Integer requestCode)
    {
        if (ContextCompat.checkSelfPermission(mContext,permission) != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext,permission))
            {

                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                ActivityCompat.requestPermissions(mContext, new String[]{permission}, requestCode);

            } else {

                ActivityCompat.requestPermissions(mContext, new String[]{permission}, requestCode);

            }
        } else {

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" +mPhone));
            // Checks the grant again against the application context just before starting the
            // call.
            if (ActivityCompat.checkSelfPermission(MainApp.getAppContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            {
                startActivity(callIntent);
            }

        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only permissions[0] is read, and an interrupted request gives an empty array. It
        // re-checks the live grant state instead of reading grantResults.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED)
        {
            // Only Home.CALL is handled; other request codes skip straight to the log line.
            switch (requestCode)
            {
                case Home.CALL:

                    // Call phone permission granted: place the call
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // mPhone still holds the branch chosen before the permission dialog appeared.
                    callIntent.setData(Uri.parse("tel:" + mPhone));
                    if (ActivityCompat.checkSelfPermission(mContext , Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    {
                        startActivity(callIntent);
                    }
                    break;

            }


            // Logged for any granted code, after any call has started.
            Log.i(MainApp.Tag, "Permission granted");
        } else {
            Log.i(MainApp.Tag, "Permission denied");
        }
    }

}
