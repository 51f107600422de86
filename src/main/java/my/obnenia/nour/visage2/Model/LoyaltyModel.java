/*
 * Holds a loyalty service's ID, name, description and point cost, all as text and fixed at
 * construction.
 */
package my.obnenia.nour.visage2.Model;

/**
 * A service that can be had for loyalty points. Service_Points is the server's text.
 */
public class LoyaltyModel {

    private final String Service_ID;
    private final String Service_Name;
    private final String Description;
    /**
     * Kept as text, so comparing it with a user's point balance needs parsing first, for example
     * "150" to 150.
     */
    private final String Service_Points;

    public LoyaltyModel(String service_ID, String service_Name, String description, String service_Points) {
        Service_ID = service_ID;
        Service_Name = service_Name;
        Description = description;
        Service_Points = service_Points;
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

    public String getService_Points() {
        return Service_Points;
    }
}
