import java.util.Vector;

public class DeviceFolders extends DeviceBase {
	/**
	 * Constructor for a default <code>DeviceFolders</code> object
	 */
	public DeviceFolders() {
		vendor = "SAGEM";
		model = "unknown";

		// build default paths
		roots = formatRoots(listRoots());
		defaultRoot = getDefaultRoot();
	}

	/**
	 * Returns a <code>Vector</code> with formatted default video folder(s).<br>
	 * Falls back to the default video folders if no standard folder is left.
	 * 
	 * @return an <code>Vector</code> with paths.
	 */
	public final Vector getVideoFolders() {
		Vector result;

		// standard folders
		result = new Vector();
		// The standard folders are on both the "F0" and "SI" roots. Util.removeMissing removes any
		// that are missing.
		result.addElement("file:///F0/My Videos/");
		result.addElement("file:///SI/My Videos/");

		Util.removeMissing(result);

		// try defaults for standard folders
		if (result.size() <= 0) {
			result = getDefaultVideoFolders();
		}

		return Util.formatFolders(result);
	}

	/**
	 * Returns a <code>Vector</code> with formatted default sound folder(s).<br>
	 * Falls back to the default sound folders if no standard folder is left.
	 * 
	 * @return an <code>Vector</code> with paths.
	 */
	public final Vector getSoundFolders() {
		Vector result = new Vector();
		// standard folders
		result.addElement("file:///F0/My Sounds/");
		result.addElement("file:///SI/My Sounds/");

		Util.removeMissing(result);

		// try defaults for standard folders
		if (result.size() <= 0) {
			result = getDefaultSoundFolders();
		}

		return Util.formatFolders(result);
	}

	/**
	 * Returns a <code>Vector</code> with formatted default picture folder(s).<br>
	 * Falls back to the default picture folders if no standard folder is left.
	 * 
	 * @return an <code>Vector</code> with paths.
	 */
	public final Vector getPictureFolders() {
		Vector result = new Vector();
		// standard folders
		result.addElement("file:///F0/My Pictures/");
		result.addElement("file:///SI/My Pictures/");

		Util.removeMissing(result);

		// try defaults for standard folders
		if (result.size() <= 0) {
			result = getDefaultPictureFolders();
		}

		return Util.formatFolders(result);
	}
}
