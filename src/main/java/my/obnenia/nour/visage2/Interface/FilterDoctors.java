package my.obnenia.nour.visage2.Interface;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Model.DoctorModel;

/**
 * Implemented by MedicalStuff: the filter dialog's row at position was checked (Add) or unchecked.
 */
public interface FilterDoctors {
    ArrayList<DoctorModel> GetFilter(int position, boolean Add);
}
