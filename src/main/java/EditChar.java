public class EditChar {
    public char symbol;
    public int startOffset;
    public int endOffset;
    public int depth;
    public byte kind;
    public boolean marked;

    /**
     * -1 marks offset, code, level and kind as unset.
     */
    private void reset() {
        symbol = ' ';
        endOffset = startOffset = depth = kind = -1;
        marked = false;
    }
    
    public EditChar(char sym, int c) {
        reset();
        symbol = sym;
        endOffset = c;
    }
    
    public EditChar(char sym, int c, int o, byte k) {
        // Chains to the two-argument constructor, so level stays -1 and flagged stays false.
        this(sym, c);
        startOffset = o;
        kind = k;
    }    
    
}
