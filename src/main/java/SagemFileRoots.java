import java.util.Vector;

/**
 * SAGEM devices Filesystem
 */
public class SagemFileRoots extends FileRoots
{
  /**
   * Constructor to initialize model, platform, and flags.
   */
  public SagemFileRoots() 
  {
    super();
    platform     = "SAGEM";
    model        = "unknown";
    // The IMEI keeps only digits, and a null readImei result becomes "".
    imei         = digitsOf( readImei() );
    // todoEnabled follows the to-do flag and the availability of the PIM list.
    todoEnabled  = isTodoEnabled();
  }

  /**
   * Returns a collection of paths as strings containing video directories.
   * 
   * @return Vector of Strings containing video directories, a default value or empty 
   */
  public Vector videoDirectories() 
  {
    Vector v = new Vector();
    // Both fixed paths are tried. System-property directories are used only when neither survives
    // removeInvalidEntries.
    v.addElement( "file:///F0/My Videos/" ); 
    v.addElement( "file:///SI/My Videos/" );
    TextUtils.removeInvalidEntries( v );
    if( v.size() <= 0 ) {
      v = systemVideoDirectories();
    }
    return v;
  }
  

  /**
   * Returns a collection of paths as strings containing audio directories.
   * 
   * @return Vector of Strings containing audio directories, a default value or empty 
   */
  public Vector audioDirectories()
  {
    Vector v = new Vector();
    v.addElement( "file:///F0/My Sounds/" );
    v.addElement( "file:///SI/My Sounds/" );
    TextUtils.removeInvalidEntries( v );
    if( v.size() <= 0 ) {
      v = systemAudioDirectories();
    }
    return v;
  }

  /**
   * Returns a collection of paths as strings containing picture directories.
   * 
   * @return Vector of Strings containing picture directories, a default value or empty 
   */
  public Vector pictureDirectories()
  {
    Vector v = new Vector();
    v.addElement( "file:///F0/My Pictures/" );
    v.addElement( "file:///SI/My Pictures/" );
    TextUtils.removeInvalidEntries( v );
    if( v.size() <= 0 ) {
      v = systemPictureDirectories();
    }
    return v;
  }
  
} // SagemFileRoots
