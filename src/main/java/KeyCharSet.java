class KeyCharSet
{
	private final TextField owner;
    public int textLength;
    public int keyCode;
	private String text;

	public KeyCharSet(TextField textField, int keyChar, String chars, int caseMode)
    {
		owner = textField;
        keyCode = keyChar;
        text = chars;
        // Cached once; text is assigned only in the constructor, so the length stays valid.
        this.textLength = text.length();
    }

	/**
	 * <p>
	 * Returns the character at the given position.
	 * </p>
	 * @param position 1-based position in the string.
	 * @return the character, or an empty string if the position is out of range
	 */
	public final String readChar(int position)
    {
		// Position 1 is the first character; 0 or anything past the length gives "".
		position--;
        String result = "";
        if (position >= 0 && position < textLength)
        {
        	result = "" + text.charAt(position);
        }
        return result;
    }
}
