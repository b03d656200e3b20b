import java.util.Vector;

import javax.microedition.pim.PIM;

/**
 * FileRoots class is responsible for providing collections that contain directory roots
 * for pictures, videos and other files, depending on the specific device and
 * software environment.
 * It is an abstract class (superclass), it must be extended by device-specific implementation,
 * that will complete the content of the following methods:
 * - pictureDirectories()
 * - audioDirectories()
 * - videoDirectories()
 */
public abstract class FileRoots 
{
  
  /**
   * extendng classes will complete the content of the following methods:
   */
  public abstract Vector pictureDirectories();

  public abstract Vector videoDirectories();

  public abstract Vector audioDirectories();
  
  public String platform = "";
  public String series = "";
  public String model = "";
  public String imei = "";
  public boolean todoEnabled = false;
  /** The firmware is listed in BAD_FIRMWARES. */
  public boolean badFirmware = false;
  /** Hours added to PIM times received and sent. */
  public int rxHourCorrection = TextUtils.getAppPropertyIntOr("RX_PIM_HOUR_CORRECTION", 0);
  public int txHourCorrection = TextUtils.getAppPropertyIntOr("TX_PIM_HOUR_CORRECTION", 0);
  
  
  /**
   * Extension of video
   */
  final static public String videoExtensions() 
  {
    // The list is one string of dot-prefixed extensions. The "video" app property overrides it,
    // and the result is lower-cased, so match it against lower-cased names.
    String extensions = TextUtils.getAppPropertyOr( "video", ".avi.3gp.ogg" );
    return extensions.toLowerCase();
  }
  
  /**
   * Extension of audio
   */
  final static public String audioExtensions() 
  {
    String extensions = TextUtils.getAppPropertyOr( "audio", ".mid.midi.mp3.wav.amr" );
    return extensions.toLowerCase();
  }
  
  /**
   * Extension of image
   */
  final static public String imageExtensions() 
  {
    String extensions = TextUtils.getAppPropertyOr( "image", ".jpg.jpeg.png.bmp.gif.tif.tiff" );
    return extensions.toLowerCase();
  }
  
  /**
   * Standard roots taken from the system properties
   */
  final public Vector systemVideoDirectories() {
    // Only a non-empty property is added, and removeInvalidEntries filters it again, so the result
    // may be empty.
    Vector v = new Vector();
    String str = TextUtils.getSystemPropertyOr( "fileconn.dir.videos", "" );
    if( str.length()>0 ) { v.addElement( str ); }
    TextUtils.removeInvalidEntries( v );
    return v;
  }
  
  final public Vector systemAudioDirectories() {
    Vector v = new Vector();
    // Entries keep the order recordings, tones, music. allDirectories preserves first-seen order.
    String str = TextUtils.getSystemPropertyOr( "fileconn.dir.recordings", "" );
    if( str.length()>0 ) { v.addElement( str ); }
    str = TextUtils.getSystemPropertyOr( "fileconn.dir.tones", "" );
    if( str.length()>0 ) { v.addElement( str ); }
    str = TextUtils.getSystemPropertyOr( "fileconn.dir.music", "" );
    if( str.length()>0 ) { v.addElement( str ); }
    TextUtils.removeInvalidEntries( v );
    return v;
  }

  final public Vector systemPictureDirectories()
  {
    Vector v = new Vector();
    String str = TextUtils.getSystemPropertyOr( "fileconn.dir.photos", "" );
    if( str.length()>0 ) { v.addElement( str ); }
    str = TextUtils.getSystemPropertyOr( "fileconn.dir.graphics", "" );
    if( str.length()>0 ) { v.addElement( str ); }
    TextUtils.removeInvalidEntries( v );
    return v;
  }
  
  //-----------------------------------------------------------------------------------------
  
  private void mergeInto( Vector src, Vector dst ) 
  {
    // Vector.contains compares with equals, so a directory shared by several categories appears
    // once, at its first position.
    for( int i=0; i<src.size(); i++ ) {
      String dir = (String)src.elementAt(i); 
      if( !dst.contains(dir) ) {
        dst.addElement(dir);
      }
    }
  }
  
  /**
   * Merge sets of roots, images, video and audio domains
   */
  final public Vector allDirectories()
  {
    // Order is pictures, then video, then audio, each deduplicated against what came before.
    Vector v = new Vector();
    mergeInto( pictureDirectories(), v );
    mergeInto( videoDirectories(),   v );
    mergeInto( audioDirectories(),   v );
    return v;
  }
  
  /**
   * Get Imei of device
   */
  public final String readImei() 
  {
    // Tries phone.imei, device.imei, then IMEI, and returns null when none is set.
    String imei = TextUtils.getSystemPropertyOr( "phone.imei",null );
    if( imei==null ) {
      imei = TextUtils.getSystemPropertyOr( "device.imei",null );
    }
    if( imei==null ) {
      imei = TextUtils.getSystemPropertyOr( "IMEI",null );
    }
    return imei;
  }
  
  /**
   * Extract only digits ffrom str
   */
  public final String digitsOf(String str) {
    String res = "";
    // Null or empty input gives "".
    if( str!=null && str.length()>0 ) {
      for ( int i = 0; i < str.length(); i++ ) {
        char c = str.charAt( i );
        if( c>='0' && c<='9' ) {
          res += c;
        }
      }
    }
    return res;
  }
  
  // -----------------------------------------------------------
  
  protected final boolean isTodoEnabled() 
  {
    // Defaults to true when the property is absent, but then still requires the PIM to-do list to
    // open read-write.
    boolean res = TextUtils.getAppPropertyBoolOr( "TODO_ENABLED", true );
    if( res ) {
      // A denied PIM permission reads as no to-do list, not as a failed handset detection.
      try {
      res = PimSync.checkAvailability( PIM.TODO_LIST, PIM.READ_WRITE );
      } catch( SecurityException e ) {
        res = false;
      }
    }
    return res;
  }
}
