import javax.microedition.lcdui.Image;

/**
 * An image cell of a MenuScreen row; a null image takes no room.
 */
public class ImageCell extends UiStyle {
    public Image image;

    public ImageCell(Image image) {
        this(image, null);
    }

    public ImageCell(Image image, int[] colors) {
        kind = 1;
        this.image = image;
        this.colors = colors;
    }
}
