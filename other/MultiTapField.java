/*
 * Implements a keypad text field in which number keys cycle through the characters mapped to them,
 * and a mode key steps through the letter, digit and symbol modes listed in modeSequence. The text
 * is kept as a Vector of CharCell objects. paint must run before typing works: it stores the
 * PaintContext and geometry, and paintHeader (when focused and the context is not busy) both draws
 * the mode indicator and calls setupKeyMappings, so keyMappings stays all null until then.
 * keyPressed2 turns a key into pendingChars via nextChar, then commitChar inserts it or overwrites
 * the previous char during a tap cycle; they share lastKey, lastKeyCode, lastKeyTime and the cycle
 * counters. Painting runs fitCells then drawCells, which stores each visible cell's x; the caret,
 * scrolling and deletion read those x values, with -1 marking an undrawn cell.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Input field component; every paint helper and commitChar read ctx, x, y and width, so they only
 * work after paint has stored them.
 */
public class MultiTapField extends Component {
    // keys
    private final int clearKey = -8;
    /**
     * Raw key codes compared in keyPressed2: clearKey deletes the char before the cursor and
     * backKey advances the mode.
     */
    private final int backKey = -22;

    // modes: characters
    private final int modeLatin = 2;
    /**
     * The mode values only serve as switch labels in setupKeyMappings; paintHeader maps each
     * modeSequence char to one of them.
     */
    private final int modeHebrew = 4;
    private final int modeLatinExt = 6;
    private final int modeNumeric = 512;
    private final int modePassword = 1024;
    private final int modeSpecial = 2048;
    private final int modeSymbol = 4096;

    // internals
    private final int colorYellow = 0x00FFFF00;
    /**
     * In the header, green fills the box of the active mode and yellow fills the other boxes and
     * the symbol row.
     */
    private final int colorGreen  = 0x0000FF00;
    private final int captionGap = PaintContext.margin;
    /**
     * Inner gap in pixels between the box edge and the text; it also adds to the box height.
     */
    private final int padding;
    private final int lineHeight;

    public  Host host;
    private int x, y, width;
    /**
     * Extra downward offset for drawn chars, read from config in the constructor and forced to 2
     * on Config.iden; paintCaption subtracts it instead.
     */
    private int verticalShift;
    /**
     * Letter mapping used for the 'A' and 'a' modes; chosen once in the constructor.
     */
    private int alphaMode;
    /**
     * Constraint bits from the constructor: bit 2 and bit 4 select the mode sequence, bit 4 also
     * gives letter modes the modeSpecial key 1, bit 16 turns '9' into password digits, 0x20 sets
     * passwordMode.
     */
    public int flags;
    public final int maxLength;

    /**
     * Frame drawing parameters
     */
    private int fieldLeft, fieldRight;

    /**
     * Visible window over cells as the index range [scrollOffset, visibleEnd); fitCells recomputes
     * visibleEnd on each paint, while keys and deletion move scrollOffset.
     */
    private int scrollOffset = 0;
    private int visibleEnd = 0;
    /**
     * Number of cells the window moves per scroll step.
     */
    private int shiftStep = 5;
    /**
     * Caret position as a cell index, from 0 to cells.size(); chars are inserted at it and deleted
     * before it.
     */
    private int cursor = 0;
    /**
     * Current symbol page 1 to 3 while the mode is 'S', otherwise -1; it selects which ten chars
     * of charTable the keys produce.
     */
    private int symbolPage = -1;

    public String caption, hint = "";

    private String modeSequence = "Aa9";
    private int modeIndex = 0;
    /**
     * Key last seen by nextChar, used to tell a repeat press from a new key; reset to -1 when the
     * tap cycle restarts.
     */
    private int lastKey = -1;
    /**
     * Key of the previous keyPressed2 call; it is written after the key is handled, so nextChar
     * and commitChar compare against the prior press.
     */
    private int lastKeyCode = -1;
    /**
     * Position in the current key's char list; it runs from 1 to the mapping's count and wraps
     * back to 1.
     */
    private int cycleCount = 1;
    private int cycleLimit = -1;
    /**
     * Time of the last stored char, or -1 when the last press stored nothing; a repeat press
     * within multiTapTimeout ms of it overwrites instead of inserting.
     */
    private long lastKeyTime = -1L;
    private long multiTapTimeout = 1500L;

    private boolean focused = false;
    public  PaintContext ctx;
    /**
     * When set, cells not marked revealed are drawn and measured as '*'.
     */
    private boolean passwordMode = false;
    /**
     * Chars for key 1 in letter modes and the source of the symbol pages: pages 1, 2 and 3 take
     * chars 0–9, 10–19 and 20 onward.
     */
    private String charTable = ".,?!@'\"-_+:;&\\/()[]^%*#<=>${}1";
    /**
     * Char chosen by the current press, filled by nextChar or the iden pound key and always
     * emptied by commitChar and deleteChar.
     */
    private String pendingChars = "";

    /**
     * Slots 0–8 hold keys 1–9, slot 9 the star key and slot 10 key 0; slot 11 is set only to null
     * here.
     */
    private KeyMapping[] keyMappings = new KeyMapping[12];

    /**
     * CharCell list in typed order; drawCells reorders it only while drawing and restores it in
     * its finally block.
     */
    private Vector cells = new Vector();
    /**
     * Text buttons indicator
     */
    private Image icon = null;
    /**
     * 0 for left-to-right, 1 when the first char of the text is an RTL char; fitCells sets it and
     * it mirrors LEFT/RIGHT keys and anchors the text.
     */
    public byte direction = 0;

