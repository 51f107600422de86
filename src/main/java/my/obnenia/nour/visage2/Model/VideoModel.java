package my.obnenia.nour.visage2.Model;

/**
 * A gallery video. Url is its YouTube embed address (".../embed/<id>").
 */
public class VideoModel {

    private final String Title;
    private final String Url;

    public VideoModel(String title, String url, String gallery_ID) {
        Title = title;
        Url = url;
    }

    public String getTitle() {
        return Title;
    }

    public String getUrl() {
        return Url;
    }
}
