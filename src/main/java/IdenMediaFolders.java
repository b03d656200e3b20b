import java.util.Vector;

public class IdenMediaFolders extends FileRoots
{    
    private String modelIds = "";
    
    /**
     * terminalModel is kept as model, or "" when null or empty. No IMEI is read.
     */
    public IdenMediaFolders(String terminalModel)
    {
        platform = "MOTOROLA";
        
        model = (terminalModel != null && terminalModel.length() > 0) ? 
                new String(terminalModel) : "";
                
    	imei = "";

    	// i876, i877, etc.
    	modelIds = TextUtils.getAppPropertyOr("IDEN_PIM_GROUP2", "i876,i877");    

        todoEnabled = isTodoEnabled(); 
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
        final boolean useStorageCard = TextUtils.getAppPropertyIntOr("USE_MRM_4SD", 0) == 0;
        final String cardDir = "file:///Storage Card/VIDEO/";
 
        filename.addElement((useStorageCard) ? cardDir : "SD://");
        filename.addElement("PH://");
        
        // The returned list holds whichever of the two entries removeInvalidEntries keeps.
        TextUtils.removeInvalidEntries(filename);
        return filename;
    }

    public final Vector audioDirectories()
    {
        Vector filename = new Vector();
        // The same USE_MRM_4SD choice as for video, with the AUDIO card folder.
        final boolean useStorageCard = TextUtils.getAppPropertyIntOr("USE_MRM_4SD", 0) == 0;
        final String cardDir = "file:///Storage Card/AUDIO/";
        
        filename.addElement((useStorageCard) ? cardDir : "SD://");
        filename.addElement("PH://");
                
        TextUtils.removeInvalidEntries(filename); 
        return filename;
    }

    public final Vector pictureDirectories()
    {
        Vector filename = new Vector();
        // The same USE_MRM_4SD choice again, with the IMAGE card folder.
        final boolean useStorageCard = TextUtils.getAppPropertyIntOr("USE_MRM_4SD", 0) == 0;
        final String cardDir = "file:///Storage Card/IMAGE/";
        
        filename.addElement((useStorageCard) ? cardDir : "SD://");
        filename.addElement("PH://");
                
        TextUtils.removeInvalidEntries(filename); 
        return filename;
    }
}
