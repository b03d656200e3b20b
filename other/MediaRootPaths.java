/*
 * Works out a handset's identity and its file roots, then gives candidate folders for videos,
 * sounds and images. The constructor sets the platform name, the IMEI and the info, and splits the
 * roots list from the LIST_ROOTS setting. Each media getter builds a fixed list of file URLs and
 * passes it through Util.filterExisting. It falls back to the inherited default list when that
 * leaves nothing and the handset is not Symbian, then normalizes the result.
 */
import java.util.Vector;

public class MediaRootPaths extends DeviceBase
{
    public MediaRootPaths(String terminalModel)
    {
        // A null model becomes the empty string, so platformName and platform are never null.
        platformName = (terminalModel == null) ? "" : terminalModel;
        platform = platformName;

        imei = readImei();

        // readImei can yield null; the system property is then tried, with "" as its default, and
        // whichever value results is normalized below.
        if(imei == null)
        {
            imei = Util.getSystemProperty("com.samsung.imei", "");
        }

        imei = this.normalizeImei(imei);
        info = readInfo();

        // The built-in default always starts with "/" ahead of the FileUtil roots, for example
        // "/,a/,b/" splits into three entries.
        String defRoots = Util.getString("LIST_ROOTS", "/," + FileUtil.getDefaultRoots());

        // A null or empty setting leaves the inherited roots value untouched.
        if(defRoots != null && defRoots.length() > 0)
        {
            roots = Util.split(defRoots, ",");
        }
    }
    // MediaRootPaths(terminalModel)

    public final Vector getVideoRoots()
    {
        Vector roots = new Vector();

        // File-system root (default)
        roots.addElement("file:///Video/");
        roots.addElement("file:///videos/");
        roots.addElement("file:///Mmc/Videos/");
        roots.addElement("file:///Mmc/My video clips/");
        roots.addElement("file:///M:/Videos/");
        Util.filterExisting(roots);

        // The default list is used only when no candidate is left and the handset is not Symbian;
        // on Symbian an empty vector is normalized and returned as it is.
        if(roots.size() <= 0 && !Config.isSymbian)
        {
            roots = this.getDefaultVideoRoots();
        }

        return Util.normalizeRoots(roots);
    }

    public final Vector getSoundRoots()
    {
        Vector roots = new Vector();

        // File-system root (default)
        roots.addElement("file:///Record/");
        roots.addElement("file:///sounds/");
        roots.addElement("file:///music/");
        roots.addElement("file:///Mmc/Sounds/");
        roots.addElement("file:///M:/Sounds/");
        roots.addElement("file:///M:/Music/");
        Util.filterExisting(roots);

        if(roots.size() <= 0 && !Config.isSymbian)
        {
            roots = this.getDefaultSoundRoots();
        }

        return Util.normalizeRoots(roots);
    }

    public final Vector getImageRoots()
    {
        Vector roots = new Vector();

        // File-system root (default)
        roots.addElement("file:///Photo/");
        roots.addElement("file:///images/");
        roots.addElement("file:///Graphics/My photos/");
        roots.addElement("file:///Mmc/Images/");
        roots.addElement("file:///Mmc/My photos/");
        roots.addElement("file:///M:/Images/");
        Util.filterExisting(roots);

        if(roots.size() <= 0 && !Config.isSymbian)
        {
            roots = this.getDefaultImageRoots();
        }

        return Util.normalizeRoots(roots);
    }
}
// MediaRootPaths
