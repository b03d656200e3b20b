/*
 * Base for device-specific directory providers. Subclasses supply the picture, video and audio
 * directory lists, and getAllDirs merges them without duplicates. The helpers read directories
 * from fileconn system properties with a default root as fallback, take file extension lists from
 * application properties, look up an IMEI under several property names, and check whether the PIM
 * to-do list can be opened read-write.
 */
import java.util.Vector;

import javax.microedition.pim.PIM;

/**
 * Abstract superclass for MediaDirectories classes
 */
public abstract class MediaDirectories {

    public String platform = "", series = "", model = "", fourthPath = "", imei = "";

    public boolean todoEnabled = false;

    public boolean badFirmware = false;

    /**
     * Read once per instance at construction; 0 when the property is absent.
     */
    public int rxHourCorrection = TextUtils.getAppPropertyIntOr("RX_PIM_HOUR_CORRECTION", 0);

    public int txHourCorrection = TextUtils.getAppPropertyIntOr("TX_PIM_HOUR_CORRECTION", 0);

    public abstract Vector pictureDirectories();

    public abstract Vector videoDirectories();

    public abstract Vector audioDirectories();

    public Vector directories = null;

    /**
     * Entries keep the order of their first appearance; duplicates already present in destination are
     * skipped.
     */
    private final void mergeInto(final Vector content,

            final Vector destination) {

        // Example: content a, b, a merged into a destination that holds b gives b, a.
        for (int i = 0, m = content.size(); i < m; i++) {

            final String currentFile = (String) content.elementAt(i);

            if (!destination.contains(currentFile)) {
                destination.addElement(currentFile);
            }
        }
    }

    /**
     * Picture directories come first, then video and audio ones not already listed.
     */
    public final Vector getAllDirs() {
        // Example: pictures [p], video [p, v] and audio [v, a] give [p, v, a].
        final Vector dirlist = new Vector();
        mergeInto(pictureDirectories(), dirlist);
        mergeInto(videoDirectories(), dirlist);
        mergeInto(audioDirectories(), dirlist);
        return dirlist;
    }

    public static final String getVideoExtensions() {
        // The property overrides the default dot-separated list, and lowercasing applies to either
        // one.
        return TextUtils.getAppPropertyOr("video", ".avi.3gp.ogg")

        .toLowerCase();
    }

    public static final String getAudioExtensions() {
        return TextUtils.getAppPropertyOr("audio",

                ".mid.midi.mp3.wav.amr")

                .toLowerCase();
    }

    public static final String getImageExtensions() {
        return TextUtils.getAppPropertyOr("image",

                ".jpg.jpeg.png.bmp.gif.tif.tiff")

                .toLowerCase();
    }

    public final Vector getVideoDirs() {

        final Vector dirs = new Vector();

        // Falls back to the default root when the property is missing; an empty result is not
        // added.
        String s = TextUtils.getSystemPropertyOr("fileconn.dir.videos",
                "file:///root1/");

        if (s.length() > 0) {
            dirs.addElement(s);
        }

        TextUtils.removeInvalidEntries(dirs);

        return dirs;
    }

    public final Vector getAudioDirs() {

        final Vector dirs = new Vector();

        String s = TextUtils.getSystemPropertyOr("fileconn.dir.recordings",
                "file:///root1/");

        if (s.length() > 0) {
            dirs.addElement(s);
        }

        // With all three properties absent, the same default root is added three times before
        // removeInvalidEntries runs.
        s = TextUtils.getSystemPropertyOr("fileconn.dir.tones",
                "file:///root1/");

        if (s.length() > 0) {
            dirs.addElement(s);
        }

        s = TextUtils.getSystemPropertyOr("fileconn.dir.music",
                "file:///root1/");

        if (s.length() > 0) {
            dirs.addElement(s);
        }

        TextUtils.removeInvalidEntries(dirs);

        return dirs;
    }

    public final Vector getPhotoDirs() {

        final Vector dirs = new Vector();

        String s = TextUtils.getSystemPropertyOr("fileconn.dir.photos",
                "file:///root1/");

        if (s.length() > 0) {
            dirs.addElement(s);
        }

        s = TextUtils.getSystemPropertyOr("fileconn.dir.graphics",
                "file:///root1/");

        if (s.length() > 0) {
            dirs.addElement(s);
        }

        TextUtils.removeInvalidEntries(dirs);

        return dirs;
    }

    protected final boolean isTodoEnabled() {

        boolean enabled = TextUtils.getAppPropertyBoolOr("TODO_ENABLED", true);

        if (enabled) {

            try {
                enabled = PimSync.checkAvailability(PIM.TODO_LIST, PIM.READ_WRITE);

            } catch (Exception e) {

                enabled = false;
            }
        }

        return enabled;
    }

    /**
     * Get IMEI
     *
     * @return IMEI string, or <code>null</code> if no property provides it
     */
    public final String getImei() {

        // The first of the three property names that yields a value wins.
        String imei = TextUtils.getSystemPropertyOr("phone.imei", null);

        if (imei == null) {

            imei = TextUtils.getSystemPropertyOr("device.imei", null);
        }

        if (imei == null) {

            imei = TextUtils.getSystemPropertyOr("IMEI", null);
        }

        return imei;
    }

    public final String digitsOnly(final String imei) {

        String result = "";

        if (imei != null && imei.length() > 0) {

            // Keeps only ASCII digits, so "35-209 900/176" becomes "35209900176"; null or empty
            // input returns "".
            for (int i = 0; i < imei.length(); i++) {

                char ch = imei

                .charAt(i);

                if (ch >= '0' && ch <= '9') {
                    result += ch;
                }
            }
        }

        return result;
    }
}
