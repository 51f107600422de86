/*
 * Holds one service's ID, name and description, and can be written to a Parcel and read back from
 * one. writeToParcel writes the three strings in a fixed order, and CREATOR rebuilds an instance
 * through the private constructor, which reads them in that same order.
 */
package my.obnenia.nour.visage2.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One service of a service type. Parcelable, as the list goes to MinService in an Intent.
 */
public class MineServiceModel implements Parcelable {

    private final String Service_ID;
    private final String Service_Name;
    private final String Description;

    public MineServiceModel(String service_ID, String service_Name, String description) {
        Service_ID = service_ID;
        Service_Name = service_Name;
        Description = description;
    }

    /**
     * The reads must follow the write order in writeToParcel: Parcel strings carry no field names,
     * so swapping two reads would swap the values.
     */
    private MineServiceModel(Parcel in) {
        Service_ID = in.readString();
        Service_Name = in.readString();
        Description = in.readString();
    }

    /**
     * Android looks for this field by the name CREATOR when it unparcels; newArray makes typed
     * arrays when a list is rebuilt.
     */
    public static final Creator<MineServiceModel> CREATOR = new Creator<MineServiceModel>() {
        @Override
        public MineServiceModel createFromParcel(Parcel in) {
            return new MineServiceModel(in);
        }

        @Override
        public MineServiceModel[] newArray(int size) {
            return new MineServiceModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Service_ID);
        dest.writeString(Service_Name);
        dest.writeString(Description);
    }

    public String getService_ID() {
        return Service_ID;
    }

    public String getService_Name() {
        return Service_Name;
    }

    public String getDescription() {
        return Description;
    }
}
