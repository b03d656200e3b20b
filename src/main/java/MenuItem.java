import java.io.IOException;
import java.util.Vector;

/**
 * One row of a MenuScreen: its cells (the first decides the row kind) and how the row is filled.
 */
public class MenuItem {
    /** UiStyle cells, drawn left to right. */
    public Vector cells = new Vector();

    /** A line is drawn under the row. */
    public boolean divider = true;

    /** A header, subtitle or footer row, filled in its first cell's colours. */
    public boolean standalone;

    /** Not filled unless selected. */
    public boolean plain = true;

    /** The check box state of a row of an ItemGroup. */
    public boolean checked;

    /**
     * Set by the screens that build text pages and check lists. MenuScreen does not read them:
     * every row can be selected, and a row is one line (callers wrap long text into rows).
     */
    public boolean selectable, multiline;

    public int[] colors;

    /** drawStyledRect style of the fill; 10 is a top-to-bottom gradient. */
    public int fillStyle = 10;

    /** Where the row was last drawn, for taps. */
    public Bounds bounds;

    /** The group the row belongs to, set by MenuScreen.addGroup. */
    public ItemGroup group;

    public MenuItem() {
    }

    /**
     * One cell per part: a part naming an icon ("/icons/....png") becomes an image cell, any
     * other part a text cell.
     */
    public MenuItem(String[] parts, int[] colors) {
        setStyle(colors, 10);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("/icons/")) {
                addCell(new ImageCell(TextUtils.loadIcon(parts[i]), colors));
            } else {
                addCell(new TextCell(parts[i], colors, TextUtils.hasBidiChars(parts[i]) ? 1 : 0));
            }
        }
    }

    /**
     * A row holding one text field with the given caption, text, input flags and maximum length.
     */
    public static MenuItem create(String caption, String text, int inputFlags, int maxLen) throws IOException {
        MenuItem item = new MenuItem();
        item.addCell(new TextField(maxLen, inputFlags, caption, text));
        return item;
    }

    public final void setStyle(int[] colors, int fillStyle) {
        this.colors = colors;
        this.fillStyle = fillStyle;
    }

    public final void addCell(UiStyle cell) {
        cells.addElement(cell);
    }

    /**
     * The text of a text cell or a text field, "" for anything else.
     */
    public final String textAt(int cell) {
        String text = "";
        if (cell > -1 && cell < cells.size()) {
            Object o = cells.elementAt(cell);
            if (o instanceof TextCell) {
                text = ((TextCell) o).text;
            } else if (o instanceof TextField) {
                text = ((TextField) o).getText();
            }
        }
        return text;
    }

    /**
     * The row's text field, or null.
     */
    public final TextField getValue() {
        for (int i = 0; i < cells.size(); i++) {
            if (cells.elementAt(i) instanceof TextField) {
                return (TextField) cells.elementAt(i);
            }
        }
        return null;
    }
}
