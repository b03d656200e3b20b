/*
 * Keeps settings in a three-row table: row 0 holds the key names, row 1 the live values and row 2
 * the defaults, all sharing column indexes. get and set find a column by uppercased key. save
 * writes row 1 as a sequence of UTF strings into one record of the "ini" record store. load reads
 * them back in the same order, falling back to defaults per field and writing defaults when the
 * store has no record. A separate static backup map is loaded lazily from backup.cfg on the
 * primary file root and rewritten in full by each setBackupValue.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordEnumeration;

public class Settings {
    /**
     * Wraps the "ini" record store used by write, load and clear.
     */
    private final RecordStoreHelper store = new RecordStoreHelper();

    /**
     * Evaluates once per instance. When AppState.serviceLevel has flag 2 the value is 448; otherwise bit 1
     * is always set, bit 2 is added when registered and the level is not 4, and bit 4 also needs a
     * secure platform. Registered, state 2, secure gives 1|2|4 = 7; unregistered gives 1.
     */
    private final int defaultItemTypes =
        (TextUtils.hasFlag(AppState.serviceLevel, 2) ?
            448 :
                (1 |
                    (AppState.isRegistered() && AppState.serviceLevel != 4 ?
                        (2 | (HandsetCanvas.hybridCalendar ? 4 : 0)) : 0)));
    /**
     * Taken once per instance and used as the value at index 8 in rows 1 and 2.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Row 0 names 9 keys while rows 1 and 2 hold 11 values. Row 1 starts blank except ITEM_TYPES
     * and index 8, so get("FIRST_SYNC") returns "" until load or saveDefaults runs.
     */
    private final String[][] table = {
        {"SAVE_DATA", "FIRST_RUN", "FIRST_SYNC", "NUMBER", "PASSWORD",
        "LANGUAGE", "LAST_BACKUP", "ITEM_TYPES", "ITEMS_DIRS"},
        {"", "", "", "", "", "", "", Integer.toString(defaultItemTypes), Long.toString(startTime), "", ""},
        {"0", "1", "1", "", "",
         TextUtils.getAppPropertyOr("DEF_LANG", AppState.isRegistered() ? "1" : "0"),
         "", Integer.toString(defaultItemTypes), Long.toString(startTime), "", ""}
    };
    /**
     * Count of unnamed trailing fields (indexes 9 and 10) written and read after the named ones.
     * get and set cannot reach them because indexOf scans only row 0.
     */
    private int extraFields = HandsetCanvas.extendedIni ? 2 : 0;

    private int indexOf(String key) {
        int index = -1;
        
        int length = table[0].length;
        for(int i = 0; i < length; i++) {
            // Uppercasing makes lookup case-insensitive for the caller's key. A null key throws
            // NullPointerException. The result is -1 when nothing matches.
            if(table[0][i].equals(key.toUpperCase())) {
                index = i;
                break;
            }
        }
        
        return index;
    }
    
    /**
     * Returns INI record by specified key
     * @param key String
     * @return String
     */
    public final String get(final String key) {
        int i = indexOf(key);

        // Unknown keys read as "".
        return i != -1 ? table[1][i] : "";
    }
    
    public final void set(final String key, final String value) {
        int i = indexOf(key);

        // Unknown keys are ignored. set changes only memory, so save must follow for the change to
        // persist.
        if(i != -1) {
            table[1][i] = value;
        }
    }

    
    /**
     * Writes INI-record to the record store.
     *
     * @throws IOException
     */
    public final void save() throws IOException {
        write(false);
    }
    public final void saveDefaults() throws IOException {
        write(true);
    }
    
    /**
     * With setDefaults, each row-2 value is copied into row 1 as it is written, so memory and the
     * stored record end up identical.
     */
    private void write(boolean setDefaults) throws IOException {
        //open
        store.openStore("ini");
        
        try {
            //check the store is opened
            if (!store.isOpen()) {
                throw new IOException("Record store not opened");
            }

            store.openOutput();
            try {
                //write the whole INI
                int count = table[0].length + extraFields;
                for(int i = 0; i < count; i++) {
                    if(setDefaults) {
                        table[1][i] = table[2][i];
                    }
                    // The column order of the table is the record format. load must read fields in
                    // this same order.
                    store.outData.writeUTF(table[1][i]);
                }
                // saveRecord comes before closeOutput, so a failed writeUTF leaves nothing committed
                // while closeOutput and closeStore still run.
                store.saveRecord();
            } finally {
                //complete writing the record to the record store
                store.closeOutput();
            }

        } finally {
            //close the record store
            store.closeStore();
        }
    }

    
    /**
     * Any failure, including one from saveDefaults, is rethrown unchecked as an IOException
     * prefixed "readIni(): ".
     */
    public final void load() {
        try {
            //open
            store.openStore("ini");
            
            try {
                //check the store is opened
                if (!store.isOpen()) {
                    throw new IOException("Record store not opened");
                }
                
                //read the single record
                int count = table[0].length;
                // With no record yet, defaults are written to the store and copied into row 1.
                if(store.recordCount() < 1) {
                    //restore default values
                    saveDefaults();
                } else {
                    //read existing settings
                    RecordEnumeration recordEnum = store.recordStore.enumerateRecords(null, null, false);
                    try {
                        // Only the first enumerated record is read.
                        int id = recordEnum.nextRecordId();

                        byte[] record = store.recordStore.getRecord(id);
                        store.openInput(record);
                        try {
                            //parse the string back to the INI table
                            for(int i = 0; i < count + extraFields; i++) {
                                try {
                                    // A field that cannot be read takes its default. For example,
                                    // a record saved with extraFields 0 and read with 2 gives
                                    // defaults for indexes 9 and 10.
                                    table[1][i] = store.inData.readUTF();
                                } catch (Exception e) {
                                    table[1][i] = table[2][i];
                                }
                            }
                        } finally {
                            store.closeInput();
                        }
                    } finally {
                        if(recordEnum != null) {
                            recordEnum.destroy();
                        }
                    }
                }
            } finally {
                //close the record store
                store.closeStore();
            }
            
        } catch (Exception ex) {
            //propagate an exception
            throw rethrow(new IOException("readIni(): " + ex));
        }
    }

    
    /**
     * Set boolean value and save settings.
     *
     * @param name
     * @param state
     */
    /** Wipes the stored settings. */
    public final void clear() {
        // Only the stored record store is removed. The in-memory table keeps its values.
        store.deleteStore("ini");
    }

    /**
     * Booleans are stored as "1" or "0", and any other text counts as false. save runs only when
     * the text changes: a value of "" with state false changes nothing. Errors are only logged.
     */
    public final void setBoolean(final String name, final boolean state) {
        try {
            String value = get(name);
            if(!state && value.equals("1")) {
                set(name, "0");
                save();
            } else if(state && !value.equals("1")) {
                set(name, "1");
                save();
            }
        } catch (Exception e) {
            TextUtils.log("Ini.setBoolean(" + name + ", " + (state ? "1" : "0") + "): " + e);
        }
    }

 
    // *** Backup ***

    private static Hashtable backup;
    
    /**
     * The table is replaced before reading. The loop ends when readUTF throws at end of file; the
     * streams close in the finally blocks, the exception is logged, and the entries read so far
     * stay in the map.
     */
    private static void loadBackup() {
        try {
            // The table is set first, so a file that cannot be opened leaves it empty.
            backup = new Hashtable();
            FileConnection fc = FileFinder.open(getRootPath() + "backup.cfg", Connector.READ_WRITE);
            try {
                if(!fc.exists()) {
                    fc.create();
                } else {
                    String param;
                    DataInputStream dis = fc.openDataInputStream();
                    try {
                        while((param = dis.readUTF()) != null) {
                            // Each stored string splits into key and value, matching the
                            // "key=value" strings written by saveBackup.
                            backup.put(TextUtils.getKeyPart(param), TextUtils.getValuePart(param));
                        }
                    } finally {
                        dis.close();
                    }
                }
            } finally {
                fc.close();
            }
        } catch (Exception e) {
            TextUtils.log("readFile(): " + e);
        }
    }
  
    /**
     * Return primary root path.
     * @return
     */
    public static final String getRootPath() {
        // Fallback when no root is found. The simulator always uses the C: root.
        String root = "file:///root1/";
        
        if(HandsetCanvas.simulator) {
            root = "file:///C:/";
        } else {
        
            Vector rootUrls = FileFinder.scanRoots();
            if(rootUrls != null && rootUrls.size() > 0) {
                root = (String)rootUrls.elementAt(0);
            } else {
                Enumeration roots = FileSystemRegistry.listRoots();
                if(roots.hasMoreElements()) { 
                    root = "file:///" + roots.nextElement();
                }
            }
        }
        
        return root;
    }
    
    private static void saveBackup() {
        try {
            String fileName = getRootPath() + "backup.cfg";
            FileFinder.prepare(fileName);
            
            FileConnection fc = FileFinder.open(fileName, Connector.READ_WRITE);
            try {
                if(!fc.exists()) {
                    fc.create();
                }
                // Truncated to zero length so the whole map is rewritten. This assumes backup is
                // already loaded, which both public accessors ensure.
                fc.truncate(0);
                if(!fc.exists()) {
                    throw new IOException("'" + fileName + "' not exists");
                }
                
                DataOutputStream dos = fc.openDataOutputStream();
                try {
                    String key;
                    for(Enumeration e = backup.keys(); e.hasMoreElements();) {
                        key = (String)e.nextElement();
                        // Each entry is written as one UTF string "key=value".
                        dos.writeUTF(key + "=" + getBackupValue(key));
                    }
                } finally {
                    dos.close();
                }
            } finally {
                fc.close();
            }
        } catch (Exception e) {
            TextUtils.log("saveFile(): " + e);
        }
    }
  
    /**
     * Return value for requested key.
     * @param key
     * @return
     */
    public static final String getBackupValue(final String key) {
        if(backup == null) {
            loadBackup();
        }
        
        String s = (String)backup.get(key);
        // Absent keys read as "".
        return s == null ? "" : s;
    }
    
    public static final void setBackupValue(final String key, final String value) {
        if(backup == null) {
            loadBackup();
        }
        
        // A null value is stored as the text "null". Every call rewrites the whole file.
        backup.put(key, (value + "").trim());
        saveBackup();
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
