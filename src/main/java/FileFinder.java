import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Static file access through the JSR-75 FileConnection API. Files and folders are full "file:///"
 * URLs; a folder URL ends with '/'. A URL under "file:///./" is taken on the first file root.
 */
public final class FileFinder {

    /**
     * The file system roots as URLs, e.g. "file:///e/". Throws SecurityException when file access
     * is denied.
     */
    public static final Vector scanRoots() {
        Vector roots = new Vector();
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            String root = (String) e.nextElement();
            roots.addElement("file:///" + (root.endsWith("/") ? root : root + "/"));
        }
        return roots;
    }

    /** "file:///./name" becomes the same name on the first root; other URLs are returned as given. */
    public static final String resolve(String url) {
        if (url.startsWith("file:///./")) {
            Vector roots = scanRoots();
            if (roots.size() > 0) {
                return (String) roots.elementAt(0) + url.substring("file:///./".length());
            }
        }
        return url;
    }

    public static final FileConnection open(String url, int mode) throws IOException {
        return (FileConnection) Connector.open(resolve(url), mode);
    }

    /** False also for a URL no connection can be opened on. */
    public static final boolean exists(String url) {
        FileConnection fc = null;
        try {
            fc = open(url, Connector.READ);
            return fc.exists();
        } catch (IOException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            TextUtils.closeQuietly(fc);
        }
    }

    /** Size in bytes; 0 for a file that cannot be read. */
    public static final int getFileSize(String url) {
        FileConnection fc = null;
        try {
            fc = open(url, Connector.READ);
            return fc.exists() ? (int) fc.fileSize() : 0;
        } catch (IOException e) {
            return 0;
        } finally {
            TextUtils.closeQuietly(fc);
        }
    }

    /** Size and modification time, which change when the file is rewritten. */
    public static final String getFingerprint(String url) {
        FileConnection fc = null;
        try {
            fc = open(url, Connector.READ);
            return fc.fileSize() + "-" + fc.lastModified();
        } catch (IOException e) {
            return "";
        } finally {
            TextUtils.closeQuietly(fc);
        }
    }

    /** The name after the last '/', e.g. "a.jpg" for "file:///e/Images/a.jpg". */
    public static final String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The lower-case extension with its dot, e.g. ".jpg"; "" when the name has none. */
    public static final String getExtension(String url) {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot).toLowerCase();
    }

    /**
     * The URLs of the files under dirUrl whose extension is in extList (".jpg.png", or "*" for
     * all). recurse descends into sub-folders, filesOnly leaves the folders out of the result and
     * skipHidden leaves hidden entries out.
     */
    public static final Vector findFiles(String dirUrl, String extList, boolean recurse,
            boolean filesOnly, boolean skipHidden) throws IOException {
        Vector found = new Vector();
        String dir = dirUrl.endsWith("/") ? dirUrl : dirUrl + "/";
        Vector names = new Vector();
        FileConnection fc = open(dir, Connector.READ);
        try {
            for (Enumeration e = fc.list("*", !skipHidden); e.hasMoreElements();) {
                names.addElement(e.nextElement());
            }
        } finally {
            TextUtils.closeQuietly(fc);
        }
        for (int i = 0; i < names.size(); i++) {
            String url = dir + names.elementAt(i);
            if (url.endsWith("/")) {
                if (!filesOnly) {
                    found.addElement(url);
                }
                if (recurse) {
                    Vector sub = findFiles(url, extList, recurse, filesOnly, skipHidden);
                    for (int j = 0; j < sub.size(); j++) {
                        found.addElement(sub.elementAt(j));
                    }
                }
            } else if ("*".equals(extList) || (getExtension(url).length() > 0
                    && (extList + ".").indexOf(getExtension(url) + ".") != -1)) {
                found.addElement(url);
            }
        }
        return found;
    }

    /** Writes the file's bytes to out. */
    public static final void copyFile(String url, OutputStream out) throws IOException {
        FileConnection fc = open(url, Connector.READ);
        InputStream in = null;
        try {
            in = fc.openInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            TextUtils.closeQuietly(in);
            TextUtils.closeQuietly(fc);
        }
    }

    /** Deletes the file if it exists; a failure is only logged. */
    public static final void delete(String url) {
        FileConnection fc = null;
        try {
            fc = open(url, Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
        } catch (IOException e) {
            TextUtils.log("delete(" + url + "): " + e);
        } finally {
            TextUtils.closeQuietly(fc);
        }
    }

    /** Creates the missing folders on the way to url. */
    public static final void prepare(String url) throws IOException {
        url = resolve(url);
        // The root is the first path part after "file:///" and is never created.
        int slash = url.indexOf('/', "file:///".length());
        while (slash != -1 && (slash = url.indexOf('/', slash + 1)) != -1) {
            FileConnection fc = open(url.substring(0, slash + 1), Connector.READ_WRITE);
            try {
                if (!fc.exists()) {
                    fc.mkdir();
                }
            } finally {
                TextUtils.closeQuietly(fc);
            }
        }
    }

    /** Puts the file from over the file toUrl (which is replaced) and deletes from. */
    public static final void replace(String from, String toUrl) throws IOException {
        FileConnection fc = open(toUrl, Connector.READ_WRITE);
        OutputStream out = null;
        try {
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            out = fc.openOutputStream();
            copyFile(from, out);
        } finally {
            TextUtils.closeQuietly(out);
            TextUtils.closeQuietly(fc);
        }
        delete(from);
    }
}
