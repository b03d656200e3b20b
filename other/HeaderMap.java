/*
 * Stores header values keyed by upper-cased name. Plain pairs go to the base map, and any pair the
 * base map's add declines is kept as a tagged HeaderEntry in an ordered list. get reads both
 * stores: the base value first, then the first matching entry. getValueFor, formatEntries and
 * remove work on the list alone and match names by upper-casing the argument, because add stores
 * names upper-cased. toString writes the base map's text followed by one line per listed entry.
 */
import java.util.Vector;

public class HeaderMap extends BaseMap {
    /**
     * HeaderEntry objects in insertion order; several may share a name and differ only by tag.
     */
    private Vector entries;
    private final Context context;

    public HeaderMap(Context aContext, String aName) {
        super(aContext);
        context = aContext;
        name = aName;
        entries = new Vector();
    }

    public final String get(String aKey) {
        // "" + aKey turns a null key into the text "null" instead of throwing, and a missing base
        // value becomes "" so that an entry value can be appended to it.
        String result = super.get(("" + aKey).toUpperCase());
        if (result == null)
            result = "";

        int size = entries.size();
        HeaderEntry header;
        // Only the first entry with the name is appended: with base value "a" and entries X=b and
        // X=c, get("x") returns "ab".
        for (int cnt = 0; cnt < size; cnt++) {
            header = (HeaderEntry)entries.elementAt(cnt);
            if (("" + aKey).toUpperCase().equals(header.getName())) {
                result += HeaderEntry.getValue(header);
                break;
            }
        }
        return result;
    }

    public final String get(int aKey) {
        // The number is turned into its decimal text, so get(5) looks up "5".
        return get("" + aKey);
    }

    public final String getValueFor(String anEntry, String aTag) {
        String result = "";
        int size = entries.size();
        HeaderEntry header;
        for (int cnt = 0; cnt < size; cnt++) {
            header = (HeaderEntry)entries.elementAt(cnt);
            // The tag is compared as text via "" + getTag() and is matched case-sensitively, while
            // the name is not; "" is returned when nothing matches.
            if (anEntry.toUpperCase().equals(header.getName()) && aTag.equals("" + header.getTag())) {
                result = HeaderEntry.getValue(header);
                break;
            }
        }
        return result;
    }

    public final String formatEntries(String aPrefix) {
        String result = "";
        int size = entries.size();
        HeaderEntry header;
        for (int cnt = 0; cnt < size; cnt++) {
            header = (HeaderEntry)entries.elementAt(cnt);
            // Each entry with this name adds a line "tag=value" ending in CRLF, in list order; no
            // match gives "".
            if (aPrefix.toUpperCase().equals(header.getName()))
                result += header.getTag() + "=" + HeaderEntry.getValue(header) + "\r\n";
        }
        return result;
    }

    /**
     * Keys are upper-cased and the value trimmed. A tagged entry is added only when the base
     * map declines the pair, and the method always returns true.
     */
    public final boolean add(String aKey, String aTag, String aValue) {
        String key = aKey.toUpperCase();
        String value = aValue.trim();
        // The value is trimmed before the base map sees it, so both stores hold the same trimmed
        // text.
        if (!super.add(key, aTag, value))
            entries.addElement(new HeaderEntry(context, key, aTag, value));
        return true;
    }

    public final void remove(String aPrefix, String aTag) {
        // The index advances only when nothing was removed, because removeElementAt shifts the
        // next entry into the current slot. An empty aTag removes every entry with the name.
        for (int cnt = 0; cnt < entries.size();) {
            HeaderEntry header = (HeaderEntry)entries.elementAt(cnt);
            if (aPrefix.toUpperCase().equals(header.getName()) && ((aTag.length() <= 0) ||
                                                     aTag.equals("" + header.getTag()))) {
                entries.removeElementAt(cnt);
            } else
                cnt++;
        }
    }

    public final String toString() {
        StringBuffer result = new StringBuffer("");
        result.append(super.toString());
        int size = entries.size();
        HeaderEntry header;
        for (int cnt = 0; cnt < size; cnt++) {
            header = (HeaderEntry)entries.elementAt(cnt);
            // Entry lines here use prefix:kind=value rather than the tag=value form of
            // formatEntries.
            result.append(HeaderEntry.getPrefix(header) + ":" + HeaderEntry.getKind(header) + "=" +
                          HeaderEntry.getValue(header) + "\r\n");
        }
        return result.toString();
    }
}
