/*
 * Each media folder list is just the inherited system folder list for that media type.
 */
import java.util.Vector;

public class OtherHandset extends FileRoots
{
    public final Vector videoDirectories() { return this.systemVideoDirectories(); }

    public final Vector audioDirectories() { return this.systemAudioDirectories(); }

    public final Vector pictureDirectories() { return this.systemPictureDirectories(); }
}
