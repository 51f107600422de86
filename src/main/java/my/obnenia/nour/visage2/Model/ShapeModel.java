package my.obnenia.nour.visage2.Model;

/**
 * A body shape of the edit-profile dialog: its name and drawable.
 */
public class ShapeModel {

    private final String Name;
    private final int Image;

    public ShapeModel(String id, String name, int image) {
        Name = name;
        Image = image;
    }

    public String getName() {
        return Name;
    }

    public int getImage() {
        return Image;
    }
}