    /**
     * Key 0-9 as integer; char(s) assigned to key
     */
    private void setupKeyMappings(int mode, int caps) {
        // commonly used chars
        keyMappings[9] = new KeyMapping(this, Canvas.KEY_STAR, "*+", -1);
        // Slots 9 to 11 get defaults first; the mode switches below overwrite them where a mode
        // needs other chars or no key at all.
        keyMappings[10] = new KeyMapping(this, Canvas.KEY_NUM0, " ", -1);
        keyMappings[11] = null;
        // This switch fills slot 0 (key 1) and the star and zero slots; digit keys 2–9 are set in
        // the second switch.
        switch (mode) {
            case modeLatin:
            case modeHebrew:
            case modeLatinExt:
                keyMappings[0] = new KeyMapping(this, Canvas.KEY_NUM1, charTable, -1);
                keyMappings[10] = new KeyMapping(this, Canvas.KEY_NUM0, " 0", -1);
                break;
            case modeNumeric:
            case modePassword:
                keyMappings[0] = new KeyMapping(this, Canvas.KEY_NUM1, "1", -1);
                if(mode == modePassword) {
                    keyMappings[9] = new KeyMapping(this, Canvas.KEY_STAR, "*+pw#", -1);
                }
                else keyMappings[9] = null;
                keyMappings[10] = new KeyMapping(this, Canvas.KEY_NUM0, "0", -1);
                break;
           case modeSpecial:
                keyMappings[0] = new KeyMapping(this, Canvas.KEY_NUM1, "@.-_;,<>\"()1",-1);
                keyMappings[9] = null;
                keyMappings[10] = new KeyMapping(this, Canvas.KEY_NUM0, "0", -1);
                break;
           // Symbol mode clears star; its key 1 and key 0 are filled from the symbol page below.
           case modeSymbol:
                keyMappings[9] = null;
                keyMappings[11] = null;
                break;
        }

        // Keys 2–9: letter modes pass caps on to KeyMapping, while digit, Hebrew and symbol modes
        // pass -1.
        switch (mode) {
            case modeLatin:
            case modeSpecial:
                keyMappings[1] = new KeyMapping(this, Canvas.KEY_NUM2, "abc2", caps);
                keyMappings[2] = new KeyMapping(this, Canvas.KEY_NUM3, "def3", caps);
                keyMappings[3] = new KeyMapping(this, Canvas.KEY_NUM4, "ghi4", caps);
                keyMappings[4] = new KeyMapping(this, Canvas.KEY_NUM5, "jkl5", caps);
                keyMappings[5] = new KeyMapping(this, Canvas.KEY_NUM6, "mno6", caps);
                keyMappings[6] = new KeyMapping(this, Canvas.KEY_NUM7, "pqrs7", caps);
                keyMappings[7] = new KeyMapping(this, Canvas.KEY_NUM8, "tuv8", caps);
                keyMappings[8] = new KeyMapping(this, Canvas.KEY_NUM9, "wxyz9", caps);
                break;
           case modeLatinExt:
                keyMappings[1] = new KeyMapping(this, Canvas.KEY_NUM2,
                        "abc\u00e1\u00e0\u0103\u00e2\u00e5\u00e4\u00e3\u0105\u0101\u00e6\u0107\u010d\u010b\u00e72", caps);
                keyMappings[2] = new KeyMapping(this, Canvas.KEY_NUM3, "def\u010f\u0111\u00f0\u00e9\u00e8\u00ea\u011b\u00eb\u0119\u0113\u01173", caps);
                keyMappings[3] = new KeyMapping(this, Canvas.KEY_NUM4, "ghi\u011f\u0121\u0123\u0127\u00ed\u00ec\u00ee\u00ef\u012f\u012b\u01314", caps);
                keyMappings[4] = new KeyMapping(this, Canvas.KEY_NUM5, "jkl\u0137\u013a\u013e\u013c\u01425", caps);
                keyMappings[5] = new KeyMapping(this, Canvas.KEY_NUM6,
                        "mno\u0144\u0148\u00f1\u0146\u00f3\u00f2\u00f4\u00f6\u0151\u00f5\u014d\u00f8\u01536", caps);
                keyMappings[6] = new KeyMapping(this, Canvas.KEY_NUM7, "pqrs\u0155\u0159\u0157\u015b\u0161\u015f\u0219\u00df7", caps);
                keyMappings[7] = new KeyMapping(this, Canvas.KEY_NUM8, "tuv\u0165\u021b\u00fa\u00f9\u00fbu\u00fc\u0171\u0173\u016b8", caps);
                keyMappings[8] = new KeyMapping(this, Canvas.KEY_NUM9, "wxyz\u00fd\u017a\u017e\u017c\u00fe9", caps);
                break;
           case modeNumeric:
           case modePassword:
                keyMappings[1] = new KeyMapping(this, Canvas.KEY_NUM2, "2", -1);
                keyMappings[2] = new KeyMapping(this, Canvas.KEY_NUM3, "3", -1);
                keyMappings[3] = new KeyMapping(this, Canvas.KEY_NUM4, "4", -1);
                keyMappings[4] = new KeyMapping(this, Canvas.KEY_NUM5, "5", -1);
                keyMappings[5] = new KeyMapping(this, Canvas.KEY_NUM6, "6", -1);
                keyMappings[6] = new KeyMapping(this, Canvas.KEY_NUM7, "7", -1);
                keyMappings[7] = new KeyMapping(this, Canvas.KEY_NUM8, "8", -1);
                keyMappings[8] = new KeyMapping(this, Canvas.KEY_NUM9, "9", -1);
                break;
           case modeHebrew:
                keyMappings[1] = new KeyMapping(this, Canvas.KEY_NUM2, "\u05d3\u05d4\u05d52", -1);
                keyMappings[2] = new KeyMapping(this, Canvas.KEY_NUM3, "\u05d0\u05d1\u05d23", -1);
                keyMappings[3] = new KeyMapping(this, Canvas.KEY_NUM4, "\u05de\u05dd\u05e0\u05df4", -1);
                keyMappings[4] = new KeyMapping(this, Canvas.KEY_NUM5, "\u05d9\u05db\u05da\u05dc5", -1);
                keyMappings[5] = new KeyMapping(this, Canvas.KEY_NUM6, "\u05d6\u05d7\u05d86", -1);
                keyMappings[6] = new KeyMapping(this, Canvas.KEY_NUM7, "\u05e8\u05e9\u05ea7", -1);
                keyMappings[7] = new KeyMapping(this, Canvas.KEY_NUM8, "\u05e6\u05e5\u05e78", -1);
                keyMappings[8] = new KeyMapping(this, Canvas.KEY_NUM9, "\u05e1\u05e2\u05e4\u05e39", -1);
                break;
            case modeSymbol:
                // Only pages 1 to 3 give a string long enough for the charAt calls below; nextMode
                // sets page 1 whenever it enters 'S'.
                String resource = "";
                switch (symbolPage) {
                    case 1:
                        resource = charTable.substring(0,10);
                        break;
                    case 2:
                        resource = charTable.substring(10,20);
                        break;
                    case 3:
                        resource = charTable.substring(20);
                        break;
                }
                // Each page maps its char 0 to key 0 and chars 1–9 to keys 1–9, one char per key,
                // so no tap cycle occurs in symbol mode.
                keyMappings[0] = new KeyMapping(this, Canvas.KEY_NUM1, "" + resource.charAt(1), -1);
                keyMappings[1] = new KeyMapping(this, Canvas.KEY_NUM2, "" + resource.charAt(2), -1);
                keyMappings[2] = new KeyMapping(this, Canvas.KEY_NUM3, "" + resource.charAt(3), -1);
                keyMappings[3] = new KeyMapping(this, Canvas.KEY_NUM4, "" + resource.charAt(4), -1);
                keyMappings[4] = new KeyMapping(this, Canvas.KEY_NUM5, "" + resource.charAt(5), -1);
                keyMappings[5] = new KeyMapping(this, Canvas.KEY_NUM6, "" + resource.charAt(6), -1);
                keyMappings[6] = new KeyMapping(this, Canvas.KEY_NUM7, "" + resource.charAt(7), -1);
                keyMappings[7] = new KeyMapping(this, Canvas.KEY_NUM8, "" + resource.charAt(8), -1);
                keyMappings[8] = new KeyMapping(this, Canvas.KEY_NUM9, "" + resource.charAt(9), -1);
                keyMappings[10] = new KeyMapping(this, Canvas.KEY_NUM0, "" + resource.charAt(0), -1);
               break;
        }
    } //setupKeyMappings

