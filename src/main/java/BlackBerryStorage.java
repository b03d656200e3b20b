import java.util.Vector;

public class BlackBerryStorage extends FileRoots
{
    public BlackBerryStorage(String terminalModel)
    {
        platform = "BLACKBERRY";
        imei = this.readImei();
        
        // A null IMEI becomes "" so that digitsOf always gets a string.
        if(imei == null)
            imei = "";
        
        imei = digitsOf(imei);
        todoEnabled = isTodoEnabled();             
    }
   
    public final Vector videoDirectories()
    {
        Vector dirs = new Vector();
        dirs.addElement("file:///store/home/user/videos/");
        dirs.addElement("file:///SDCard/BlackBerry/videos/");
        
        // The result is read only through dirs, so the pruning happens in place. If both URLs are
        // dropped, the size check below switches to the system directories.
        TextUtils.removeInvalidEntries(dirs);
        
        if(dirs.size() <= 0)
        {
            dirs = this.systemVideoDirectories();           
        }

        return dirs;
    }

    public final Vector audioDirectories()
    {
        // Holds two music and two ringtone folders, on the internal store and on the SD card. All
        // four survive or are pruned one by one.
        Vector dirs = new Vector();
        dirs.addElement("file:///store/home/user/music/");
        dirs.addElement("file:///store/home/user/ringtones/");
        dirs.addElement("file:///SDCard/BlackBerry/music/");
        dirs.addElement("file:///SDCard/BlackBerry/ringtones/");
        
        TextUtils.removeInvalidEntries(dirs);
        
        if(dirs.size() <= 0)
        {
        	dirs = this.systemAudioDirectories();
        }
        
        return dirs;
    }

    
    public final Vector pictureDirectories()
    {
        Vector dirs = new Vector();
        dirs.addElement("file:///store/home/user/pictures/");
        dirs.addElement("file:///SDCard/BlackBerry/pictures/");

        // Same pattern as the video list: internal store first, then the SD card, with the system
        // list as fallback when neither is valid.
        TextUtils.removeInvalidEntries(dirs);
        
        if(dirs.size() <= 0)
        {
        	dirs = this.systemPictureDirectories();
        }
        
        return dirs;
    }
}
