import java.text.Bidi;

/**
 * Bidi levels and visual order of one paragraph, worked out by java.text.Bidi.
 */
public class BidiAlgorithm {
    private final Bidi bidi;
    private final int length;

    /**
     * @param embeddings explicit embedding levels per char, 0 for none
     * @param baseLevel 0 left-to-right, 1 right-to-left, any other value from the first strong char
     * @param text the chars of the paragraph
     */
    public BidiAlgorithm(byte[] embeddings, byte baseLevel, char[] text) {
        int flags = baseLevel == 0 ? Bidi.DIRECTION_LEFT_TO_RIGHT
                : baseLevel == 1 ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT;
        length = text.length;
        bidi = new Bidi(text, 0, embeddings, 0, length, flags);
    }

    /**
     * The resolved level of each char, in logical order.
     */
    public final byte[] getLevels() {
        byte[] levels = new byte[length];
        for (int i = 0; i < length; i++) {
            levels[i] = (byte) bidi.getLevelAt(i);
        }
        return levels;
    }

    /**
     * For each visual position, the logical index of the char shown there. Each line (ended by
     * the offsets in lineBreaks) is reordered on its own.
     */
    public final int[] getReordering(int[] lineBreaks) {
        byte[] levels = getLevels();
        Integer[] order = new Integer[length];
        for (int i = 0; i < length; i++) {
            order[i] = new Integer(i);
        }
        int start = 0;
        for (int i = 0; i < lineBreaks.length; i++) {
            int end = Math.min(lineBreaks[i], length);
            if (end > start) {
                Bidi.reorderVisually(levels, start, order, start, end - start);
            }
            start = end;
        }
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = order[i].intValue();
        }
        return result;
    }
}
