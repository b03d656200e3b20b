import java.util.Vector;

public class MediaRootPaths extends DeviceBase
{
    public MediaRootPaths(String rootPath)
    {
        platformName = (rootPath == null) ? "" : rootPath;
        platform = platformName;

        imei = readImei();

        if(imei == null)
        {
            imei = TextUtils.getSystemPropertyOr("com.samsung.imei", "");
        }

        imei = this.normalizeImei(imei);
        info = readInfo();

        String defRoots = TextUtils.getAppPropertyOr("LIST_ROOTS", "/," + FileUtil.getDefaultRoots());

        if(defRoots != null && defRoots.length() > 0)
        {
            roots = TextUtils.split(defRoots, ",");
        }
    }
    // MediaRootPaths(rootPath)

    public final Vector getVideoRoots()
    {
        Vector roots = new Vector();

        // File-system root (default)
        roots.addElement("file:///Video/");
        roots.addElement("file:///videos/");
        roots.addElement("file:///Mmc/Videos/");
        roots.addElement("file:///Mmc/My video clips/");
        roots.addElement("file:///M:/Videos/");
        TextUtils.removeInvalidEntries(roots);

        if(roots.size() <= 0 && !Config.isSymbian)
        {
            roots = this.getDefaultVideoRoots();
        }

        return TextUtils.normalizePaths(roots);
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
        TextUtils.removeInvalidEntries(roots);

        if(roots.size() <= 0 && !Config.isSymbian)
        {
            roots = this.getDefaultSoundRoots();
        }

        return TextUtils.normalizePaths(roots);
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
        TextUtils.removeInvalidEntries(roots);

        if(roots.size() <= 0 && !Config.isSymbian)
        {
            roots = this.getDefaultImageRoots();
        }

        return TextUtils.normalizePaths(roots);
    }
}
// MediaRootPaths
