package my.obnenia.nour.visage2.Decoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import my.obnenia.nour.visage2.Model.BookingModel;
import my.obnenia.nour.visage2.Model.DoctorModel;

public class Sorter {

    /**
     * Sorts the list in place, ascending by getOrder() rather than by any name field.
     */
    public void sortMovieByName(ArrayList<DoctorModel> movieDatas) {
        Collections.sort(movieDatas, new Comparator<DoctorModel>() {
            @Override
            public int compare(DoctorModel movie1, DoctorModel movie2) {
                return movie1.getOrder().compareTo(movie2.getOrder());
            }
        });
    }
    public void sortMovieByDate(ArrayList<BookingModel> movieDatas) {
        Collections.sort(movieDatas, new Comparator<BookingModel>() {
            @Override
            public int compare(BookingModel movie1, BookingModel movie2) {
                // The arguments are swapped, so the list ends up in descending reservation-date
                // order, with the latest first.
                return movie2.getReserv_Date().compareTo(movie1.getReserv_Date());
            }
        });
    }
}
