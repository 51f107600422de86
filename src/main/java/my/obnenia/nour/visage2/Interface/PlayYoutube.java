package my.obnenia.nour.visage2.Interface;

/**
 * Implemented by the screen that shows VideoAdapter's list: plays the YouTube video with this id.
 */
public interface PlayYoutube {
    void Play(String id);
}
