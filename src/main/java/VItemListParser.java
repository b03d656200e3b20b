/*
 * Parses line-based text into a list of records and writes them back as boundary-separated text. A
 * header line (#=Contact, #=Meeting, #=Task or #=File) starts a new record, and the previous one
 * is added to items. Later name=value lines fill the open record, and an optional ":companion"
 * part on the name is split off first. Each line is trimmed and has a few percent escapes decoded
 * before it is matched. The open record is kept in current during parsing and added at the end.
 */
import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class VItemListParser {
	protected Vector items = null;

	/**
	 * Holds the record being filled; lines arriving while it is null are ignored.
	 */
	private PropertyBase current;

	public VItemListParser() {
		items = new Vector();
	}

	public VItemListParser(String text) throws ItemListException {
		this();
		this.parse(text);
	}

	private void parse(String text) throws ItemListException {
		try {
			int i = 0;
			int lineEnd = 0;
			current = null;
			// Create the object list
			items = new Vector();
			// Parser
			while (text.indexOf("\n", i) != -1) {
				try {

					lineEnd = text.indexOf("\n", i);
					append(text.substring(i, lineEnd));
				} catch (Exception ex) {
					current = null;
				}
				// A "\r" left by CRLF endings stays in the substring but is removed by trim in
				// append.
				i = lineEnd + "\n".length(); // Move to next
			}
			// Text after the last newline is parsed as a final line.
			if (i < text.length()) {
				append(text.substring(i));
			}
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
		// Lines are trimmed before decoding, so an escaped %0D or %0A becomes part of the value
		// instead of being stripped.
		String decoded = decodeEntities(line.trim());
		// Accept standard field names
		if ("#=Contact".equals(decoded)) {
			if (current != null) {
				items.addElement(current);
			}
			current = new VItem(this, "#=Contact");
			// Store class name
			current.header = decoded;
		} else
		// Calendar entries
		if ("#=Meeting".equals(decoded)) {
			if (current != null) {
				items.addElement(current);
			}
			current = new VItem(this, "#=Meeting");
			// Store class name
			current.header = decoded;
		} else
		// Task entries
			if ("#=Task".equals(decoded)) {
				if (current != null) {
					items.addElement(current);
				}
				current = new VItem(this, "#=Task");
				// Store class name
				current.header = decoded;
			} else
		// Media files
				if ("#=File".equals(decoded)) {
					if (current != null) {
						items.addElement(current);
					}
					current = new FileInfoRecord(this);
					// Store class name
					current.header = decoded;
				} else if (current == null) {
					// Discard chars (should be none)
				} else {
					// Parse name + separator + value
					int eq = decoded.indexOf("=");
					String name = null, companion = null;
					// Lines without "=" or starting with "=" are ignored; for example
					// "TEL:CELL=123" sets name TEL, companion CELL and value 123.
					if (eq >= 1) // Only collect non-empty attribute names
					{
						name = decoded.substring(0, eq);
						String value = decoded.substring(eq + 1);
						companion = "";
						// A colon at position 0 is not split, so the name keeps it and the
						// companion stays "".
						if (name.indexOf(":") > 0) { // Sub property
							// Separate name + companion
							companion = TextUtils.afterChar(name, ':');
							name = TextUtils.beforeChar(name, ':');
						}
						current.setValue(name, companion, value);
					}
				}
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer("");
		// Generate the boundary separation string
		// Start with a random hex number
		int r = new Random(new Date().getTime()).nextInt();
		// Adjust to positive number
		if (r < 0)
			r = -r;
		// A time-seeded random hex value makes the boundary unlikely to occur inside item text.
		String boundary = "--VItmLst_" + Integer.toHexString(r).toUpperCase()
				+ "\r\n";
		int count = 0;
		if (items != null) {
			count = items.size();
		}
		boolean any = false;
		for (int i = 0; i < count; i++) {
			sb.append(boundary);
			sb.append(items.elementAt(i).toString());
			any = true;
		}
		// One last
		if (any) {
			// The closing boundary drops its CRLF and adds "--", as in MIME multipart.
			sb.append(boundary.trim()).append("--\r\n");
		}

		return sb.toString();
	}

	public final PropertyBase get(int index) {
		return (PropertyBase) items.elementAt(index);
	}

	public final int size() {
		return items.size();
	}

	/**
	 * Compares the input to each code in order and returns the char at the first match; with no
	 * match the input is returned unchanged.
	 */
	public static final String replaceEntity(String entity, String[] codes,
			char[] chars) {
		String ret = entity;
		int count = codes.length;
		for (int i = 0; i < count; i++) {
			if (entity.equals(codes[i])) {
				ret = "" + chars[i]; // Return a single char
				break;
			}
		}
		return ret;
	}

	/**
	 * Maps ten fixed three-character escapes, for example "a%3Cb" becomes "a<b" and "%09" becomes
	 * a space; any other escape is kept as written.
	 */
	protected static final String decodeEntities(String entity) {
		String[] codes = new String[] { "%0D", "%0d", "%0A", "%0a", "%3C", "%3c",
				"%3E", "%3e", "%09", "%25" };

		char[] chars = new char[] { '\r', '\r', '\n', '\n', '<', '<', '>', '>',
				' ', '%' };
		int len = entity.length();
		StringBuffer sb = new StringBuffer(len);
		try {
			int i = 0;
			for (i = 0; i < len && entity.indexOf('%', i) != -1;) {
				int j = entity.indexOf('%', i);
				sb.append(entity.substring(i, j)); // Append raw
				// A full escape needs two characters after '%'; otherwise the tail is copied raw,
				// so "50%" stays "50%".
				if (j < len - 2) {
					sb.append(replaceEntity(entity.substring(j, j + 3), codes,
							chars));
				} else {
					sb.append(entity.substring(j));
				}
				// Skips three characters even for unknown codes, which replaceEntity has already
				// kept verbatim; after a short tail this passes len, so the check below appends
				// nothing.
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