    /**
     * Constructor.
     *
     * @param incoming maximum length
     */
    public MultiTapField(int incoming, int constraints, String caption, String text) {
        // A constraint of exactly 32 is rejected through sneakyThrow, so passwordMode below is
        // only set when 0x20 comes with other bits, such as 0x22.
        if(constraints == 32) throw sneakyThrow(new IOException("Invalid constraint arrived"));
        this.componentType = 2;
        this.maxLength = incoming;
        this.padding = 4;
        this.lineHeight = textFont.getHeight();
        this.flags = constraints;
        // Bit 0x20 masks the text; chars show only while their cell is marked revealed.
        passwordMode = (this.flags & 0x20) == 32;
        this.caption = caption;
        // Config can give a vertical text offset; iden devices always use 2.
        verticalShift = Util.getInt("FONT_VERTICAL_SHIFT", 0);
        if(Config.iden) {
            verticalShift = 2;
        }
        setText(text == null? "" : text);
        loadIcon();
        alphaMode = TextUtils.isHebrewEnabled()? modeLatin : modeLatinExt;
        // The mode sequence is picked by the lowest listed flag bit; with none of bits 2, 4, 8 or
        // 16 it keeps "Aa9".
        if((this.flags & 2) == 2) {
           modeSequence = "Aa" + (alphaMode != modeLatinExt? "\u05d09S" : "9S");
        }
        else if((this.flags & 4) == 4) {
           modeSequence = "Aa9";
        }
        else if((this.flags & 8) == 8 ||
                (this.flags & 0x10) == 16)
        {
            modeSequence = "9";
        }
    }

    public final void setFocused(boolean state) {
        focused = state;
    }

    /**
     * Set the text string (mutable).
     * @param str string from external world.
     */
    public final void setText(String str) {
        // maxLength caps the stored text: the string is cut to the limit Util.limit returns when
        // that is below its length.
        int len = str.length();
        int highest = Util.limit(maxLength, len);
        // Empty input replaces cells with a new empty Vector; cursor and scrollOffset keep their
        // values.
        if (len <= 0) { // empty
            cells = new Vector();
            return;
        } else {
            if (highest < len) {
                // cut extra chars
                str = str.substring(0, highest);
            }
            // TextUtils.fillCells fills the cell list from the cut string.
            TextUtils.fillCells(str, cells);
        }
    }

