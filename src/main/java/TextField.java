/*
 * Implements a single-line keypad text field with multi-tap letter entry, switchable input modes,
 * password masking, mixed-direction display, horizontal scrolling and a caret. Key events go
 * through keyPressed or keyRepeated, which turn a key into pendingChars via cycleKey or
 * heldKeyChar; insertChar then writes that character into items, a Vector of EditChar kept in
 * logical order. paint draws the mode bar, caption, input box and caret, in that order, onto
 * owner.backBuffer. paint also rebuilds keyTable from the current mode and stores each drawn
 * character's screenX, and the key handlers depend on both. keyTable starts empty, so key presses
 * produce no characters until a paint has run while editing is true.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextField extends UiStyle {
    /**
     * Replaced on every paint; all drawing goes to its backBuffer, and insertChar also reaches it
     * through paintInput.
     */
    public MenuScreen owner;
    public String text = "";
    /**
     * Recomputed by updateView from the first character only. paintInput uses it to choose the
     * anchor, and keyPressed uses it to swap the left and right moves.
     */
    public byte direction = 0; // 0 = left-to-right, 1 = right-to-left
    public ActionForm listener;
    /**
     * Bits as read here: 0x20 turns on password masking, 2 adds the Hebrew and symbol modes, 4
     * gives letter keys the email layout, 8 or 0x10 limit input to digits, and 0x10 also picks the
     * PIN layout for '*'.
     */
    public int inputFlags;

    /**
     * Upper bound on the item count, applied by setText truncation and by the size check in
     * insertChar.
     */
    private final int maxLength;

    /**
     * Raw negative key codes compared in keyPressed: keyBackspace deletes before the caret and
     * keyRightSoft advances the input mode.
     */
    private final int keyBackspace = -8;
    private final int keyRightSoft = -22;
    /**
     * A game action value rather than a key code; keyPressed compares it with gameAction and
     * writes the matching right action as the literal 5.
     */
    private final int moveLeft = 2;
    /**
     * Mode ids passed to setupKeyTable, next to the literal 2 for plain Latin.
     */
    private final int modeHebrew = 4;
    private final int modeLatinExt = 6;

    /**
     * Also mode ids for setupKeyTable and never tested as bits there. They must stay final with
     * constant initialisers because they serve as switch case labels.
     */
    private final int modeNumeric = 0x200;
    private final int modePin = 0x400;
    private final int modeEmail = 0x800;
    private final int modeSymbols = 0x1000;
    private final int fontHeight;
    /**
     * colorEdit fills the inactive mode boxes and colorGreen the active one; symbol pages also use
     * them for the symbol cell and the key icon cell.
     */
    private final int colorEdit = 0xffff00;
    private final int colorGreen = 0x00ff00;
    private final int padding = MenuScreen.padding;
    /**
     * Inset between the input box border and the text, fixed at 4 by the constructor.
     */
    private final int margin;
    /**
     * Set to 2 (plain Latin) in the constructor and not changed afterwards; the 'A' and 'a' modes
     * pass it to setupKeyTable unless the email bit is set.
     */
    private int alphaMode;
    private int originX;
    private int originY;
    private int width;
    /**
     * Written by paintInput and read by paintCaret and by the scroll checks in insertChar and
     * deleteChar, so those checks use the geometry of the last paint.
     */
    private int boxLeft;
    private int boxRight;
    /**
     * viewStart is the index of the first drawn item and visibleCount the exclusive end index.
     * drawChars draws items from viewStart up to min(visibleCount, size).
     */
    private int viewStart = 0;
    private int visibleCount = 0;
    private int scrollStep = 5;
    /**
     * Insertion point in items, from 0 (before the first item) to items.size() (after the last).
     */
    private int caretPos = 0;
    /**
     * -1 outside symbol mode; 1 to 3 select ten-character slices of symbolChars.
     */
    private int symbolPage = -1;
    private int modeIndex = 0;
    /**
     * lastKey is the last key cycleKey or heldKeyChar handled, and lastKeyCode the last key
     * keyPressed saw. It is written after that press was handled, so during a press it still holds
     * the previous key.
     */
    private int lastKey = -1;
    private int lastKeyCode = -1;
    /**
     * 1-based position in the current key's character set, wrapped by cycleKey between 1 and
     * textLength.
     */
    private int cycleIndex = 1;
    /**
     * textLength of the last cycled key's set, or -1. A value of 1 or less ends multi-tap, so
     * single-character keys always insert.
     */
    private int lastKeyCount = -1;
    /**
     * Time of the last stored character, or -1 when the last press stored nothing.
     */
    private long lastKeyTime = -1L;
    /**
     * Multi-tap window in milliseconds; a repeat of the same key within it replaces the character
     * instead of adding one.
     */
    private long keyTimeout = 1500L;
    private boolean editing = false;
    private boolean passwordMode = false;
    private String modeChars = "Aa9";
    private String caption;
    /**
     * Thirty characters, read as three pages of ten. Symbol mode reads positions 0 to 9 of each
     * page, so the string must stay at least 30 long.
     */
    private String symbolChars = ".,?!@'\"-_+:;&\\/()[]^%*#<=>${}1";
    /**
     * Character chosen by the current key event; insertChar uses only its first char and clears
     * it.
     */
    private String pendingChars = "";
    /**
     * Slots 0 to 8 serve keys '1' to '9', slot 9 '*', slot 10 '0'. Slot 11 is only ever set to
     * null here.
     */
    private KeyCharSet[] keyTable = new KeyCharSet[12];
    /**
     * EditChar items in logical order, except while drawChars has them in visual order.
     */
    private Vector items = new Vector();
    private Image icon = null;

    public TextField(int p_maxLen, int p_inputFlags,
            String p_caption, String p_text)
            throws IOException {
        // Only the exact value 32 is rejected. For example, 0x21 passes and still turns on
        // passwordMode below.
        if (p_inputFlags == 32) {
            throw new IOException("Invalid constraint arrived");
        }
        kind = 2;
        maxLength = p_maxLen;
        margin = 4;
        fontHeight = font.getHeight();
        inputFlags = p_inputFlags;
        passwordMode = (inputFlags & 0x20) == 32;
        caption = p_caption;
        // setText needs a non-null string, so null is mapped to empty text.
        setText(p_text == null ? "" : p_text);

        loadDiezIcon();

        alphaMode = 2;
        // modeChars lists the modes that nextMode cycles through and paintHeader shows. It is set
        // by bit 2, 4, 8 or 0x10, else it keeps "Aa9"; paintHeader reads it while editing.
        if ((inputFlags & 2) == 2) {
            // Because of the else-if chain, bit 2 wins over 4 and over 8 or 0x10. It gives five
            // modes: two Latin cases, Hebrew, digits and the symbol mode 'S'.
            modeChars = "Aa\u05d09S";
        } else if ((inputFlags & 4) == 4) {
            modeChars = "Aa9";
        } else if (((inputFlags & 8) == 8)
                || ((inputFlags & 0x10) == 16)) {
            // With a single mode, nextMode always returns modeIndex to 0, so the field stays
            // numeric.
            modeChars = "9";
        }
    }

    // Fills the key table with the characters each key cycles through in the given mode
    private void setupKeyTable(int md, int caseMode) {
        // Defaults for '*', '0' and slot 11 come first, and the first switch overrides them per
        // mode. The symbol mode reassigns '0' in the second switch.
        keyTable[9] = new KeyCharSet(this, '*', "*+", -1);
        keyTable[10] = new KeyCharSet(this, '0', " ", -1);
        keyTable[11] = null;
        // This switch sets key '1' and the special keys; the second switch sets keys '2' to '9'.
        // In symbol mode key '1' is left from the previous call until the second switch replaces
        // it.
        switch (md) {
            // Email: key '1' carries address punctuation, '*' is disabled and '0' gives only the
            // digit.
            case modeEmail:
                keyTable[0] = new KeyCharSet(this, '1', "@.-_;,<>\"()1", -1);
                keyTable[9] = null;
                keyTable[10] = new KeyCharSet(this, '0', "0", -1);
                break;
            case modeSymbols:
                keyTable[9] = null;
                keyTable[11] = null;
                break;
            // Numeric and PIN share the single-digit layout; only PIN keeps a '*' key, which
            // cycles through its own set.
            case modeNumeric:
            case modePin:
                keyTable[0] = new KeyCharSet(this, '1', "1", -1);
                if (md == modePin) {
                    keyTable[9] = new KeyCharSet(this, '*', "*+pw#", -1);
                } else {
                    keyTable[9] = null;
                } // else
                keyTable[10] = new KeyCharSet(this, '0', "0", -1);
                break;
            case 2: // latin
            case modeHebrew: // hebrew
            case modeLatinExt: // latin with accents
                // The letter modes put the whole symbol list on key '1' and a space then a digit
                // on '0'.
                keyTable[0] = new KeyCharSet(this, '1', symbolChars, -1);
                keyTable[10] = new KeyCharSet(this, '0', " 0", -1);
                break;
        } // switch
        // Email shares the Latin letter layout, so its letters follow caseMode as well.
        switch (md) {
            case modeEmail:
            case 2:
                // caseMode 0 gives upper case, any other value lower case. The value is also
                // passed on to KeyCharSet.
                if (caseMode == 0) {
                    keyTable[1] = new KeyCharSet(this, '2', "ABC2", caseMode);
                    keyTable[2] = new KeyCharSet(this, '3', "DEF3", caseMode);
                    keyTable[3] = new KeyCharSet(this, '4', "GHI4", caseMode);
                    keyTable[4] = new KeyCharSet(this, '5', "JKL5", caseMode);
                    keyTable[5] = new KeyCharSet(this, '6', "MNO6", caseMode);
                    keyTable[6] = new KeyCharSet(this, '7', "PQRS7", caseMode);
                    keyTable[7] = new KeyCharSet(this, '8', "TUV8", caseMode);
                    keyTable[8] = new KeyCharSet(this, '9', "WXYZ9", caseMode);
                } else {
                    keyTable[1] = new KeyCharSet(this, '2', "abc2", caseMode);
                    keyTable[2] = new KeyCharSet(this, '3', "def3", caseMode);
                    keyTable[3] = new KeyCharSet(this, '4', "ghi4", caseMode);
                    keyTable[4] = new KeyCharSet(this, '5', "jkl5", caseMode);
                    keyTable[5] = new KeyCharSet(this, '6', "mno6", caseMode);
                    keyTable[6] = new KeyCharSet(this, '7', "pqrs7", caseMode);
                    keyTable[7] = new KeyCharSet(this, '8', "tuv8", caseMode);
                    keyTable[8] = new KeyCharSet(this, '9', "wxyz9", caseMode);
                } // else
                break;
            // The Hebrew layout has no case, so caseMode is ignored and -1 is passed.
            case modeHebrew:
                keyTable[1] = new KeyCharSet(this, '2', "\u05d3\u05d4\u05d52", -1);
                keyTable[2] = new KeyCharSet(this, '3', "\u05d0\u05d1\u05d23", -1);
                keyTable[3] = new KeyCharSet(this, '4',
                        "\u05de\u05dd\u05e0\u05df4", -1);
                keyTable[4] = new KeyCharSet(this, '5',
                        "\u05d9\u05db\u05da\u05dc5", -1);
                keyTable[5] = new KeyCharSet(this, '6', "\u05d6\u05d7\u05d86", -1);
                keyTable[6] = new KeyCharSet(this, '7',
                        "\u05e8\u05e9\u05ea7", -1);
                keyTable[7] = new KeyCharSet(this, '8',
                        "\u05e6\u05e5\u05e78", -1);
                keyTable[8] = new KeyCharSet(this, '9',
                        "\u05e1\u05e2\u05e4\u05e39", -1);
                break;
            case modeLatinExt:
                if (caseMode == 0) {
                    keyTable[1] = new KeyCharSet(this, '2',
                            "ABC\u00c0\u00c2\u00c6\u00c7\u00c4\u00c1\u00c32", caseMode);
                    keyTable[2] = new KeyCharSet(this, '3',
                            "DEF\u00c9\u00c8\u00ca\u00cb3", caseMode);
                    keyTable[3] = new KeyCharSet(this, '4',
                            "GHI\u00cf\u00ce\u00cc\u00cd4", caseMode);
                    keyTable[4] = new KeyCharSet(this, '5', "JKL5", caseMode);
                    keyTable[5] = new KeyCharSet(this, '6',
                            "MNO\u00d4\u0152\u00d6\u00d1\u00d2\u00d3\u00d86", caseMode);
                    keyTable[6] = new KeyCharSet(this, '7', "PQRS7", caseMode);
                    keyTable[7] = new KeyCharSet(this, '8',
                            "TUV\u00db\u00d9\u00dc\u00da8", caseMode);
                    keyTable[8] = new KeyCharSet(this, '9', "WXYZ9", caseMode);
                } else {
                    keyTable[1] = new KeyCharSet(this, '2',
                            "abc\u00e0\u00e2\u00e6\u00e7\u00e4\u00e1\u00e32", caseMode);
                    keyTable[2] = new KeyCharSet(this, '3',
                            "def\u00e9\u00e8\u00ea\u00eb3", caseMode);
                    keyTable[3] = new KeyCharSet(this, '4',
                            "ghi\u00ef\u00ee\u00ec\u00ed4", caseMode);
                    keyTable[4] = new KeyCharSet(this, '5', "jkl5", caseMode);
                    keyTable[5] = new KeyCharSet(this, '6',
                            "mno\u00f4\u0153\u00f6\u00f1\u00f2\u00f3\u00f86", caseMode);
                    keyTable[6] = new KeyCharSet(this, '7', "pqrs\u00df7", caseMode);
                    keyTable[7] = new KeyCharSet(this, '8',
                            "tuv\u00fb\u00f9\u00fc\u00fa8", caseMode);
                    keyTable[8] = new KeyCharSet(this, '9', "wxyz9", caseMode);
                } // else
                break;
            // Needs symbolPage 1 to 3, which nextMode sets to 1 on entering 'S'. Each key gets one
            // character, so multi-tap never cycles. For page 1 the slice is ".,?!@'\"-_+", so '0'
            // types '.' and '1' types ','.
            case modeSymbols:
                String s = "";
                switch (symbolPage) {
                    case 1:
                        s = symbolChars.substring(0, 10);
                        break;
                    case 2:
                        s = symbolChars.substring(10, 20);
                        break;
                    case 3:
                        s = symbolChars.substring(20);
                        break;
                } // switch
                keyTable[0] = new KeyCharSet(this, '1', s.charAt(1) + "", -1);
                keyTable[1] = new KeyCharSet(this, '2', s.charAt(2) + "", -1);
                keyTable[2] = new KeyCharSet(this, '3', s.charAt(3) + "", -1);
                keyTable[3] = new KeyCharSet(this, '4', s.charAt(4) + "", -1);
                keyTable[4] = new KeyCharSet(this, '5', s.charAt(5) + "", -1);
                keyTable[5] = new KeyCharSet(this, '6', s.charAt(6) + "", -1);
                keyTable[6] = new KeyCharSet(this, '7', s.charAt(7) + "", -1);
                keyTable[7] = new KeyCharSet(this, '8', s.charAt(8) + "", -1);
                keyTable[8] = new KeyCharSet(this, '9', s.charAt(9) + "", -1);
                keyTable[10] = new KeyCharSet(this, '0', s.charAt(0) + "", -1);
                break;
            // Each digit key yields only its own digit; '1' and '0' were set in the first switch.
            case modeNumeric:
            case modePin:
                keyTable[1] = new KeyCharSet(this, '2', "2", -1);
                keyTable[2] = new KeyCharSet(this, '3', "3", -1);
                keyTable[3] = new KeyCharSet(this, '4', "4", -1);
                keyTable[4] = new KeyCharSet(this, '5', "5", -1);
                keyTable[5] = new KeyCharSet(this, '6', "6", -1);
                keyTable[6] = new KeyCharSet(this, '7', "7", -1);
                keyTable[7] = new KeyCharSet(this, '8', "8", -1);
                keyTable[8] = new KeyCharSet(this, '9', "9", -1);
                break;
        } // switch
    }

    public final void setEditing(boolean state) {
        // keyTable is built only by a paint while editing is true, and the mode bar, caret and
        // focus frame are drawn only then.
        editing = state;
    }

    public final void setText(String strVal) {
        // When limit is below the length, the string is cut to its first limit characters. For
        // example, maxLength 5 and "abcdefg" store "abcde". caretPos and viewStart are left
        // unchanged.
        int len = strVal.length();
        int limit = TextUtils.min(maxLength, len);
        if (limit < len) {
            strVal = strVal.substring(0, limit);
        }
        // Hands the text and items to computeBidiRuns, which rebuilds the list that toString reads
        // back.
        TextUtils.computeBidiRuns(strVal, items);
    }

    public final String toString() {
        // Reads items in their current Vector order, which is logical order except during
        // drawChars.
        String result = "";
        int cnt = items.size();
        for (int i = 0; i < cnt; ++i) {
            result += ((EditChar) items.elementAt(i)).symbol;
        }
        return result;
    }

    public final String getText() {
        return toString();
    }

    public final int getPreferredHeight() {
        // Box height is the font height plus margin plus 3, and a caption adds one more font
        // height. For example, fontHeight 16 gives 23, or 39 with a caption.
        return (fontHeight + margin + 3)
                + ((caption != null) && (caption.length() > 0) ? fontHeight : 0);
    }

    /**
     * Returns the level of the item at pos, or of the one before it when pos is the last index or
     * past the end. Size 3 with pos 2 or 3 reads item 1 or 2. An empty list gives 0.
     */
    private byte directionAt(int pos) {
        byte result = 0;
        if (items.size() <= 0) {
            return result;
        }
        result = ((EditChar) items.elementAt(((pos + 1) < items.size()) ? pos
                : (((pos - 1) >= 0) ? (pos - 1) : 0))).level;
        return result;
    }

    /**
     * Draws the mode bar across the header strip and then rebuilds keyTable for the selected mode
     * on every paint while editing.
     */
    private void paintHeader() throws IOException {
        if (editing) {
            try {
                // Height of the header strip above the content; the icon and the boxes are centred
                // on half of it.
                int h = owner.contentTop - owner.headerHeight;
                MenuScreen.drawStyledRect(
                        owner.backBuffer, 0, 0, HandsetCanvas.screenWidth, h,
                        MenuScreen.themeHeader, 10);

                int offset = h / 2;
                int rightOffset = HandsetCanvas.screenWidth
                        - MenuScreen.padding;
                int xi = 0;
                int modeCharsLen = modeChars.length();

                // Without the icon the boxes start 5 pixels inside the left origin, or end 5
                // pixels inside the right padding when text is right-aligned.
                if (icon == null) {
                    xi = MenuScreen.textAlignMode == 0
                            ? originX + 5 /* letter interval */
                            : rightOffset - 5;
                } else {
                    int iconWidth = icon.getWidth();
                    int letterInterval = 5;
                    int xiIcon = MenuScreen.textAlignMode == 0
                            ? originX
                            : rightOffset - iconWidth;
                    xi = MenuScreen.textAlignMode == 0
                            ? xiIcon + iconWidth + letterInterval
                            : xiIcon - letterInterval;

                    owner.backBuffer.drawImage(icon, xiIcon, offset - (icon.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                }

                int chw = 0;
                int chh = 0;
                Font efont = AppState.compactLayout
                        ? Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                Font.SIZE_MEDIUM)
                        : Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                Font.SIZE_LARGE);
                owner.backBuffer.setFont(efont);
                chh = efont.getHeight();
                int chhHalf = chh / 2;
                if (modeChars.charAt(modeIndex) != 'S') {
                    int letterY = offset - chhHalf;
                    // When right-aligned, xi moves left by the total box width. Each box is
                    // charWidth + 4 wide, and (5 - 1) * length adds those 4 pixels per box.
                    if (MenuScreen.textAlignMode == 1) {
                        xi -= efont.stringWidth(modeChars)
                                + (5 - 1) * modeCharsLen;
                    } // if (textAlignMode

                    for (int i = 0; i < modeCharsLen; i++) {
                        char tch = modeChars.charAt(i);
                        chw = efont.charWidth(tch) + 4;
                        owner.backBuffer.setColor(
                                (i == modeIndex) ? colorGreen : colorEdit);
                        owner.backBuffer.fillRect(xi, letterY, chw, chh);
                        owner.backBuffer.setColor(0);
                        owner.backBuffer.drawRect(xi, letterY, chw, chh);
                        // When HandsetCanvas.isIden is set, the Hebrew mode character is drawn in
                        // the system face and the other characters are lowered by 2 pixels.
                        owner.backBuffer.setFont((HandsetCanvas.isIden & tch == '\u05d0')
                                ? Font.getFont(Font.FACE_SYSTEM,
                                Font.STYLE_PLAIN,
                                efont.getSize())
                                : efont);
                        owner.backBuffer.drawChar(tch, xi + 3,
                                letterY + ((HandsetCanvas.isIden & tch != '\u05d0') ? 2 : 0),
                                Graphics.TOP | Graphics.LEFT);
                        xi += chw;
                    } // for (int
                } else { // S mode, symbols
                    // The symbol page shows its ten characters. Under each one is the icon
                    // "/icons/<i>edit.png" for index i, and icon0's height sizes that lower cell.
                    Image iconS;
                    Image icon0 = TextUtils.loadIcon("/icons/0edit.png");
                    int iconHeight = icon0 != null ? icon0.getHeight() : 0;
                    // Centres the character cell plus the icon cell vertically. For example, h 40,
                    // chh 16 and iconHeight 12 give (1 + 40 - 31) / 2 = 5.
                    int letterY = 1 + h - (chh + iconHeight + 3);
                    letterY /= 2;
                    String s = "";
                    switch (symbolPage) {
                        case 1:
                            s = symbolChars.substring(0, 10);
                            break;
                        case 2:
                            s = symbolChars.substring(10, 20);
                            break;
                        case 3:
                            s = symbolChars.substring(20);
                            break;
                    } // switch
                    int slen = s.length();
                    if (MenuScreen.textAlignMode == 1) {
                        xi -= efont.stringWidth(s) + (5 - 1) * slen;
                    } // if (textAlignMode==1)
                    for (int i = 0; i < slen; i++) {
                        char tch = s.charAt(i);
                        iconS = TextUtils.loadIcon("/icons/" + i + "edit.png");
                        chw = efont.charWidth(tch) + 4;
                        owner.backBuffer.setColor(colorEdit);
                        owner.backBuffer.fillRect(xi, letterY, chw, chh);
                        owner.backBuffer.setColor(colorGreen);
                        owner.backBuffer.fillRect(xi, letterY + chh, chw,
                                iconHeight + 3);
                        owner.backBuffer.setColor(0);
                        owner.backBuffer.drawRect(xi, letterY, chw, chh);
                        owner.backBuffer.drawRect(xi, letterY + chh, chw,
                                iconHeight + 3);
                        owner.backBuffer.drawChar(tch, xi + 3,
                                letterY
                                + ((HandsetCanvas.isIden) ? 2 : -1),
                                Graphics.TOP | Graphics.LEFT);
                        if (iconS != null) owner.backBuffer.drawImage(iconS, xi + 1
                                + (chw / 2), letterY + chh + 2, Graphics.TOP | Graphics.HCENTER);
                        xi += chw;
                    } // for (int i =0; i<slen..
                } // else of if (modeIndex!='S')
                // The layout follows the mode character at modeIndex. The email bit replaces the
                // alpha layout for both cases, and bit 0x10 turns the digit mode into PIN.
                switch (modeChars.charAt(modeIndex)) {
                    case 'a':
                        setupKeyTable(
                                ((inputFlags & 4) == 4)
                                ? modeEmail : alphaMode, 1);
                        break;
                    case 'A':
                        setupKeyTable(
                                ((inputFlags & 4) == 4)
                                ? modeEmail : alphaMode, 0);
                        break;
                    case '\u05d0':
                        setupKeyTable(modeHebrew, 1);
                        break;
                    case '9':
                        setupKeyTable((inputFlags & 0x10) == 16 ? modePin : modeNumeric, 1);
                        break;
                    case 'S':
                        setupKeyTable(modeSymbols, 1);
                        break;
                } // switch

            } catch (Exception e) {
                // Any failure, including a missing symbol slice, is rethrown as IOException and
                // ends up logged by paint.
                throw new IOException("paintHeader(): " + e);
            }
        } // if (editing)
    }

    private void paintCaption() throws IOException {
        if ((caption != null) && (caption.length() > 0)) {
            try {
                int xi;
                // Right-aligned captions are anchored at the right edge of the field. The anchors
                // 4 and 8 are Graphics.LEFT and Graphics.RIGHT.
                xi = MenuScreen.textAlignMode == 0 ? originX : originX + width;
                int leftAnchor = 4;
                int hAnchor = MenuScreen.textAlignMode == 0
                        ? leftAnchor : 8;
                int yi = originY;
                owner.backBuffer.setColor(MenuScreen.themeBackground);

                owner.backBuffer.setFont(font);
                owner.drawText(owner.backBuffer,
                        TextUtils.reorderBidi(caption, (byte) MenuScreen.textAlignMode),
                        -2, xi, yi, hAnchor | Graphics.TOP);
            } catch (Exception e) {
                throw new IOException("paintCaption(): " + e);
            }
        } // if caption not null
    }

    /**
     * Sets direction, builds the displayed string and picks visibleCount for the current
     * viewStart.
     */
    private void updateView() {
        String tstring = toString();
        String tmp = "";
        // Usable text width inside the box: width less the margin on both sides and 2 for the
        // border.
        int w = width - 2 * margin - 2;
        int ntstring = items.size();
        direction = 0;
        if (tstring.length() > 0) {
            if (TextUtils.isHebrew(tstring.charAt(0))) {
                direction = 1;
            }
        }
        if (TextUtils.hasBidiChars(tstring)) {
            tstring = TextUtils.toVisualBidi(tstring);
        }

        // Masks each item not marked revealed, so the last typed character stays readable until
        // the next key press.
        if (passwordMode) { // password mode
            for (int i = 0; i < ntstring; i++) {
                tmp += ((EditChar) items.elementAt(i)).revealed ? tstring.charAt(i) : '*';
            } // for i
            tstring = tmp;
        }

        // When viewStart is 0 and the whole string is narrower than w, everything is shown and
        // scrolling is cleared.
        if (!((viewStart > 0)
                || (font.stringWidth(tstring) >= w))) {
            viewStart = 0;
            visibleCount = ntstring;
            return;
        }
        // find how many characters starting at viewStart fit into the box
        visibleCount = 0;
        // visibleCount grows one item at a time until the slice from viewStart is wider than w.
        // With 10-pixel characters and w 25 it stops at 3, so items 0 to 2 are drawn. Without
        // overflow it ends at the item count.
        int i = 0;
        while (visibleCount < ntstring) {
            visibleCount = viewStart + i;
            tmp = tstring.substring(viewStart, visibleCount);
            if (font.stringWidth(tmp) > w) {
                break;
            }
            i++;
        } // while (visibleCount < ntstring

    }

    /**
     * flush only controls whether glyphs are drawn. insertChar passes false to refresh screenX,
     * and the box fill and border are drawn either way.
     */
    private void paintInput(boolean flush)
            throws IOException {
        try {
            int hcaption = (caption != null) && (caption.length() > 0)
                    ? fontHeight + padding : 0;
            // The box starts below the caption when there is one; hhRect is its height.
            int ywRect = originY + hcaption,
                    hhRect = fontHeight + margin;
            boxLeft = originX;
            boxRight = boxLeft + width;
            owner.backBuffer.setColor(0xffffff);
            owner.backBuffer.fillRect(boxLeft, ywRect, boxRight - boxLeft,
                    ywRect + hhRect - ywRect);
            owner.backBuffer.setFont(font);
            owner.backBuffer.setColor(0);

            // Must run before drawChars, which reads direction, viewStart and visibleCount.
            updateView();

            if (direction == 0) {
                drawChars(boxLeft + margin, ywRect,
                        Graphics.TOP | Graphics.LEFT, flush);
            } else {
                drawChars(boxRight - margin, ywRect,
                        Graphics.TOP | Graphics.RIGHT, flush);
            }

            owner.backBuffer.drawRect(boxLeft, ywRect, boxRight - boxLeft,
                    ywRect + hhRect - ywRect);
            // While editing, a second rectangle one pixel outside the box marks focus.
            if (editing) {
                owner.backBuffer.drawRect(
                        boxLeft - 1, ywRect - 1, boxRight - boxLeft + 2,
                        ywRect + hhRect - ywRect + 2);
            } // if editing

        } catch (Exception e) {
            throw new IOException("paintInput(): " + e);
        }
    }

    /**
     * Places the caret from screenX values stored by the last drawChars, so paint must call it
     * after paintInput.
     */
    private void paintCaret() throws IOException {
        if (!editing) {
            return; // not editing -> no caret
        }
        try {
            int itemWidth = 0;
            int countItems = items.size();
            int caretInterval = 4;
            int caretLineWideness = 3;
            int caretX = boxLeft + margin;
            // At the end the caret is placed after the last item. For a right-to-left item,
            // itemWidth is negative, so the caret moves left.
            boolean atEnd = caretPos >= countItems;
            if (countItems > 0) {
                EditChar tmpItem = (EditChar) items.elementAt(atEnd
                        ? countItems - 1 : caretPos);
                itemWidth = font.charWidth(tmpItem.symbol)
                        * (tmpItem.level == 0 ? 1 : -1);
                caretX = tmpItem.screenX;

            }
            caretX += atEnd ? itemWidth : 0; // place caret after the last character
            // Vertical start is below the caption, inset by half the margin.
            int caretY = originY + (((caption != null) && (caption.length() > 0))
                    ? fontHeight + padding : 0) + margin / 2;
            int xi = caretX;
            int xr = caretX;
            int yi = caretY;
            int yr = yi + fontHeight;

            owner.backBuffer.setColor(0);
            // top bolded line
            owner.backBuffer.drawLine(caretX, caretY, caretX,
                    caretY + caretLineWideness);
            // bottom bolded line
            owner.backBuffer.drawLine(caretX, yr - caretLineWideness - 1, caretX,
                    yr);
            // direction marker
            if (directionAt(caretPos) == 0) {
                // For a left-to-right position the triangle points right; otherwise it mirrors to
                // point left.
                owner.backBuffer.fillTriangle(
                        xi, yr - caretInterval,
                        xi, yr,
                        xi + caretInterval, yr - caretInterval / 2);
            } else { // right-to-left
                owner.backBuffer.fillTriangle(
                        xr, yr - caretInterval,
                        xr, yr,
                        xr - caretInterval, yr - caretInterval / 2);
            }
        } catch (Exception e) {
            throw new IOException("paintCaret(): " + e);
        }
    }

    public final void paint(MenuScreen screen, int x, int y, int w) {
        try {
            // A missing screen is turned into an exception, which the catch below logs.
            if (screen == null) {
                throw new IOException("ListEx as owner not arrived");
            }
            owner = screen; // before paintCaption()
            originX = x;
            originY = y;
            width = w;

            // Order matters here. paintHeader rebuilds the key table, paintInput sets boxLeft and
            // every item's screenX, and paintCaret reads both.
            paintHeader();
            paintCaption();
            paintInput(true);
            paintCaret();
        } catch (Exception e) {
            // Paint errors are logged and not passed on, so a failed paint leaves keyTable and
            // screenX as they were.
            TextUtils.log("TextField.paint(): " + e);
        }
    }

    /**
     * Chooses the character for a held key by asking readChar for position textLength, the top of
     * the 1-based range cycleKey walks. It then resets cycleIndex so the next tap starts over.
     */
    private String heldKeyChar(int keyCode) {
        String result = "";
        for (int i = 0; i < keyTable.length; ++i) {
            KeyCharSet kcs = keyTable[i];
            if ((kcs != null) && (kcs.keyCode == keyCode)) {
                result = kcs.readChar(kcs.textLength);
                break;
            }
        } // for i
        lastKey = keyCode;
        cycleIndex = 1;
        return result;
    }

    /**
     * A held digit key overwrites the character just typed with heldKeyChar's pick. This is
     * because insertChar treats repeated events as continuations whenever lastKeyTime is set.
     */
    protected final void keyRepeated(int keyCode, int gameAction) {
        try {
            switch (keyCode) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    pendingChars = heldKeyChar(keyCode);
                    insertChar(keyCode, true);
                    break;
            } // switch
        } catch (Exception e) {
            TextUtils.log("keyRepeated(" + keyCode + ", " + gameAction
                    + "): " + e);
        }

    } // keyRepeated

    /**
     * With modes "Aa", Hebrew, "9" and "S", modeIndex goes 0, 1, 2, 3, then 4 with page 1, then
     * pages 2 and 3, then back to index 0 with symbolPage -1.
     */
    private void nextMode() {
        if ((symbolPage > 0) && (symbolPage < 3)) {
            symbolPage++;
        } else {
            symbolPage = -1;
            int modeCharsLen = modeChars.length();
            if (modeIndex < modeCharsLen - 1) {
                modeIndex++;
                if (modeChars.charAt(modeIndex) == 'S') {
                    symbolPage = 1;
                }
            } else {
                modeIndex = 0;
            }
        }
    }

    /**
     * Returns the next character of the pressed key's set, or an empty string when the key has no
     * table entry.
     */
    private String cycleKey(int keyCode) {

        String result = "";
        KeyCharSet kcs = null;
        boolean isKey = false;
        for (int i = 0; i < keyTable.length; ++i) {
            kcs = keyTable[i];
            if ((kcs != null) && (kcs.keyCode == keyCode)) {
                isKey = true;
                break;
            }
        } // for i

        // The same three-part test appears in insertChar. It compares with lastKeyCode and
        // lastKeyTime from the previous press, because keyPressed and insertChar update them only
        // afterwards.
        if (((System.currentTimeMillis() - lastKeyTime) >= keyTimeout)
                || (keyCode != lastKeyCode)
                || (lastKeyCount <= 1)) {
            lastKey = -1;
            cycleIndex = 1;
            lastKeyCount = -1;
        }

        if (isKey) {

            lastKeyCount = kcs.textLength;
            // A new key starts at position 1. The same key advances and wraps, so with textLength
            // 4 repeated presses give 1, 2, 3, 4, 1.
            if (keyCode != lastKey) {
                cycleIndex = 1;
            } else {// keyCode == lastKey
                if (cycleIndex < kcs.textLength) {
                    cycleIndex++;
                } else {
                    cycleIndex = 1;
                }
            }

            result = kcs.readChar(cycleIndex);

        } else {
            lastKeyCount = -1;
        }
        // Recorded even for keys with no entry, so a later press of a real key counts as a new
        // key.
        lastKey = keyCode;

        return result;
    }

    private void insertChar(int keyCode, boolean repeated) throws IOException {
        // w is the scroll margin: two widths of 'W' from the far edge of the box.
        long now = System.currentTimeMillis();
        int i = -1;
        int w = 2 * font.charWidth('W');
        int n = items.size();

        // This test must stay identical to the reset test in cycleKey. When it holds, the
        // press continues a multi-tap and the character before the caret is overwritten;
        // otherwise a new one is inserted at the caret. Nothing is inserted once the text holds
        // maxLength items, but a multi-tap continuation still replaces the character it typed.
        boolean cycling = (repeated && (lastKeyTime != -1L)) || !(((now - lastKeyTime) >= keyTimeout)
                || (keyCode != lastKeyCode) || (lastKeyCount <= 1));
        if ((pendingChars.length() > 0) && ((n < maxLength) || cycling)) {
            EditChar tItem;
            if (cycling) {
                // same key pressed again in time: replace the last character
                i = caretPos - 1;
                char tch = pendingChars.charAt(0);
                tItem = ((EditChar) items.elementAt(i));
                tItem.symbol = tch;
            } else {
                i = caretPos;
                EditChar tItem0 = new EditChar(
                        pendingChars.charAt(0), i);
                // After inserting, the bidi runs are recomputed for the whole text, since one
                // character can change the runs around it.
                items.insertElementAt(tItem0, i);
                TextUtils.computeBidiRuns(getText(), items);
                // Widens the visible range by one so the new item is included when paintInput
                // recomputes positions.
                visibleCount++;
                paintInput(false);
                // paintInput(false) above recomputed every screenX without drawing, so the new
                // item's x is known here. Within two 'W' widths of the far edge, the view scrolls
                // by scrollStep.
                tItem = ((EditChar) items.elementAt(caretPos));
                if (((direction == 0)
                        && (tItem.screenX >= (boxRight - w)))
                        || ((direction == 1)
                        && (tItem.screenX <= (boxLeft + w)))) {
                    viewStart += scrollStep;
                }
                // The caret moves past the new character only on a real insert; a replacement
                // keeps it in place.
                caretPos++;
            }
            // Marks the stored character as readable in password mode until the next keyPressed
            // calls resetAttrs.
            if (i != -1) {
                ((EditChar) items.elementAt(i)).revealed = true;
            } // if i
        }

        // A press that stored nothing leaves no multi-tap window, so the next press cannot
        // overwrite an older character.
        lastKeyTime = (i == -1) ? -1L : System.currentTimeMillis();
        pendingChars = "";
    }

    public final void deleteChar() {
        // Any character pending from a key press is dropped.
        pendingChars = "";
        if ((caretPos - 1 > -1)) {
            // screenX from the last paint, before removal, decides whether to scroll back.
            int depth =
                    ((EditChar) items.elementAt(caretPos - 1)).screenX;
            items.removeElementAt(caretPos - 1);
            TextUtils.computeBidiRuns(getText(), items);
            if (caretPos > 0)
            {
                caretPos--;
            }
            int w = 2 * font.charWidth('W');
            // Scrolls back when the deleted character sat within two 'W' widths of the left edge.
            // The step is scrollStep, or 1 when viewStart is at most scrollStep: 12 becomes 7, and
            // 5 becomes 4.
            if ((viewStart > 0) && (depth <= (boxLeft + w))) {
                viewStart -= (viewStart > scrollStep) ? scrollStep : 1;
            }
        }
    }

    protected final void keyPressed(int keyCode, int gameAction) {
        try {

            // Hides characters revealed by the previous key in password mode.
            resetAttrs(0, 1); // unmark all characters

            switch (keyCode) {
                case keyRightSoft:
                    nextMode();
                    break;
                case keyBackspace:
                    deleteChar();
                    break;
                // Without HandsetCanvas.isIden '#' switches mode; with it '#' inserts a space.
                case '#':
                    if (!HandsetCanvas.isIden) {
                        nextMode();
                        break;
                    }
                    pendingChars = " ";
                    insertChar(keyCode, false);
                    break;

                case '*':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // Digit and '*' keys must not also move the caret through their game action.
                    gameAction = -1;
                    // When HandsetCanvas.isIden is set, '*' acts as backspace instead of a
                    // multi-tap key.
                    if ((keyCode == '*') && HandsetCanvas.isIden) {
                        deleteChar();
                        break;
                    }
                    pendingChars = cycleKey(keyCode);
                    insertChar(keyCode, false);
                    break;
            } // switch
            // Saved only after the character was handled, so cycleKey and insertChar see the
            // previous key during this press.
            lastKeyCode = keyCode;

            // In right-to-left text the left and right moves are swapped, so the arrows follow the
            // screen.
            if ((gameAction == moveLeft)
                    || (gameAction == 5)) {
                gameAction = (direction == 0)
                        ? gameAction
                        : ((gameAction == moveLeft)
                        ? 5 : moveLeft);
            }

            switch (gameAction) {
                case moveLeft:  // left
                    if (caretPos > 0) {
                        caretPos--;
                    }
                    // Scrolls back when the caret reaches the start or the item before it was not
                    // drawn in the last paint (screenX -1).
                    if ((viewStart > 0)
                            && (((caretPos - 1) < 0)
                            || (((EditChar) items.elementAt(caretPos - 1)).screenX
                            == -1))) {
                        viewStart = Math.max(0, viewStart - scrollStep);
                    }
                    break;
                // Scrolls forward when the item after the new caret position was not drawn in the
                // last paint.
                case 5: { // right
                    int n = items.size();
                    if (caretPos < n) {
                        caretPos++;
                    }
                    if (((caretPos + 1) < n)
                            && (((EditChar) items.elementAt(caretPos + 1)).screenX
                            == -1)) {
                        viewStart += scrollStep;
                    }
                    break;
                }
            }// switch
        } catch (Exception e) {
            TextUtils.log("keyPressed(" + keyCode + ", " + gameAction
                    + "): " + e);
        }
    }

    /**
     * Draws or measures items viewStart to visibleCount from x, stepping left when anchored right,
     * and stores each item's screenX.
     */
    private void drawChars(int x, int y, int anchor, boolean flush) {
        int vAnchor = Graphics.TOP;
        int ntstring = items.size();
        boolean hasBidiChars;
        boolean rtl;
        // When HandsetCanvas.isIden is set, top-anchored text is lowered by 2 pixels, as in the
        // header.
        if (HandsetCanvas.isIden && (anchor & 0x70) == Graphics.TOP) {
            y += 2;
        }
        // clear the cached x positions of all characters
        resetAttrs(0, 2);
        // Bits 0x70 hold the vertical anchor (Graphics.TOP, BOTTOM or BASELINE); any other value
        // falls back to TOP.
        switch (anchor & 0x70) {
            case Graphics.TOP:
                vAnchor = Graphics.TOP;
                break;
            case Graphics.BOTTOM:
                vAnchor = Graphics.BOTTOM;
                break;
            case Graphics.BASELINE:
                vAnchor = Graphics.BASELINE;
                break;
        } // switch
        int hAnchor = anchor & (Graphics.LEFT | Graphics.RIGHT);
        hasBidiChars = TextUtils.hasBidiChars(toString());
        // Only a right anchor means right-to-left drawing, matching paintInput's choice from
        // direction.
        rtl = (hAnchor == Graphics.RIGHT);
        if (hasBidiChars) {
            // Items are reordered by visualIndex only for drawing. In right-to-left drawing the
            // list is also reversed.
            reorder(true, rtl);
        }

        try {

            // Items outside viewStart..visibleCount keep the screenX -1 set above. keyPressed reads
            // that as "not drawn" when deciding to scroll.
            int offset = viewStart;
            for (int i = offset;
                    i < Math.min(visibleCount, ntstring);
                    ++i) {
                EditChar tmpItem = ((EditChar) items.elementAt(i));
                boolean isHebrew = TextUtils.isHebrew(tmpItem.symbol);
                int charWidth = font.charWidth(tmpItem.symbol);
                // screenX caches the x of the character's logical start edge. In left-to-right
                // drawing that is the left edge for non-Hebrew characters and the right edge for
                // Hebrew; drawing from the right mirrors this. paintCaret and the scroll checks in
                // keyPressed read it.
                tmpItem.screenX = rtl
                        ? ((!isHebrew)
                        ? x - charWidth
                        : x)
                        : (isHebrew
                        ? x + charWidth
                        : x);
                // Masked characters are measured as '*', so x advances by the asterisk width.
                char tch = passwordMode & !tmpItem.revealed
                        ? '*'
                        : tmpItem.symbol;
                if (flush) {
                    owner.backBuffer.drawChar(tch, x, y, hAnchor | vAnchor);
                }
                // draw on graphics and compute next
                x += (rtl ? -1 : 1)
                        * font.charWidth(tch);
            } // i
        } finally {
            // Restores logical order even when drawing throws, because insertChar, deleteChar and
            // the caret all index items logically. screenX stays on the item objects, so it
            // survives the reorder.
            if (hasBidiChars) {
                reorder(false, false);
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    // flag 1: unmark characters in password mode, flag 2: clear x positions
    private void resetAttrs(int startIndex, int flag) {
        int ntstring = items.size();
        for (int i = startIndex; i < ntstring; ++i) {
            EditChar tmpItem = ((EditChar) items.elementAt(i));
            switch (flag) {
                case 1:
                    if (passwordMode) {
                        tmpItem.revealed = false;
                    }
                    break;

                case 2:
                    tmpItem.screenX = -1;
                    break;
            } // switch
        } // for
    }

    /**
     * Rebuilds items in order of visualIndex (toVisual) or logicalIndex, reversing the result for
     * right-to-left. Each of the n passes scans all n items.
     */
    private void reorder(boolean toVisual, boolean rtl) {
        Vector result = new Vector();
        int n = items.size();
        EditChar tmpItem = null;
        // Each index from 0 to n-1 must belong to exactly one item. If none matches, the last item
        // scanned is added in its place.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                tmpItem = ((EditChar) items.elementAt(j));
                if ((toVisual
                        ? tmpItem.visualIndex
                        : tmpItem.logicalIndex
                        ) == i) {
                    break; // stop search
                }
            }
            if (toVisual && rtl) {
                // For visual right-to-left order, inserting at the front reverses the list.
                result.insertElementAt(tmpItem, 0);
            } else
            {
                result.addElement(tmpItem);
            }
        } // for i
        // items becomes a new Vector, so any reference to the old list no longer sees changes.
        items = result;
    }

    private void loadDiezIcon() {
        // Chooses "/icons/diez_iden.png" when HandsetCanvas.isIden is set, else "/icons/diez.png".
        // paintHeader places the mode boxes beside it when it loads.
        icon = TextUtils.loadIcon(("/icons/diez"
                + (HandsetCanvas.isIden ? "_iden." : ".") + "png"));
    }
}
