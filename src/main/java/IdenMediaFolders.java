import java.util.Vector;

public class IdenMediaFolders extends FileRoots
{    
    private String modelIds = "";
    
    /**
     * userMSISDN is kept as model, or "" when null or empty. No IMEI is read.
     */
    public IdenMediaFolders(String userMSISDN)
    {
        manufacturer = "MOTOROLA";
        
        model = (userMSISDN != null && userMSISDN.length() > 0) ? 
                new String(userMSISDN) : "";
                
    	imei = "";

    	// i876, i877, etc.
    	modelIds = TextUtils.getAppPropertyOr("IDEN_PIM_GROUP2", "i876,i877");    

        enabled = isTodoEnabled(); 
    } 
    
    /**
     * Plain substring test against the comma list, e.g. model "i876" is found in "i876,i877". An
     * empty model always matches, because indexOf("") is 0.
     */
    public final boolean isSupported()
    {
    	return (modelIds.indexOf(model) != -1);
    }
    
    public final Vector videoDirectories()
    {
        Vector filename = new Vector();
        final boolean usesSD = TextUtils.getAppPropertyIntOr("USE_MRM_4SD", 0) == 0;
        final String m2_img = "file:///Storage Card/VIDEO/";
 
        filename.addElement((usesSD) ? m2_img : "SD://");
        filename.addElement("PH://");
        
        TextUtils.removeInvalidEntries(filename);
        return filename;
    }

    public final Vector audioDirectories()
    {
        Vector filename = new Vector();
        final boolean usesSD = TextUtils.getAppPropertyIntOr("USE_MRM_4SD", 0) == 0;
        final String img = "file:///Storage Card/AUDIO/";
        
        filename.addElement((usesSD) ? img : "SD://");
        filename.addElement("PH://");
                
        TextUtils.removeInvalidEntries(filename); 
        return filename;
    }

    public final Vector pictureDirectories()
    {
        Vector filename = new Vector();
        final boolean usesSD = TextUtils.getAppPropertyIntOr("USE_MRM_4SD", 0) == 0;
        final String img = "file:///Storage Card/IMAGE/";
        
        filename.addElement((usesSD) ? img : "SD://");
        filename.addElement("PH://");
                
        TextUtils.removeInvalidEntries(filename); 
        return filename;
    }
}
