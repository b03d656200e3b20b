/*
 * Filesystem roots for an unidentified handset. Model and platform both come from the given name,
 * and only the digits of the IMEI are kept. To-do support stays off. Each directory list tries
 * fixed file URLs, drops the invalid ones, and falls back to the system-property roots only when
 * none remain.
 */
import java.util.Vector;

/**
 * Generic Filesystem
 */
public class GenericFileRoots extends FileRoots
{
  
  public GenericFileRoots( String terminalModel )
  {
    super();
    // A null terminalModel gives an empty model and platform.
    model        = terminalModel != null ? new String(terminalModel) : "";
    platform     = model; 
    imei         = readImei();
    // readImei returns null when none of its three properties is set, so one further property is
    // tried, defaulting to "".
    if( imei == null ) { imei = TextUtils.getSystemPropertyOr( "com.samsung.imei","" ); }
    imei = digitsOf( imei );
    todoEnabled  = false;
  }
  
  
  public Vector videoDirectories()
  {
    Vector v = new Vector();
    v.addElement( "file:///videos/" );
    v.addElement( "file:///Mmc/Videos/" );
    v.addElement( "file:///Mmc/My video clips/" );
    TextUtils.removeInvalidEntries( v );
    if( v.size() <= 0 ) {
      v = systemVideoDirectories();
    }
    return v;
  }
  
  public Vector audioDirectories()
  {
    Vector v = new Vector();
    v.addElement( "file:///sounds/" );
    v.addElement( "file:///music/" );
    v.addElement( "file:///Mmc/Sounds/" );
    TextUtils.removeInvalidEntries( v );
    if( v.size() <= 0 ) {
      v = systemAudioDirectories();
    }
    return v;
  }
  
  public Vector pictureDirectories() 
  {
    Vector v = new Vector();
    v.addElement( "file:///images/" );
    v.addElement( "file:///Mmc/Images/" );
    v.addElement( "file:///Mmc/My photos/" );
    TextUtils.removeInvalidEntries( v );
    if( v.size() <= 0 ) {
      v = systemPictureDirectories();
    }
    return v;
  }
  
} // GenericFileRoots
