/*
 * Holds one reservation as the server sent it, with every value kept as text, including cost,
 * rating, offer flag and status. Each field is final and set once in the constructor, so an
 * instance never changes after it is built, and screens read it only through the getters.
 */
package my.obnenia.nour.visage2.Model;

/**
 * One of the user's reservations. Reserv_Date is the server's "yyyy-MM-ddTHH:mm:ss" text, which
 * sorts by date as text.
 */
public class BookingModel {

    private final String Reservation_ID;
    private final String Service_Name;
    private final String Service_Image_URL;
    /**
     * The fields run from year down to second and each has a fixed width, so String.compareTo
     * orders two dates correctly: month 09 sorts before month 10 only because both use two digits.
     */
    private final String Reserv_Date;
    /**
     * Cost stays text, as does the rating below, so a caller that needs a number must parse it
     * itself.
     */
    private final String Reserv_Cost;
    private final String Branch_Name;
    private final String Is_Offer;
    private final String Offer_Name;
    private final String Overall_Rating;
    private final String Reserv_Status;

    public BookingModel(String reservation_ID, String service_Name, String service_Image_URL, String reserv_Date,
                        String reserv_Cost, String branch_ID, String branch_Name, String is_Offer, String offer_ID,
                        String offer_Name, String overall_Rating, String comment, String reserv_Status) {
        Reservation_ID = reservation_ID;
        Service_Name = service_Name;
        Service_Image_URL = service_Image_URL;
        Reserv_Date = reserv_Date;
        Reserv_Cost = reserv_Cost;
        Branch_Name = branch_Name;
        Is_Offer = is_Offer;
        Offer_Name = offer_Name;
        Overall_Rating = overall_Rating;
        Reserv_Status = reserv_Status;
    }

    public String getReservation_ID() {
        return Reservation_ID;
    }

    public String getService_Name() {
        return Service_Name;
    }

    public String getService_Image_URL() {
        return Service_Image_URL;
    }

    public String getReserv_Date() {
        return Reserv_Date;
    }

    public String getReserv_Cost() {
        return Reserv_Cost;
    }

    public String getBranch_Name() {
        return Branch_Name;
    }

    public String getIs_Offer() {
        return Is_Offer;
    }

    public String getOffer_Name() {
        return Offer_Name;
    }

    public String getOverall_Rating() {
        return Overall_Rating;
    }

    public String getReserv_Status() {
        return Reserv_Status;
    }
}
