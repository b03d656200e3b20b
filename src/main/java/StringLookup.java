/**
 * Looks up localized strings in the parallel keys and values arrays by exact match on the key as
 * given. Without a match, or when the arrays are null, empty or of unequal length, the key comes
 * back with char 1 turned into spaces and trimmed. A null stored value becomes "", and a null key
 * throws before the try. lookupShort cuts "Previous" to "Prev".
 */
public abstract class StringLookup {

    public String[] keys = null, values = null;

    public final String lookup(String key) {
        String result = key.replace((char) 1, ' ').trim();
        try {
            if ((keys != null) && (values != null)) {
                int length = keys.length;
                if ((length > 0) && (length == values.length)) {
                    for (int i = 0; i < length; i++) {
                        if ((keys[i] != null) && (keys[i].equals(key))) {
                            result = values[i];
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return result == null ? "" : result;
    }

    public final String lookupShort(String key) {
        String value = lookup(key);
        return (value.equals("Previous") ? value.substring(0, 4) : value);
    }
}
