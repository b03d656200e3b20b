import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * Parses newline-separated records. Each record starts with a "#=Contact", "#=Meeting", "#=Task"
 * or "#=File" line, and later lines are "name[:companion]=value".
 */
public class VItemListParser {
	protected Vector items = null;

	private PropertyBase current;

	public VItemListParser() {
		items = new Vector();
	}

	public VItemListParser(String item) throws ItemListException {
		this();
		this.parse(item);
	}

	private void parse(String item) throws ItemListException {
		try {
			int i = 0;
			int ne = 0;
			current = null;
			// Create the object list
			items = new Vector();
			// Parser
			while (item.indexOf("\n", i) != -1) {
				try {

					ne = item.indexOf("\n", i);
					append(item.substring(i, ne));
				} catch (Exception ex) {
					// A failing line drops the record in progress, and later lines are ignored
					// until the next header.
					current = null;
				}
				i = ne + "\n".length(); // Move to next
			}
			// The last line may have no trailing newline.
			if (i < item.length()) {
				append(item.substring(i));
			}
			// The final record has no following header to push it, so it is added here.
			if (current != null) {
				items.addElement(current);
			}
		} catch (Exception ex) {
			throw new ItemListException(this, "parse(): " + ex);
		}
		// Release remaining data
		current = null;
	}

	public final void append(String line) {
		// The line is trimmed before decoding, so a "\r" left by CRLF input is removed but decoded
		// "%0D" characters are kept.
		String tu = decodeEntities(line.trim());
		// Accept standard field names
		if ("#=Contact".equals(tu)) {
			if (current != null) {
				items.addElement(current);
			}
			current = new VItem(this, "#=Contact");
			// Store class name
			((PropertyBase) current).header = tu;
		} else
		// Calendar entries
		if ("#=Meeting".equals(tu)) {
			if (current != null) {
				items.addElement(current);
			}
			current = new VItem(this, "#=Meeting");
			// Store class name
			((PropertyBase) current).header = tu;
		} else
		// Task entries
			if ("#=Task".equals(tu)) {
				if (current != null) {
					items.addElement(current);
				}
				current = new VItem(this, "#=Task");
				// Store class name
				((PropertyBase) current).header = tu;
			} else
		// Media files
				if ("#=File".equals(tu)) {
					if (current != null) {
						items.addElement(current);
					}
					current = new FileInfoRecord(this);
					// Store class name
					((PropertyBase) current).header = tu;
				} else if (current == null) {
					// Discard chars (should be none)
				} else {
					// Parse name + separator + value
					int eqi = tu.indexOf("=");
					String k = null, cmp = null;
					// "=x" has no name and is skipped. A colon at position 0 is not treated as a
					// companion separator.
					if (eqi >= 1) // Only collect non-empty attribute names
					{
						k = tu.substring(0, eqi);
						String v = tu.substring(eqi + 1);
						cmp = "";
						if (k.indexOf(":") > 0) { // Sub property
							// Separate name + companion
							cmp = TextUtils.afterChar(k, ':');
							k = TextUtils.beforeChar(k, ':');
						}
						current.setValue(k, cmp, v);
					}
				}
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer("");
		// Generate the boundary separation string
		// Start with a random hex number
		int r = new Random(new java.util.Date().getTime()).nextInt();
		// Adjust to positive number
		if (r < 0)
			r = -r;
		String bdry = "--VItmLst_" + Integer.toHexString(r).toUpperCase()
				+ "\r\n";
		int c = 0;
		if (items != null) {
			c = items.size();
		}
		boolean hot = false;
		for (int i = 0; i < c; i++) {
			sb.append(bdry);
			sb.append(items.elementAt(i).toString());
			hot = true;
		}
		// One last
		if (hot) {
			// The closing boundary is the trimmed separator plus "--". An empty list gives "".
			sb.append(bdry.trim()).append("--\r\n");
		}

		return sb.toString();
	}

	public final PropertyBase get(int index) {
		return (PropertyBase) items.elementAt(index);
	}

	public final int size() {
		return items.size();
	}

	public static final String replaceEntity(String entity, String[] hex,
			char[] bin) {
		String ret = entity;
		int c = hex.length;
		for (int i = 0; i < c; i++) {
			// An unknown triplet such as "%41" is returned unchanged.
			if (entity.equals(hex[i])) {
				ret = "" + bin[i]; // Return a single char
				break;
			}
		}
		return ret;
	}

	/**
	 * Decodes only the listed escapes. For example, "a%3Cb" becomes "a<b".
	 */
	protected static final String decodeEntities(String entity) {
		String[] hex = new String[] { "%0D", "%0d", "%0A", "%0a", "%3C", "%3c",
				"%3E", "%3e", "%09", "%25" };

		char[] bin = new char[] { '\r', '\r', '\n', '\n', '<', '<', '>', '>',
				' ', '%' };
		int len = entity.length();
		StringBuffer sb = new StringBuffer(len);
		try {
			int i = 0;
			for (i = 0; i < len && entity.indexOf('%', i) != -1;) {
				int j = entity.indexOf('%', i);
				sb.append(entity.substring(i, j)); // Append raw
				// A '%' in the last two positions is copied raw, and i then passes len, which ends
				// the loop.
				if (j < len - 2) {
					sb.append(replaceEntity(entity.substring(j, j + 3), hex,
							bin));
				} else {
					sb.append(entity.substring(j));
				}
				i = j + 3; // Move to next
			}
			if (i < len) {
				sb.append(entity.substring(i));
			}
		} catch (Exception ex) {
		}
		return sb.toString();
	}
}
