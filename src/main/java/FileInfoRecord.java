public class FileInfoRecord extends PropertyBase {
	public FileInfoRecord(VItemListParser pimObject) {
		super(pimObject);
		owner2 = pimObject;
		fileSize = -1;
		attributes = -1;
		header = "#=File";
	}

	public final String getValue(String s) {

		// Keys are case-insensitive.
		String key = s.toUpperCase();
		// A value from the base class takes precedence over the file fields.
		String tmp = super.getValue(key);

		if (tmp == null) {
			if (key.equals("FN"))
				tmp = fileName;
			else if (key.equals("FP"))
				tmp = filePath;
			else if (key.equals("MT"))
				tmp = mimeType;
			else if (key.equals("FD"))
				tmp = fileDate;
			else if (key.equals("FS"))
				tmp = "" + fileSize;
			else if (key.equals("AT"))
				tmp = "" + attributes;
		}

		// An unknown key yields "", never null.
		if (tmp == null)
			tmp = "";

		return tmp.trim();
	}

	public final String getField(int field) {
		// Looks up the decimal text of the field, e.g. 3 becomes "3"; none of the file keys
		// matches that.
		return getValue("" + field);
	}

	public final String getValues(String s) { 
		return "";
	}

	public final boolean setValue(String s, String s1, String s2) {

		String key = s.toUpperCase();
		s2 = s2.trim();

		if (!super.setValue(key, s1, s2)) {

			if (key.equals("FN"))
				fileName = s2;
			else if (key.equals("FP"))
				filePath = s2;
			else if (key.equals("MT"))
				mimeType = s2;
			else if (key.equals("FD"))
				fileDate = s2;
			else if (key.equals("FS"))
				fileSize = Integer.parseInt(s2);
			else if (key.equals("AT"))
				attributes = TextUtils.parseIntSafe(s2);
		}

		// Always true, even for keys nobody handled.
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
	 
	private final VItemListParser owner2;
}
