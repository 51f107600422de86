/*
 * Holds one branch's ID, map position, phone, address and name as text, fixed at construction.
 */
package my.obnenia.nour.visage2.Model;

/**
 * One branch. Location is "latitude,longitude".
 */
public class BrancheModel {

    private final String Branch_ID;
    /**
     * To get coordinates, split at the comma and parse each half, so "30.1,31.3" gives latitude
     * 30.1 and longitude 31.3.
     */
    private final String Location;
    private final String Phone_No;
    private final String Address;
    private final String Branch_Name;

    public BrancheModel(String branch_ID, String location, String phone_No, String address, String branch_Name) {
        Branch_ID = branch_ID;
        Location = location;
        Phone_No = phone_No;
        Address = address;
        Branch_Name = branch_Name;
    }

    public String getBranch_ID() {
        return Branch_ID;
    }

    public String getLocation() {
        return Location;
    }

    public String getPhone_No() {
        return Phone_No;
    }

    public String getAddress() {
        return Address;
    }

    public String getBranch_Name() {
        return Branch_Name;
    }
}
