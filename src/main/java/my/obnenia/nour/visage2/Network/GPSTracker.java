/*
 * Looks up a last known location once, when constructed, and exposes it; canGetLocation() tells
 * whether one was found. The context is kept so the settings dialog can be built later.
 */
package my.obnenia.nour.visage2.Network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's last known location, read once when made, from the first enabled provider that has
 * one. With none, the caller offers the location settings through showSettingsAlert().
 */
public class GPSTracker {

    private final Context mContext;
    private Location mLocation;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers. The first one with a fix ends the loop;
        // if none has a fix, mLocation ends up null.
        for (String provider : mLocationManager.getProviders(true)) {
            mLocation = mLocationManager.getLastKnownLocation(provider);
            if (mLocation != null) {
                break;
            }
        }
    }

    public boolean canGetLocation() {
        return mLocation != null;
    }

    /**
     * Precondition: canGetLocation() must be true, since mLocation is used without a check and a
     * null throws NullPointerException.
     */
    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    public void showSettingsAlert() {
        // Building the dialog on mContext needs a context that can show windows, such as an
        // Activity.
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
        mAlertDialog.setTitle("Location Settings");
        mAlertDialog.setMessage("Location is not enabled. Do you want to go to the settings?");
        mAlertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings. Nothing here reads the location again
                // afterwards, so a new GPSTracker is needed to pick up a fix.
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        mAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mAlertDialog.show();
    }
}
