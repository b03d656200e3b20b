public class CharCell {
    public char symbol;
    public int offset;
    public int code;
    public int level;
    public byte kind;
    public boolean flagged;

    /**
     * -1 marks offset, code, level and kind as unset.
     */
    private void reset() {
        symbol = ' ';
        code = offset = level = kind = -1;
        flagged = false;
    }
    
    public CharCell(char sym, int c) {
        reset();
        symbol = sym;
        code = c;
    }
    
    public CharCell(char sym, int c, int o, byte k) {
        // Chains to the two-argument constructor, so level stays -1 and flagged stays false.
        this(sym, c);
        offset = o;
        kind = k;
    }    
    
}
