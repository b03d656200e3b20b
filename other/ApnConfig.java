/*
 * Keeps one lazily created instance holding the APN names read once from the /apns.txt resource,
 * and picks the connection class for networking. createConnection asks networkType for the mode,
 * which comes from the NETWORK_CON setting and is forced to Socket whenever any APN is known. It
 * returns SocketHttpConnection for socket unless Config.forceHttp is set, otherwise HttpClient2.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class ApnConfig {
    private static String label = "IPPP";
    private static ApnConfig instance = null;
    public boolean available;
    public boolean closed;
    public boolean flagged;
    private String networkName = "";
    private String apnsResource = "/apns.txt";
    public Vector apns = new Vector();

    private void setAvailable(boolean a) {
    }

    private ApnConfig() {
        setAvailable(false);
    }

    /**
     * The first call builds the instance and loads the APN list; later calls return the same
     * object without rereading the resource.
     */
    public static final ApnConfig getInstance() {
        if (instance == null) {
            instance = new ApnConfig();
            instance.apns = instance.readApns();
        }
        return instance;
    }

    /**
     * Reads the whole resource as UTF-8, trims it and splits it on CRLF. A missing resource or a
     * read error is logged, and an empty Vector is returned.
     */
    public final Vector readApns() {
        Vector nameList = new Vector();
        try {
            String sLines;
            DataInputStream is = new DataInputStream(new Object().getClass().getResourceAsStream(apnsResource));
            try {
                byte[] b = new byte[is.available()];
                is.readFully(b);
                sLines = new String(b, "UTF-8").trim();
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            nameList = Util.split(sLines, "\r\n", true);
        } catch (Exception error) {
            Util.log("getApns: " + error.getMessage());
        }
        return nameList;
    }

    /**
     * NETWORK_CON defaults to socket, and only an empty stored value falls back to the flags. For
     * example, an empty NETWORK_CON with flagged true and no APNs gives Http; adding one APN line
     * makes it Socket.
     */
    private String networkType() {
        String nct = Util.getSetting("NETWORK_CON", "socket");
        if (nct.length() <= 0) {
            nct = (this.available || this.closed || this.flagged) ? "Http" : "Socket";
        }
        if (this.apns.size() > 0 || Util.getSetting("APN_SETTINGS", "").trim().length() > 0) {
            nct = "Socket";
        }
        return nct;
    }

    /**
     * The comparison ignores case, so Socket and socket both pick SocketHttpConnection.
     */
    public final NetworkConnection createConnection() {
        String ct = networkType();
        if (ct.equalsIgnoreCase("socket") && !Config.forceHttp) {
            return new SocketHttpConnection();
        }
        return new HttpClient2();
    }

    /**
     * Always clears networkName and returns an empty string.
     */
    public final String takeNetworkName() {
        this.networkName = "";
        return this.networkName;
    }
}