    public final String toString() {
        String s = "";
        // Builds the text from the cells in stored order, which is typed order outside drawCells.
        int lim = cells.size();
        for(int i =0; i < lim; i++) {
            s += ((CharCell) cells.elementAt(i)).ch;
        }
        return s;
    }

    public final String getText() {
        return toString();
    }

    /**
     * Height of the input box plus the caption line, if any.
     */
    public final int getPreferredHeight() {
        // Example with lineHeight 16 and padding 4: 16 + 4 + 3 = 23 without a caption and 39 with
        // one.
        return lineHeight + padding + 3 + (caption != null && caption.length() > 0? lineHeight : 0);
    }

    /**
     * Direction of the cell at index, or of the one before it near the end.
     */
    private byte cellFlagAt(int index) {
        // Example with 3 cells: index 0 or 1 reads its own cell, while index 2 or 3 reads cell 1;
        // with 1 cell every index reads cell 0.
        CharCell c;
        byte flag = 0;
        if(cells.size() > 0) {
            if(index + 1 < cells.size()) {
                c = (CharCell) cells.elementAt(index);
            }
            else if(index - 1 >= 0) {
                c = (CharCell) cells.elementAt(index-1);
            }
            else {
                c = (CharCell) cells.elementAt(0);
            }
            flag = c.dir;
        }
        return flag;
    }

    /**
     * Paint TextField mode indicator in the header and select key mappings for the current mode.
     */
    private void paintHeader() {
        // Unfocused fields draw no header and set no key mappings.
        if (!focused) return; // paint only if has focus
        try {
            Font f;
            String s;
            char ch = '0';
            int i, len;
            PaintContext g = this.ctx;
            // Header height; icon and boxes are centred on half of it.
            int h = g.headerBottom - g.headerTop;
            PaintContext.fillHeader(g.graphics,
                    0, 0, Config.screenWidth, h,
                    PaintContext.headerColorTop,
                    PaintContext.headerColorBottom
            );
            int stringY = h / 2;
            int bound = Config.screenWidth - PaintContext.margin;
            int chOffset;
            int dx = 5;
            int l = modeSequence.length();
            // Text starts 5 px past the icon, or past x when there is no icon; in RTL it starts 5
            // px left of the icon at the right bound.
            int stringX =  icon == null?
                    (PaintContext.textDirection == 0? x + dx : bound - dx)
                    : PaintContext.textDirection == 0?
                         x + icon.getWidth() + dx : bound - icon.getWidth() - dx;
            if(icon != null) {
                g.graphics.drawImage(icon,
                    PaintContext.textDirection == 0?
                            x : bound - icon.getWidth(),
                    stringY - icon.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT
                );
            }
            if(AppConfig.plainHeaderFont) {
                 f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            }
            else {
                f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
            g.graphics.setFont(f);
            int fHeight = f.getHeight();
            int fHalf = fHeight / 2;
            // Every mode but 'S' draws one boxed char per mode; 'S' draws the current symbol page
            // with an icon under each char.
            if(modeSequence.charAt(modeIndex)!= 'S') {
                stringY -= fHalf;

                if(PaintContext.textDirection == 1) {
                    // In RTL, stringX moves left by the total box width (each char's width plus 4)
                    // so that the boxes end at the start point.
                    stringX -= (f.stringWidth(modeSequence) + (4 * l));
                }
                for(i = 0; i < l; i++) {
                    ch = modeSequence.charAt(i);
                    chOffset = f.charWidth(ch) + 4;
                    g.graphics.setColor(i == modeIndex? colorGreen : colorYellow);
                    g.graphics.fillRect(stringX, stringY, chOffset, fHeight);
                    g.graphics.setColor(0);
                    g.graphics.drawRect(stringX, stringY, chOffset, fHeight);
                    // Draw char
                    boolean stub = Config.iden && ch == '\u05d0';
                    g.graphics.setFont(stub? Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_PLAIN, f.getSize()) : f);
                    g.graphics.drawChar(ch, stringX + 3,
                             Config.iden && ch != '\u05d0'? stringY + verticalShift : stringY,
                             Graphics.LEFT | Graphics.TOP);
                    stringX += chOffset;
                } //i
            } //font processing
            else {
                // TopY = 1 + Height (h) - (Em2Height + IconHeight)
                // All icons have same height
                int iconH = Util.loadImage("/icons/0edit.png").getHeight();
                // Centres the char row plus icon row in the header. Example: h = 40, font 16, icon
                // 12 gives rowH = 1 + 40 - 31 = 10 and stringY = 5.
                int rowH = 1 + h - (fHeight + iconH + 3);
                stringY = rowH / 2; //center Y
                Image symIcon;

                // all symbols in line, so:
                switch (symbolPage) {
                    case 1:
                        s = charTable.substring(0,10);
                        break;
                    case 2:
                        s = charTable.substring(10,20);
                        break;
                    case 3:
                        s = charTable.substring(20);
                        break;
                    default:
                        s = "";
                }
                // Same page split as setupKeyMappings, so each drawn char sits over the icon of
                // the key that types it.
                len = s.length();
                if(PaintContext.textDirection == 1) {
                    stringX -= (f.stringWidth(s) + (4 * len));
                }
                for(i = 0; i < len; i++) {
                    ch = s.charAt(i);
                    // Icon position i matches the key order of the page: icon 0 for key 0, then
                    // keys 1 to 9.
                    symIcon = Util.loadImage("/icons/" + i + "edit.png");
                    chOffset = f.charWidth(ch) + 4;
                    g.graphics.setColor(colorYellow);
                    g.graphics.fillRect(stringX, stringY, chOffset, fHeight);
                    g.graphics.setColor(colorGreen);
                    g.graphics.fillRect(stringX, stringY + fHeight,
                            chOffset, iconH + 3); // IconHeight + ButtonDist
                    // Draw borders
                    g.graphics.setColor(0);
                    g.graphics.drawRect(stringX, stringY, chOffset, fHeight);
                    g.graphics.drawRect(stringX, stringY + fHeight, chOffset, iconH + 3);
                    // Paint char and icon
                    g.graphics.drawChar(ch, stringX + 3, verticalShift > 0?
                            stringY + verticalShift : stringY - 1,
                            Graphics.LEFT | Graphics.TOP
                    );
                    g.graphics.drawImage(symIcon,
                            stringX + 1 + chOffset / 2,
                            stringY + fHeight + 2, Graphics.HCENTER | Graphics.TOP
                    );
                    stringX += chOffset;
                } //i chars
            }
            // Chooses the key mappings for the mode just drawn; typing uses whatever mapping the
            // last focused, non-busy paint selected.
            ch = modeSequence.charAt(modeIndex);
            switch(ch) {
                case 'a':
                case 'A':
                    // Lower-case 'a' passes caps 1 and 'A' passes 0; flag bit 4 swaps the letter
                    // layout for modeSpecial.
                    int caps = ch == 'a'? 1 : 0;
                    setupKeyMappings((this.flags & 4) == 4? modeSpecial : alphaMode,
                                caps);
                    break;
                case 'S':
                    setupKeyMappings(modeSymbol, 1);
                    break;
                case '9':
                    // Flag bit 16 gives password digits, whose star key keeps a char list; plain
                    // numeric mode has no star mapping.
                    if((this.flags & 0x10) == 16) {
                        setupKeyMappings(modePassword, 1);
                    }
                    else {
                        setupKeyMappings(modeNumeric, 1);
                    }
                    break;
                case '\u05d0':
                    setupKeyMappings(modeHebrew, 1);
                    break;
            }
        }
        catch(Exception e) {
            // Any drawing failure is rethrown as an IOException; paint catches and logs it.
            throw sneakyThrow(new IOException("paintHeader(): " + e));
        }
    } //paintHeader

