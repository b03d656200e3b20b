class KeyCharSet
{
	private final TextField owner;
    public int textLength;
    public int offset;
	private String text;

	public KeyCharSet(TextField textField, int caretOffset, String str, int amount)
    {
		owner = textField;
        offset = caretOffset;
        text = str;
        // Cached once; text is assigned only in the constructor, so the length stays valid.
        this.textLength = text.length();
    }

	/**
	 * <p>
	 * Returns the character at the given position.
	 * </p>
	 * @param delta 1-based position in the string.
	 * @return the character, or an empty string if the position is out of range
	 */
	public final String readChar(int delta)
    {
		// Position 1 is the first character; 0 or anything past the length gives "".
		delta--;
        String result = "";
        if (delta >= 0 && delta < textLength)
        {
			String substring = text.substring(delta, delta + 1);
        	result = "" + substring.charAt(0);
        }
        return result;
    }
}
