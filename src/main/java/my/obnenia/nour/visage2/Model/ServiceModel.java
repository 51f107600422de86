/*
 * Holds a service type's name, description and image address, together with the list of its
 * services.
 */
package my.obnenia.nour.visage2.Model;

import java.util.ArrayList;

/**
 * A service type with its services. Image_URL may be the text "null" when it has no image.
 */
public class ServiceModel {

    private final String Service_Type_Name;
    private final String Description;
    private final String Image_URL;
    /**
     * The list itself is kept, not a copy: getMineServiceModels returns the same ArrayList the
     * constructor got, so a change made through either is seen by both. Because it is an ArrayList
     * of Parcelable items, it can go straight into an Intent.
     */
    private final ArrayList<MineServiceModel> MineServiceModels;

    public ServiceModel(String service_Type_ID, String service_Type_Name, String description, String image_URL,
                        ArrayList<MineServiceModel> mineServiceModels) {
        Service_Type_Name = service_Type_Name;
        Description = description;
        Image_URL = image_URL;
        MineServiceModels = mineServiceModels;
    }

    public String getService_Type_Name() {
        return Service_Type_Name;
    }

    public String getDescription() {
        return Description;
    }

    public String getImage_URL() {
        return Image_URL;
    }

    public ArrayList<MineServiceModel> getMineServiceModels() {
        return MineServiceModels;
    }
}