    /**
     * Paint the caption above the input box.
     */
    private void paintCaption() {
        int captionY;
        if(caption == null || caption.length() < 1) return;
        try {
                PaintContext g = this.ctx;
                // Caption anchor is the left edge for LTR and the right edge (x + width) for RTL,
                // matching the anchor flag below.
                int x = PaintContext.textDirection == 0? this.x : this.x + width;
                // Cancels the offset that drawCells adds to text.
                captionY = y - verticalShift;
                g.graphics.setColor(PaintContext.captionColor);
                g.graphics.setFont(textFont);
                g.drawText(g.graphics, TextUtils.toDisplayOrder(caption, (byte) PaintContext.textDirection),
                        -2, x,
                        captionY,
                        Graphics.TOP | (PaintContext.textDirection == 0?
                               Graphics.LEFT : Graphics.RIGHT)
                );
        }
        catch (Exception e) {
            throw sneakyThrow(new IOException("paintCaption(): " + e));
        }
    } //paintCaption

    /**
     * Detect text direction and compute the visible range of cells.
     */
    private void fitCells() {
        String s = toString();
        String s0 = "";
        // Width available for text. Example: width 100 and padding 4 give 100 - 8 - 2 = 90 px.
        int contentX = width - 2 * padding - 2;
        int l = cells.size(), px;
        // Only the first char decides direction; a text starting with a Latin char stays LTR even
        // if it contains RTL chars.
        direction = 0;
        if(s.length() > 0) {
            if(Util.isRtlChar(s.charAt(0))) direction = 1;
        }
        if(Util.hasRtl(s)) {
            s = TextUtils.toVisualOrder(s);
        }
        // Measures masked text as drawn, so a hidden password is measured in '*' widths rather
        // than real char widths.
        if(passwordMode) {
           for(int i = 0; i < l; i++) {
               CharCell cell = (CharCell) cells.elementAt(i);
               s0 += cell.revealed? s.charAt(i) : '*';
           }
           s = s0;
        }
        // Once scrolled or too wide, visibleEnd grows one cell at a time from scrollOffset and
        // stops at the first end whose text exceeds contentX.
        if(scrollOffset > 0 || textFont.stringWidth(s) >= contentX) {
            visibleEnd = 0;
            px = 0;
            while(visibleEnd < l) {
                visibleEnd = scrollOffset + px;
                String t = s.substring(scrollOffset, visibleEnd);
                if(textFont.stringWidth(t) > contentX) return;
                px++;
            }
            return;
        }
        // Text fits unscrolled, so all cells are shown from index 0.
        scrollOffset = 0;
        visibleEnd = l;
    }

