/*
 * Holds one offer's title, description, ID and image address, together with the service type it
 * belongs to. Every value is the server's text, kept as given and fixed at construction.
 */
package my.obnenia.nour.visage2.Model;

public class OfferModel {

    private final String Title;
    private final String Description;
    private final String Offer_ID;
    private final String Image_URL;
    /**
     * The name and ID of the offer's service type are set together and should name the same type.
     */
    private final String Service_Type_Name;
    private final String Service_Type_ID;

    public OfferModel(String title, String description, String offer_ID, String image_URL,
                      String service_Type_Name, String service_Type_ID) {
        Title = title;
        Description = description;
        Offer_ID = offer_ID;
        Image_URL = image_URL;
        Service_Type_Name = service_Type_Name;
        Service_Type_ID = service_Type_ID;
    }

    public String getTitle() {
        return Title;
    }

    public String getDescription() {
        return Description;
    }

    public String getOffer_ID() {
        return Offer_ID;
    }

    public String getImage_URL() {
        return Image_URL;
    }

    public String getService_Type_Name() {
        return Service_Type_Name;
    }

    public String getService_Type_ID() {
        return Service_Type_ID;
    }
}
