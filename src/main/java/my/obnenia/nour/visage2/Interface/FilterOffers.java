package my.obnenia.nour.visage2.Interface;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Model.OfferModel;

/**
 * Implemented by Offers: the filter dialog's row at position was checked (Add) or unchecked.
 */
public interface FilterOffers {
    ArrayList<OfferModel> GetFilter(int Position, boolean Add);
}
