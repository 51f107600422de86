/*
 * One gallery photo's title and image address as text, fixed once built.
 */
package my.obnenia.nour.visage2.Model;

public class PhotoModel {

    private final String Title;
    private final String URL;

    public PhotoModel(String gallery_ID, String title, String url) {
        Title = title;
        URL = url;
    }

    public String getTitle() {
        return Title;
    }

    public String getURL() {
        return URL;
    }
}
