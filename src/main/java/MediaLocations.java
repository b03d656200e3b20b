/*
 * Builds the storage locations used on one phone platform. The constructor records the platform
 * and model and reads an IMEI, falling back to a system property and keeping only its digits. Each
 * directory getter offers fixed internal and card paths, and falls back to the inherited system
 * list when none survive.
 */
import java.util.Vector;

public class MediaLocations extends FileRoots {
	public MediaLocations(String terminalModel) {
		platform = "LG";
		// A null model is stored as an empty string rather than null.
		this.model = terminalModel == null ? "" : new String(terminalModel);
		imei = readImei();
		if (imei == null || imei.length() == 0) {
			imei = System.getProperty("com.lg.imei");
		}
		imei = digitsOf(imei);
		todoEnabled = isTodoEnabled();
	}

	public final Vector videoDirectories() {
		Vector dirs = new Vector();
		dirs.addElement("file:///Videos/");
		dirs.addElement("file:///Card/Videos/");
		// If every candidate is removed here, the size check below swaps in the inherited system
		// list, so an empty list is never returned from this step.
		TextUtils.removeInvalidEntries(dirs);
		if (dirs.size() <= 0)
			dirs = systemVideoDirectories();
		return dirs;
	}

	public final Vector audioDirectories() {
		Vector dirs = new Vector();
		dirs.addElement("file:///Sounds/");
		dirs.addElement("file:///Card/Sounds/");
		TextUtils.removeInvalidEntries(dirs);
		if (dirs.size() <= 0)
			dirs = systemAudioDirectories();
		return dirs;
	}

	public final Vector pictureDirectories() {
		Vector dirs = new Vector();
		dirs.addElement("file:///Images/");
		dirs.addElement("file:///Card/Images/");
		dirs.addElement("file:///Card/Pictures/");
		TextUtils.removeInvalidEntries(dirs);
		// Check if we got the directories
		if (dirs.size() <= 0)
			dirs = systemPictureDirectories();
		return dirs;
	}
}