    /**
     * Paint the input box and, optionally, its text.
     * @param paintText whether chars are drawn or only positioned
     */
    private void paintInput(boolean paintText) {
        try {
            PaintContext g = this.ctx;
            // The box sits below the caption line and gap when there is a caption.
            int top = y + (caption != null && caption.length() > 0? lineHeight + captionGap : 0);
            int bottom = top + lineHeight + padding;
            fieldLeft = x;
            fieldRight = fieldLeft + width;
            g.graphics.setColor(PaintContext.inputColor);
            g.graphics.fillRect(fieldLeft, top, fieldRight - fieldLeft, bottom - top);
            g.graphics.setFont(textFont);
            g.graphics.setColor(0);
            // fitCells must run first: it sets direction, which picks the anchor here, and the
            // visible range drawCells iterates.
            fitCells();
            if(direction == 0) {
                drawCells(fieldLeft + padding, top,
                        Graphics.TOP | Graphics.LEFT,
                        paintText
                );
            }
            else {
                drawCells(fieldRight - padding, top,
                        Graphics.TOP | Graphics.RIGHT,
                        paintText
                );
            }
            g.graphics.drawRect(fieldLeft, top, fieldRight - fieldLeft, bottom - top);
            // Focus is shown as a second rectangle one pixel outside the box.
            if(focused)
            g.graphics.drawRect(fieldLeft - 1, top - 1,
                fieldRight - fieldLeft + 2, bottom - top + 2
            );
        }
        catch (Exception e) {
            throw sneakyThrow(new IOException("paintInput(): " + e));
        }
    } //paintInput()

    /**
     * Paint caret always (if has focus)
     */
    private void paintCaret() {
        if(!focused) return;
        try {
            PaintContext g = this.ctx;
            int caretH = 4;
            int yDist = 3;
            int l = cells.size();
            int beginX = fieldLeft + padding;
            int shift = 0;
            // With the cursor past the last cell, the caret goes after that cell: its x plus its
            // char width, negated for RTL cells.
            boolean endOfText = cursor >= l;
            if(l > 0) {
                CharCell cell = (CharCell) cells.elementAt(endOfText? l - 1 : cursor);
                shift = textFont.charWidth(cell.ch) * (cell.dir == 0? 1 : -1);
                beginX = cell.x;
            }
            // Caret x comes from the x drawCells stored; a cell outside the visible window keeps
            // -1 there.
            shift = beginX + (endOfText? shift : 0);
            int top = y + (caption != null && caption.length() > 0? lineHeight + captionGap : 0) + padding / 2;
            int bottom = top + lineHeight;
            g.graphics.setColor(0);
            g.graphics.drawLine(shift, top, shift, top + yDist);
            g.graphics.drawLine(shift, bottom - yDist - 1, shift, bottom);
            // The caret triangle points right for direction 0 and left otherwise, read via
            // cellFlagAt.
            if(cellFlagAt(cursor) == 0) {
                g.graphics.fillTriangle(shift, bottom - caretH, shift, bottom, shift + caretH, bottom - caretH/2);
            }
            else {
                g.graphics.fillTriangle(shift, bottom - caretH, shift, bottom, shift - caretH, bottom - caretH/2);
            }
        } catch (Exception e) {
            throw sneakyThrow(new IOException("paintCaret(): " + e));
        }
    } //paintCaret

    /**
     * Paint field. ListOwner reference is needed!
     *
     * @param ctx Owner
     * @param x source x
     * @param y source y
     * @param ax field width
     */
    public final void paint(PaintContext ctx, int x, int y, int ax) {
        try {
            // Without a context nothing is stored or drawn; the exception only reaches the log
            // below.
            if (ctx == null) {
                throw new IOException("ListEx as owner not arrived");
            }
            this.ctx = ctx;
            this.x = x; this.y = y; width = ax;

            // While the context is busy only the caption and box are redrawn; header, key mappings
            // and caret wait for a later paint.
            if(!ctx.isBusy()) {
                paintHeader();
            }
            paintCaption();
            paintInput(true);

            if(!ctx.isBusy()) {
                paintCaret();
            }
        } catch (Exception e) {
           Util.log("TextField.paint(): " + e);
        }
    } //paint

    protected final void sizeChanged(int width, int height) {

    }

    /**
     * Switch to the next symbol page, or to the next mode of the mode sequence.
     */
    private void nextMode() {
         // Symbol pages 1 and 2 advance the page; leaving page 3, or any non-symbol mode, moves to
         // the next mode char.
         if(symbolPage > 0 && symbolPage < 3) { // and in symbol mode
            symbolPage++;
            return;
        }
        else symbolPage = -1;
        int l = modeSequence.length();
        // Entering 'S' starts at page 1; after the last mode the index wraps to 0. Example with
        // "Aa9S": A, a, 9, S1, S2, S3, A.
        if(modeIndex < l - 1) {
            modeIndex++;
            if(modeSequence.charAt(modeIndex) == 'S') symbolPage = 1;
        }
        else {
            modeIndex = 0;
        }
    }

    /**
     * Return char for key code
     */
    private String nextChar(int key) {
        String s = "";
        KeyMapping current = null;
        boolean exist = false;
        // Linear search over the 12 slots; null slots are skipped, and a key with no mapping
        // leaves exist false.
        for (int i = 0; i < keyMappings.length; i++) {
            current = keyMappings[i];
            if (current != null && current.key == key) {
                exist = true;
                break;
            }
        }
        long current_time = System.currentTimeMillis();
        // The cycle restarts after multiTapTimeout ms since the last stored char, on a key other
        // than the previous press, or when the last mapping had at most one char.
        if (current_time - lastKeyTime >= multiTapTimeout ||
            key != lastKeyCode || cycleLimit <= 1)
        {
            lastKey = -1;
            cycleCount = 1;
            cycleLimit = -1;
        }
        if (exist) {
            cycleLimit = current.count;
            // A key that differs from lastKey starts at char 1; a repeat advances and wraps after
            // current.count. Example with count 4: 1, 2, 3, 4, 1.
            if (key != lastKey) {
                // new key
                cycleCount = 1;
            } else {
                // previous key
                if (cycleCount < current.count) {
                    cycleCount++;
                } else {
                    cycleCount = 1;
                }
            }
            // The returned string is the char KeyMapping gives for cycleCount.
            s = current.charAt(cycleCount);
        }
        else {
             cycleLimit = -1;
        }
        // Recorded even for unmapped keys, so a later press of the same key counts as a repeat
        // only if the reset test above also passes.
        lastKey = key;
        return s;
    } //nextChar

