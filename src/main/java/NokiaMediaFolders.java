/*
 * Describes one handset family. The constructor fills the inherited platform, model, firmware,
 * IMEI and clock-correction fields, and three methods list the directories to search for videos,
 * audio and pictures. Each list starts with fixed phone-memory paths, then adds either the
 * memory-card root or a card path from a system property plus fixed E: drive folders. When
 * filtering leaves nothing, the list falls back to the inherited system directories. The field
 * initializers run before the constructor body, so edition is already set when the constructor
 * reads it.
 */
import java.util.Vector;

public class NokiaMediaFolders extends FileRoots {
    /**
     * Defaults to 5 when PLATFORM_EDITION is not set.
     */
    int edition = TextUtils.getAppPropertyIntOr("PLATFORM_EDITION", 5);
    int deviceType = 3;
    /**
     * Empty when the memory-card property is absent, and then addCardPath adds nothing.
     */
    String cardRoot = TextUtils.getSystemPropertyOr("fileconn.dir.memorycard", "");

    /**
     * A configured IMEI wins, then readImei(), then the two system properties. Only digits are
     * kept.
     */
    private void loadImei() {
        // readImei() runs first as the default argument, even when IMEI is configured.
        imei = TextUtils.getAppPropertyOr("IMEI", readImei());
        if (imei == null)
            imei = TextUtils.getSystemPropertyOr("com.nokia.mid.imei", null);
        if (imei == null)
            imei = TextUtils.getSystemPropertyOr("com.nokia.IMEI", "");
        imei = digitsOf(imei);
    }

    private void addCardPath(Vector result, String key) {
        String root = TextUtils.getSystemPropertyOr(key, "");
        if ((cardRoot.length() > 0) && (root.length() > 0)) {
            // The first character is dropped, then everything up to and including the next '/',
            // and the remainder is appended to cardRoot: a value "xa/b/" adds cardRoot + "b/".
            // Without a further '/', the whole remainder is kept.
            root = root.substring(1);
            result.addElement(cardRoot + root.substring(root.indexOf('/')+1));
        }
    }

    /**
     * USE-CARD-ROOT replaces the card-derived paths with cardRoot itself. Paths are filtered by
     * TextUtils.removeInvalidEntries, systemVideoDirectories is used when none remain, and duplicates are removed.
     */
    public final Vector videoDirectories() {
        Vector result = new Vector();
        result.addElement("file:///C:/predefgallery/predefrecordings/");
        result.addElement("file:///C:/predefgallery/predefvideos/");
        if (TextUtils.getAppPropertyBoolOr("USE-CARD-ROOT", false)) {
            result.addElement(cardRoot);
        } else {
            addCardPath(result, "fileconn.dir.videos.name");
            result.addElement("file:///E:/Video clips/");
            result.addElement("file:///E:/\u0412\u0438\u0434\u0435\u043e\u043a\u043b\u0438\u043f\u044b/");
            result.addElement("file:///E:/\u0645\u0642\u0627\u0637\u0639 \u0641\u064a\u062f\u064a\u0648/");
            result.addElement("file:///E:/\u05d5\u05d9\u05d3\u05d9\u05d0\u05d5 \u05e7\u05dc\u05d9\u05e4/");
        }
        TextUtils.removeInvalidEntries(result);
        if (result.size() <= 0)
            result = systemVideoDirectories();
        return TextUtils.normalizePaths(result);
    }

    /**
     * Same rules as videoDirectories, falling back to systemAudioDirectories.
     */
    public final Vector audioDirectories() {
        Vector result = new Vector();
        result.addElement("file:///C:/predefgallery/predefrecordings/");
        result.addElement("file:///C:/predefgallery/predefmusic/");
        if (TextUtils.getAppPropertyBoolOr("USE-CARD-ROOT", false)) {
            result.addElement(cardRoot);
        } else {
            addCardPath(result, "fileconn.dir.recordings.name");
            result.addElement("file:///E:/Recordings/");
            result.addElement("file:///E:/\u0410\u0443\u0434\u0438\u043e\u0437\u0430\u043f\u0438\u0441\u0438/");
            result.addElement("file:///E:/\u062a\u0633\u062c\u064a\u0644\u0627\u062a/");
            result.addElement("file:///E:/\u05d4\u05e7\u05dc\u05d8\u05d5\u05ea/");
        }
        TextUtils.removeInvalidEntries(result);
        if (result.size() <= 0)
            result = systemAudioDirectories();
        return TextUtils.normalizePaths(result);
    }

    /**
     * Same rules as videoDirectories, falling back to systemPictureDirectories.
     */
    public final Vector pictureDirectories() {
        Vector result = new Vector();
        result.addElement("file:///C:/predefgallery/predefphotos/");
        if (TextUtils.getAppPropertyBoolOr("USE-CARD-ROOT", false)) {
            result.addElement(cardRoot);
        } else {
            addCardPath(result, "fileconn.dir.photos.name");
            result.addElement("file:///E:/Images/");
            result.addElement("file:///E:/\u0424\u043e\u0442\u043e/");
            result.addElement("file:///E:/\u0627\u0644\u0635\u0648\u0631/");
            result.addElement("file:///E:/\u05ea\u05de\u05d5\u05e0\u05d5\u05ea/");
        }
        TextUtils.removeInvalidEntries(result);
        if (result.size() <= 0)
            result = systemPictureDirectories();
        return TextUtils.normalizePaths(result);
    }

    public NokiaMediaFolders(String terminalModel) {
        platform = "NOKIA";
        series = "40";
        model = (terminalModel == null) ? "" : terminalModel;
        // terminalModel is matched with commas on both sides, so BAD_FIRMWARES needs a leading and a
        // trailing comma, as in ",1.2,3.4,". A null terminalModel is matched as ",null,".
        if (TextUtils.getAppPropertyOr("BAD_FIRMWARES", "").indexOf("," + terminalModel + ",") != -1) {
            badFirmware = true;
        }
        todoEnabled = isTodoEnabled();
        loadImei();
        // On editions above 3, a device time zone without daylight saving gets a one-hour
        // correction.
        if ((edition > 3) && (!HandsetCanvas.timeZone.useDaylightTime()))
            txHourCorrection = 1;
    }
}
