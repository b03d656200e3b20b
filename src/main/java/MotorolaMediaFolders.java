import java.util.Vector;

/**
 * Motorola handsets, and every handset not identified: the system folders of each media type,
 * or, when the handset names none that exists, the file system roots (e.g. the memory card).
 */
public class MotorolaMediaFolders extends FileRoots
{
  public MotorolaMediaFolders( String model )
  {
    platform     = "MOTOROLA";
    this.model   = model != null ? model : "";
    imei         = digitsOf( readImei() );
    todoEnabled  = isTodoEnabled();
  }

  /**
   * profile is "SLVR" or "GENERIC", kept as series.
   */
  public MotorolaMediaFolders( String model, String profile )
  {
    this( model );
    series = profile;
  }

  public Vector videoDirectories()
  {
    return orRoots( systemVideoDirectories() );
  }

  public Vector audioDirectories()
  {
    return orRoots( systemAudioDirectories() );
  }

  public Vector pictureDirectories()
  {
    return orRoots( systemPictureDirectories() );
  }

  private Vector orRoots( Vector v )
  {
    return v.size() > 0 ? v : FileFinder.scanRoots();
  }
}
