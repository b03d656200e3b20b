public class EditChar {
    public char symbol;
    public int visualIndex;
    public int logicalIndex;
    public int screenX;
    public byte level;
    public boolean revealed;

    /**
     * -1 marks the indexes, screenX and level as unset.
     */
    private void reset() {
        symbol = ' ';
        logicalIndex = visualIndex = screenX = level = -1;
        revealed = false;
    }
    
    public EditChar(char ch, int logical) {
        reset();
        symbol = ch;
        logicalIndex = logical;
    }
    
    public EditChar(char ch, int logical, int visual, byte bidiLevel) {
        // Chains to the two-argument constructor, so screenX stays -1 and revealed stays false.
        this(ch, logical);
        visualIndex = visual;
        level = bidiLevel;
    }    
    
}
