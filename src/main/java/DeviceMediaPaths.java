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
		Vector vector = new Vector();
		
		vector.addElement("file:///c:/videos/");
		vector.addElement("file:///c:/camera/100MSDCF/");
		vector.addElement("file:///c:/Camera album/");
		vector.addElement("file:///c:/video/");
		vector.addElement("file:///c:/DCIM/100MSDCF/");
		
		vector.addElement("file:///e:/video/");
		vector.addElement("file:///e:/Videos/");
		vector.addElement("file:///e:/DCIM/100MSDCF/");
		vector.addElement("file:///e:/MSSEMC/Media files/video/");
		
		vector.addElement("file:///Ms/DCIM/100MSDCF/");
		vector.addElement("file:///e:/Camera album/");
		
		vector.addElement("file:///Ms/Video/");
		vector.addElement("file:///Nand/Video/");				
		
		TextUtils.removeInvalidEntries(vector);
		
		// The video fallback is used only when none of the listed folders exists.
		if (vector.size() <= 0) {
			vector = this.systemVideoDirectories();
		}		
		
		return TextUtils.normalizePaths(vector);
	}

	public final Vector audioDirectories() {
		// try standard directories
		Vector vector = new Vector();
		
		vector.addElement("file:///c:/music/");
		vector.addElement("file:///c:/sounds/");

		vector.addElement("file:///e:/music/");
		vector.addElement("file:///e:/sounds/");
		
		vector.addElement("file:///e:/MSSEMC/Media files/audio/");
		vector.addElement("file:///e:/MP3/");		
	    
		vector.addElement("file:///Ms/DCIM/100MSDCF/");
		
		vector.addElement("file:///Nand/Music/");
		
		TextUtils.removeInvalidEntries(vector);
		
		if (vector.size() <= 0) {
			// The audio fallback is used only when none of the listed folders exists.
			vector = this.systemAudioDirectories();
		}
		
		return TextUtils.normalizePaths(vector);		
	}	
	
	public final Vector pictureDirectories() {
		// try standard directories
		Vector vector = new Vector();
		
		vector.addElement("file:///c:/pictures/");
		vector.addElement("file:///c:/camera/100MSDCF/");		
		vector.addElement("file:///c:/Images/");
		
		vector.addElement("file:///c:/Camera album/");		
		vector.addElement("file:///c:/picture/");
		vector.addElement("file:///c:/DCIM/100MSDCF/");
		
		vector.addElement("file:///e:/picture/");
		vector.addElement("file:///e:/DCIM/100MSDCF/");
		vector.addElement("file:///e:/MSSEMC/Media files/image/");
		vector.addElement("file:///e:/Images/");
		
		vector.addElement("file:///e:/Camera album/");
		
		vector.addElement("file:///Ms/DCIM/100MSDCF/");
		vector.addElement("file:///Ms/Picture/");
		
		TextUtils.removeInvalidEntries(vector);
		
		if (vector.size() <= 0) {
			// The photo fallback is used only when none of the listed folders exists.
			vector = this.systemPictureDirectories();
		}		
		
		return TextUtils.normalizePaths(vector);
	}	
}
