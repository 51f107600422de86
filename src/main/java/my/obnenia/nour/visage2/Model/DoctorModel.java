/*
 * Holds a doctor's name, speciality, description, image address and display order, fixed at
 * construction.
 */
package my.obnenia.nour.visage2.Model;

/**
 * One doctor. The server's Order text is kept as a number, so the list sorts 9 before 10.
 */
public class DoctorModel {

    private final String Doctor_Name;
    private final String Speciality;
    private final String Doc_Description;
    private final String Image_Url;
    /**
     * Kept as an Integer, not text: compared as text, "10" would come before "9" because '1' is
     * less than '9'.
     */
    private final Integer Order;

    public DoctorModel(String doctor_ID, String speciality_ID, String doctor_Name, String speciality,
                       String doc_Description, String image_Url, String order) {
        Doctor_Name = doctor_Name;
        Speciality = speciality;
        Doc_Description = doc_Description;
        Image_Url = image_Url;
        // Integer.valueOf parses decimal text, so "12" becomes 12; null, empty or non-numeric text
        // throws NumberFormatException and no model is built.
        Order = Integer.valueOf(order);
    }

    public String getDoctor_Name() {
        return Doctor_Name;
    }

    public String getSpeciality() {
        return Speciality;
    }

    public String getDoc_Description() {
        return Doc_Description;
    }

    public String getImage_Url() {
        return Image_Url;
    }

    public Integer getOrder() {
        return Order;
    }
}
