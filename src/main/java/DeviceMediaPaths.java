/*
 * Supplies device identity values and media folder lists for one handset platform family, based on
 * its platform system property. The constructor keeps the model part before the first slash and
 * picks a platform tag from the prefix of the platform property. It reads a serial number, falling
 * back to the subscriber number, passes it through digitsOf, and stores the result of
 * isTodoEnabled. Each getter lists known folder locations for one media kind, removes those
 * that are missing and normalises the paths. When none remain, it falls back to the inherited
 * lookup for that kind.
 */
import java.util.Vector;

public class DeviceMediaPaths extends FileRoots {
	
	public DeviceMediaPaths(String model) {		
		// A null model becomes an empty string, so the indexOf and concatenation below never see
		// null.
		this.model = model == null ? "" : model;
		
		// keep only the model part before the firmware suffix
		int index = this.model.indexOf("/");
		// Example: "X100/R2" becomes "X100".
		if (index != -1) {
			this.model = this.model.substring(0, index);
		}
		
		// get the platform value
		this.series = TextUtils.getSystemPropertyOr("com.sonyericsson.java.platform", "JP-6").toUpperCase();
		
		// The prefixes are checked in order; anything else, including the JP-6 default used when
		// the property is missing, gets the SE_JP6-7 tag.
		if (this.series.startsWith("JP-8")) {
			this.platform = "SONYERICSSON";
			
			// models listed as exceptions skip the hour correction
			if (TextUtils.getAppPropertyOr("EXCLUDE_4_HOUR_CORRECTION", ",SE-T818A,").indexOf("," + "SE-" + this.model + ",") == -1) {
				// Reached only for models missing from the exclusion list, which is matched as
				// ",SE-" + model + "," so partial names never match; with the default list, model
				// T818A is excluded. The -1 correction applies only when the default time zone
				// uses daylight time.
				if (HandsetCanvas.timeZone.useDaylightTime()) {
					this.rxHourCorrection = -1;
				}
			}
		} 
		else if (this.series.startsWith("SJP")) {
			this.platform = "SE_UIQ";
		} 
		else if (this.series.startsWith("EJP")) {
			this.platform = "SE_EJP";		
		} 
		else {
			this.platform = "SE_JP6-7";
		}		
		
		// get serial number
		this.imei = TextUtils.getSystemPropertyOr("com.sonyericsson.imei", null);		
		// Without a serial property the subscriber number is used, and an empty string if that is
		// also missing.
		if (this.imei == null) {
				this.imei = 
					TextUtils.getSystemPropertyOr("com.sonyericsson.sim.subscribernumber", "");
		}
		
		this.imei = digitsOf(this.imei);
		
		// verify system directories
		this.todoEnabled = this.isTodoEnabled();
	}
	
	public final Vector videoDirectories() {
		// try standard directories
		Vector dirs = new Vector();
		
		dirs.addElement("file:///c:/videos/");
		dirs.addElement("file:///c:/camera/100MSDCF/");
		dirs.addElement("file:///c:/Camera album/");
		dirs.addElement("file:///c:/video/");
		dirs.addElement("file:///c:/DCIM/100MSDCF/");
		
		dirs.addElement("file:///e:/video/");
		dirs.addElement("file:///e:/Videos/");
		dirs.addElement("file:///e:/DCIM/100MSDCF/");
		dirs.addElement("file:///e:/MSSEMC/Media files/video/");
		
		dirs.addElement("file:///Ms/DCIM/100MSDCF/");
		dirs.addElement("file:///e:/Camera album/");
		
		dirs.addElement("file:///Ms/Video/");
		dirs.addElement("file:///Nand/Video/");				
		
		TextUtils.removeInvalidEntries(dirs);
		
		// The video fallback is used only when none of the listed folders exists.
		if (dirs.size() <= 0) {
			dirs = this.systemVideoDirectories();
		}		
		
		return TextUtils.normalizePaths(dirs);
	}

	public final Vector audioDirectories() {
		// try standard directories
		Vector dirs = new Vector();
		
		dirs.addElement("file:///c:/music/");
		dirs.addElement("file:///c:/sounds/");

		dirs.addElement("file:///e:/music/");
		dirs.addElement("file:///e:/sounds/");
		
		dirs.addElement("file:///e:/MSSEMC/Media files/audio/");
		dirs.addElement("file:///e:/MP3/");		
	    
		dirs.addElement("file:///Ms/DCIM/100MSDCF/");
		
		dirs.addElement("file:///Nand/Music/");
		
		TextUtils.removeInvalidEntries(dirs);
		
		if (dirs.size() <= 0) {
			// The audio fallback is used only when none of the listed folders exists.
			dirs = this.systemAudioDirectories();
		}
		
		return TextUtils.normalizePaths(dirs);		
	}	
	
	public final Vector pictureDirectories() {
		// try standard directories
		Vector dirs = new Vector();
		
		dirs.addElement("file:///c:/pictures/");
		dirs.addElement("file:///c:/camera/100MSDCF/");		
		dirs.addElement("file:///c:/Images/");
		
		dirs.addElement("file:///c:/Camera album/");		
		dirs.addElement("file:///c:/picture/");
		dirs.addElement("file:///c:/DCIM/100MSDCF/");
		
		dirs.addElement("file:///e:/picture/");
		dirs.addElement("file:///e:/DCIM/100MSDCF/");
		dirs.addElement("file:///e:/MSSEMC/Media files/image/");
		dirs.addElement("file:///e:/Images/");
		
		dirs.addElement("file:///e:/Camera album/");
		
		dirs.addElement("file:///Ms/DCIM/100MSDCF/");
		dirs.addElement("file:///Ms/Picture/");
		
		TextUtils.removeInvalidEntries(dirs);
		
		if (dirs.size() <= 0) {
			// The photo fallback is used only when none of the listed folders exists.
			dirs = this.systemPictureDirectories();
		}		
		
		return TextUtils.normalizePaths(dirs);
	}	
}
