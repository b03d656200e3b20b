import javax.microedition.lcdui.Font;

/**
 * A text cell of a MenuScreen row.
 */
public class TextCell extends UiStyle {
    public String text;

    /** Text colour when the row is not selected. */
    public int foreground;

    /** Bidi base level for TextUtils.reorderBidi: 0 left-to-right, 1 right-to-left, -1 from the text. */
    public int textLevel;

    public TextCell(String text) {
        this(text, -1);
    }

    public TextCell(String text, int textLevel) {
        this(text, null, textLevel);
    }

    public TextCell(String text, int[] colors, int textLevel) {
        kind = 0;
        this.text = text;
        this.colors = colors;
        this.textLevel = textLevel;
    }

    public TextCell(String text, int[] colors, Font font, int foreground, int textLevel) {
        this(text, colors, textLevel);
        this.font = font;
        this.foreground = foreground;
    }
}