    /**
     * Insert the pending char as a new cell, or replace the last char while multi-tapping.
     */
    private void commitChar(int key, boolean clear) {
        long current_time = System.currentTimeMillis();
        int l = cells.size();
        int target = -1;
        // Once the field holds maxLength cells only a repeat tap, replacing the char it typed, is
        // stored; an empty pendingChars (unmapped key) stores nothing either.
        boolean cycling = (clear && lastKeyTime != -1L) || !(current_time - lastKeyTime >= multiTapTimeout ||
               key != lastKeyCode || cycleLimit <= 1);
        // cycling negates nextChar's reset test, evaluated after nextChar set cycleLimit. Example:
        // pressing key 2 twice within 1500 ms in letter mode makes the second press overwrite the
        // first char.
        if(pendingChars.length() > 0 && (l < maxLength || cycling)) {
            char ch = pendingChars.charAt(0);
            if(!cycling) {
                target = cursor;
                // A new cell goes in at the cursor, before any char already there.
                cells.insertElementAt(new CharCell(ch, target), target);
                // TextUtils.fillCells is run again on the whole text so the cells match it after
                // the insertion.
                TextUtils.fillCells(getText(), cells);
                visibleEnd++;
                // Lays the text out again without drawing chars, so the new cell's x is known for
                // the edge test below.
                paintInput(false);
                int dx = 2 * textFont.charWidth('W');
                CharCell cell = (CharCell) cells.elementAt(cursor);
                // scroll when the new char reaches the edge
                if((direction == 0 && cell.x >= fieldRight - dx) ||
                   (direction == 1 && cell.x <= fieldLeft + dx))
                {
                    scrollOffset += shiftStep;
                }
                // The cursor follows the inserted char.
                cursor++;
            }
            else { //in-place
                // A repeat tap overwrites the char just before the cursor, which the previous tap
                // inserted.
                if(cursor > 0) {
                   target = cursor - 1;
                   ((CharCell) cells.elementAt(target)).ch = ch;
                }
                else {
                   // With the cursor at 0 there is no previous char, so the cell is appended
                   // instead.
                   target = 0;
                   cells.addElement(new CharCell(ch, target));
                }
            }
            // Marks the written char revealed so a password shows it until the next key press
            // hides it again.
            if(target != -1)
            ((CharCell) cells.elementAt(target)).revealed = true;
        }
        // Set after both branches so the next tap measures its timeout from this press; a press
        // that stored nothing leaves no window, so the next tap cannot overwrite an older char.
        lastKeyTime = target == -1? -1L : System.currentTimeMillis();
        // pendingChars is single-use; each press must produce its char again through nextChar.
        pendingChars = "";
    } //commitChar

    public final void deleteChar() {
            pendingChars = "";
            // Deleting at cursor 0 does nothing apart from clearing pendingChars.
            if(cursor - 1 > -1) {
                // x is taken before removal; a char outside the visible window has -1 and so also
                // scrolls back.
                int dropX = ((CharCell) cells.elementAt(cursor - 1)).x;
                cells.removeElementAt(cursor - 1);
                TextUtils.fillCells(getText(), cells);
                if(cursor > 0) cursor--;
                // scroll back when the removed char was near the left edge
                if(scrollOffset > 0 && dropX <= fieldLeft + 2 * textFont.charWidth('W')) {
                    // Scrolls back by shiftStep when more than that remains, else by 1. Example:
                    // offset 7 becomes 2, offset 3 becomes 2.
                    scrollOffset -= scrollOffset > shiftStep ? shiftStep : 1;
                }
            }
    }

    protected final void keyPressed2(int key, int action) {
        try {
        // Every key press first re-hides revealed password chars, so only the char stored by this
        // press stays visible.
        updateCells(0, 1);
        switch(key) {
            case backKey:
                nextMode();
                break;
            case clearKey:
                 deleteChar();
                break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_STAR:
                // Digit and star keys type chars, so the cursor switch below ignores them whatever
                // action was passed.
                action = -1;
                // On iden the star key deletes instead of typing.
                if(key == Canvas.KEY_STAR && Config.iden) {
                    deleteChar();
                    break;
                }
                // nextChar must run before commitChar: commitChar reads the cycleLimit that
                // nextChar sets.
                pendingChars = nextChar(key);
                commitChar(key, false);
                break;
            case Canvas.KEY_POUND:
                // On iden pound inserts a space; elsewhere it advances the mode like backKey.
                if(Config.iden) {
                   pendingChars = " ";
                   commitChar(key, false);
                }
                else nextMode();
                break;

       } //switch
       // Updated last so the next press compares against this key.
       lastKeyCode = key;
       // In RTL text LEFT and RIGHT are swapped, so the cursor moves toward the visual left or
       // right.
       if(action == Canvas.LEFT ||
          action == Canvas.RIGHT) {
            action = direction == 0?
                action : (action == Canvas.LEFT?
                    Canvas.RIGHT : Canvas.LEFT);
       }
       switch(action) {
                case Canvas.LEFT:
                    if(cursor > 0) cursor--;
                    // Scrolls back when the cursor reaches 0 or the cell before it was not drawn,
                    // never below offset 0.
                    if(scrollOffset > 0 &&
                        (cursor - 1 < 0 || ((CharCell) cells.elementAt(cursor - 1)).x == -1)
                    )
                        scrollOffset = Math.max(0, scrollOffset - shiftStep);
                   break;
                case Canvas.RIGHT:
                    int count = cells.size();
                    if(cursor < count) cursor++;
                    // Scrolls forward when the cell after the new cursor was not drawn in the last
                    // paint.
                    if(cursor + 1 < count && ((CharCell) cells.elementAt(cursor + 1)).x == -1) {
                       scrollOffset += shiftStep;
                   }
                   break;
       } //switch
       }
       catch(Exception e) {
           Util.log("keyPressed(" + key + ", " + action  + "): " + e);
       }
    } //keyPressed

