import java.util.Vector;

public class DefaultMediaRoots extends DeviceBase
{
    public final Vector getVideoRoots() { return this.getDefaultVideoRoots(); }

    public final Vector getSoundRoots() { return this.getDefaultSoundRoots(); }

    public final Vector getImageRoots() { return this.getDefaultImageRoots(); }
}
