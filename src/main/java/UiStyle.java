import javax.microedition.lcdui.Font;

/**
 * One cell of a MenuScreen row: its kind, font, fill colours and horizontal alignment.
 */
public class UiStyle {
    /** Cell kind: 0 text (TextCell), 1 image (ImageCell), 2 text field (TextField). */
    public int kind;

    /** The font of the cell; the list font unless a caller gives another. */
    public Font font = MenuScreen.createFont(64, 0, 0);

    /** Fill colours of the row when the row is drawn in its cells' colours. */
    public int[] colors;

    /** Horizontal alignment: 0 left, 1 right, 2 centre. */
    public int alignment;
}