    /**
     * Draw the visible cells and store their x positions.
     */
    private void drawCells(int x, int y, int anchor, boolean paintText) {
        int ctrlModel = Graphics.TOP;
        boolean rtl, special;
        int w;
        int l = cells.size();
        // The vertical shift applies only to top-anchored text.
        if(verticalShift > 0 && ((anchor & 0x70) == Graphics.TOP)) {
            y += verticalShift;
        }
        // Every x becomes -1 first, so only the cells drawn below get a position; others read as
        // off-window.
        updateCells(0, 2);
        PaintContext g = this.ctx;
        switch(anchor & 0x70) {
            case Graphics.TOP:
                ctrlModel = Graphics.TOP;
                break;
            case Graphics.BOTTOM:
                ctrlModel = Graphics.BOTTOM;
                break;
            case Graphics.BASELINE:
                ctrlModel = Graphics.BASELINE;
                break;
        }
        int alignModel = anchor & 0xc;
        boolean dirText = Util.hasRtl(getText());
        // right alignment marks rtl behavior
        rtl = alignModel == Graphics.RIGHT;
        // Text with RTL chars is drawn in the order reorderCells builds from the cells' frontOrder
        // values.
        if(dirText) {
           reorderCells(true, rtl);
        }
        try {
            // Only the window set by fitCells is drawn, capped at the cell count.
            for(int i = scrollOffset; i < Math.min(visibleEnd, l); i++) {
                CharCell c = (CharCell) cells.elementAt(i);
                special = Util.isRtlChar(c.ch);
                w = textFont.charWidth(c.ch);
                // Stored x depends on the char and the layout: a non-RTL char in RTL layout
                // records x minus its width, an RTL char in LTR layout records x plus its width.
                c.x = rtl?
                         (!special? x-w : x) :
                        (special? x + w : x);
                char ch = c.ch;
                if(passwordMode && !c.revealed) {
                    ch = '*';
                }
                if(paintText) g.graphics.drawChar(ch, x, y, alignModel | ctrlModel);
                // The pen moves by the drawn char's width, so masked cells advance by the '*'
                // width.
                x += (rtl? -1 : 1) * textFont.charWidth(ch);
            }
        }
        finally {
            // Restores the cell order by backOrder even when drawing fails, so cursor indices keep
            // meaning the same char.
            if(dirText) {
               reorderCells(false, false);
            }
        }
    } //drawCells

    /**
     * Updates cells properties
     * flags: 1 - hide revealed password chars, 2 - clear positions
     */
    private void updateCells(int from, int flags) {
        // Mode 1 re-hides password chars (no effect outside passwordMode) and mode 2 clears
        // positions; any other value changes nothing.
        int limit = cells.size();
        for(int i = from; i < limit; i++) {
            CharCell cell = (CharCell) cells.elementAt(i);
            switch(flags) {
                case 1:
                    if(passwordMode) cell.revealed = false;
                    break;
                case 2:
                    cell.x = -1;
                    break;
            }
        }
    }

    /**
     * Reorder the cells by their front or back order
     */
    private void reorderCells(boolean forward, boolean rtl) {
        // For each rank i, the cell whose order value equals i is taken, so this costs n² lookups
        // for n cells.
        Vector swap = new Vector();
        int l = cells.size();
        CharCell cell = null;
        for(int i = 0; i < l; i++) {
            for(int j = 0; j < l; j++) {
                cell = (CharCell) cells.elementAt(j);
                // If no cell has order i, the search ends on the last cell and that cell is added
                // again.
                if(forward? (cell.frontOrder == i) : (cell.backOrder == i)) break;
            }
            // add from right to left
            if(forward && rtl) {
                // Forward RTL reordering prepends, giving the reverse of the rank order.
                swap.insertElementAt(cell, 0);
            }
            // add in original direction
            else {
                swap.addElement(cell);
            }
        }
        // The new Vector replaces cells, so references to the old list are no longer updated.
        cells = swap;
    } //reorderCells

    private void loadIcon() {
       // iden devices load their own icon variant.
       String resName = "/icons/diez" + (Config.iden? "_iden." : ".") + "png";
       icon = Util.loadImage(resName);
    }

    // throws a checked exception without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The type parameter lets call sites treat the result as unchecked, so the checked
        // IOException passed in is thrown as-is without a throws clause; the throw at call sites
        // only ends the path.
        throw (E) thrown;
    }
}
