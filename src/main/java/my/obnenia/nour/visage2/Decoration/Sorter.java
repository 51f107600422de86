/*
 * Sorts lists of doctors and bookings in place with Collections.sort. Doctors go ascending by
 * getOrder(); bookings go descending by getReserv_Date(). Neither comparator checks for null
 * values.
 */
package my.obnenia.nour.visage2.Decoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import my.obnenia.nour.visage2.Model.BookingModel;
import my.obnenia.nour.visage2.Model.DoctorModel;

public class Sorter {

    /**
     * Sorts the list in place, ascending by getOrder().
     */
    public void sortDoctorsByOrder(ArrayList<DoctorModel> doctors) {
        Collections.sort(doctors, new Comparator<DoctorModel>() {
            @Override
            public int compare(DoctorModel doctor1, DoctorModel doctor2) {
                return doctor1.getOrder().compareTo(doctor2.getOrder());
            }
        });
    }
    public void sortBookingsByDate(ArrayList<BookingModel> bookings) {
        Collections.sort(bookings, new Comparator<BookingModel>() {
            @Override
            public int compare(BookingModel booking1, BookingModel booking2) {
                // The arguments are swapped, so the larger getReserv_Date() comes first. For
                // values A < B, compare(A, B) is positive, so B sorts ahead of A.
                return booking2.getReserv_Date().compareTo(booking1.getReserv_Date());
            }
        });
    }
}
