import java.util.Vector;

/**
 * Fixed device paths per media type. removeInvalidEntries filters the list, and if nothing remains
 * the system directories of FileRoots are used instead.
 */
public class BlackBerryStorage extends FileRoots
{
    public BlackBerryStorage(String userMSISDN)
    {
        manufacturer = "BLACKBERRY";
        imei = this.readImei();
        
        // Guarantees digitsOf never receives null.
        if(imei == null)
            imei = "";
        
        imei = digitsOf(imei);
        enabled = isTodoEnabled();             
    }
   
    public final Vector videoDirectories()
    {
        Vector filename = new Vector();
        filename.addElement("file:///store/home/user/videos/");
        filename.addElement("file:///SDCard/BlackBerry/videos/");
        
        TextUtils.removeInvalidEntries(filename);
        
        if(filename.size() <= 0)
        {
            filename = this.systemVideoDirectories();           
        }

        return filename;
    }

    public final Vector audioDirectories()
    {
        Vector filename = new Vector();
        filename.addElement("file:///store/home/user/music/");
        filename.addElement("file:///store/home/user/ringtones/");
        filename.addElement("file:///SDCard/BlackBerry/music/");
        filename.addElement("file:///SDCard/BlackBerry/ringtones/");
        
        TextUtils.removeInvalidEntries(filename);
        
        if(filename.size() <= 0)
        {
        	filename = this.systemAudioDirectories();
        }
        
        return filename;
    }

    
    public final Vector pictureDirectories()
    {
        Vector filename = new Vector();
        filename.addElement("file:///store/home/user/pictures/");
        filename.addElement("file:///SDCard/BlackBerry/pictures/");

        TextUtils.removeInvalidEntries(filename);
        
        if(filename.size() <= 0)
        {
        	filename = this.systemPictureDirectories();
        }
        
        return filename;
    }
}
