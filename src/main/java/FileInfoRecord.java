/**
 * Keeps file metadata (name, path, MIME type, date, size and attributes) under two-letter keys.
 * Each get and set goes to the PropertyBase handling first, and the fields here are used only when
 * that handling gives nothing. Keys are upper-cased and values trimmed, and toString writes the
 * base part followed by one KEY=value line per field, each ending in CRLF.
 */
public class FileInfoRecord extends PropertyBase {
	public FileInfoRecord(VItemListParser owner) {
		super(owner);
		parser = owner;
		// -1 marks size and attributes as unset, so getValue returns "-1" for FS and AT until they
		// are set.
		fileSize = -1;
		attributes = -1;
		header = "#=File";
	}

	public final String getValue(String name) {

		String key = name.toUpperCase();
		String value = super.getValue(key);

		if (value == null) {
			if (key.equals("FN"))
				value = fileName;
			else if (key.equals("FP"))
				value = filePath;
			else if (key.equals("MT"))
				value = mimeType;
			else if (key.equals("FD"))
				value = fileDate;
			else if (key.equals("FS"))
				value = "" + fileSize;
			else if (key.equals("AT"))
				value = "" + attributes;
		}

		// Unknown keys and unset string fields come back as an empty string rather than null.
		if (value == null)
			value = "";

		return value.trim();
	}

	public final String getField(int field) {
		// A numeric field id is looked up as its decimal string, so field 3 becomes key "3".
		return getValue("" + field);
	}

	public final String getValues(String s) { 
		return "";
	}

	public final boolean setValue(String name, String companion, String value) {

		String key = name.toUpperCase();
		value = value.trim();

		// A key the base class accepts is not stored here, and true is returned either way. FS
		// uses Integer.parseInt, which throws NumberFormatException on non-numeric text, while AT
		// goes through parseIntSafe.
		if (!super.setValue(key, companion, value)) {

			if (key.equals("FN"))
				fileName = value;
			else if (key.equals("FP"))
				filePath = value;
			else if (key.equals("MT"))
				mimeType = value;
			else if (key.equals("FD"))
				fileDate = value;
			else if (key.equals("FS"))
				fileSize = Integer.parseInt(value);
			else if (key.equals("AT"))
				attributes = TextUtils.parseIntSafe(value);
		}

		return true;
	}

	public final String toString() {

		StringBuffer sb = new StringBuffer("");		
		sb.append(super.toString());		
		sb.append("FN=").append(getValue("fn")).append("\r\n");
		sb.append("FP=").append(getValue("fp")).append("\r\n");
		sb.append("MT=").append(getValue("mt")).append("\r\n");
		sb.append("FD=").append(getValue("fd")).append("\r\n");
		sb.append("FS=").append(getValue("fs")).append("\r\n");
		sb.append("AT=").append(getValue("at")).append("\r\n");

		return sb.toString();
	}

	private String fileName;
	private String filePath;
	private String mimeType; // mime type
	private String fileDate;
	int fileSize;			// file size
	int attributes;			// file attributes
	 
	private final VItemListParser parser;
}
