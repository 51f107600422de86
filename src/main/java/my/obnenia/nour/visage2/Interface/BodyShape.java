package my.obnenia.nour.visage2.Interface;

/**
 * Implemented by EditProfile: the body shape at this position of the dialog was chosen.
 */
public interface BodyShape {
    void SendPos(int position);
}
