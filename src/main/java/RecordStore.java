/*
 * Wraps one MIDP record store together with byte-array stream pairs used to serialize records.
 * Writing follows openStore, openOutput, writes to outData, appendRecord or saveRecord, then
 * closeOutput. Reading passes a record's bytes to openInput, reads through inData, then calls
 * closeInput. Opening a store first closes the current one, so only one store is held at a time.
 * Failures in the store operations are rethrown as IOException through sneakyThrow, even from
 * methods that do not declare it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;

public class RecordStore {
    
    public javax.microedition.rms.RecordStore store = null;

    /** Data output stream channel */
    private ByteArrayOutputStream outBytes = null;
    
    /** Data Output stream with output to byte array */
    public DataOutputStream outData = null;  

    /** Data input stream channel */
    private ByteArrayInputStream inBytes = null;
    
    /** Data input stream reading from byte array */
    public DataInputStream inData = null;
    
    
    /**
     * Store names are matched without regard to case, and the current store is closed before any
     * deletion. Only the first match is handled. When no name matches, the method returns quietly.
     */
    public final void deleteStore(String storeName) {
        try {
            String[] list = javax.microedition.rms.RecordStore.listRecordStores();
            boolean available = list != null && list.length > 0;
            if (available) {
                closeStore();
                for (int i = 0; i < list.length; i++) {
                    // A null storeName throws inside the try, so it surfaces as an IOException.
                    if (storeName.toLowerCase().equals(list[i].toLowerCase())) {                        
                        // In debug mode, on a handset whose model starts with "EJP", the store's
                        // records are deleted one by one and the store itself is kept.
                        if (HandsetCanvas.debugMode && HandsetCanvas.handset != null && HandsetCanvas.handset.model.startsWith("EJP")) {
                            resetStore(storeName);
                        }
                        else {
                            javax.microedition.rms.RecordStore.deleteRecordStore(storeName);
                        }
                        return;
                    }
                }
            }
            else {
                TextUtils.log("deleteStore(" + storeName + ") not exists");
            }
        }
        catch (Exception e) {
            throw sneakyThrow(new IOException("deleteStore():" + e));
        }
    }
    
    private void resetStore(String storeName) {
        RecordEnumeration recordEnum = null;
        try {
            openStore(storeName);
            recordEnum = store.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                int recordId = recordEnum.nextRecordId();
                try {            
                    // Failures on single records are ignored, so the loop still visits the
                    // remaining ids.
                    store.deleteRecord(recordId);
                }
                catch (Exception e) {}
            }
        }
        catch (Exception e) {
            throw sneakyThrow(new IOException("resetStore()" + e));
        }
        finally {
            // The enumeration is destroyed and the store closed on every path, so the store is
            // closed once a reset finishes.
            if (recordEnum != null)
                recordEnum.destroy();
            closeStore();
        }
    }

    
    public final void openStore(String storeName) {
        try {
            closeStore();
            // Passing true creates the store if it does not exist yet.
            store = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
            if (store == null) {
                throw new IOException("Record store \"" + storeName + "\" not opened");
            }
        }
        catch (Exception e) {
            throw sneakyThrow(new IOException("openStore(): " + e));
        }
    }

    
    public final void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
                store = null;
            }
            catch (Exception e) {}
        }
    }
    
    public final boolean isOpen() {
        return store != null;
    }
    
    public final int getRecordCount() {
        // Stays -1 when no store is open or the count query fails.
        int count = -1;
        try {
            count = store.getNumRecords();
        }
        catch (Exception error) {
        }
        return count;
    }
    
    public final void openOutput() throws IOException {
        // Both checks refuse a second open, so closeOutput has to run before the next record is
        // written.
        if (outBytes != null)
            throw new IOException("osBytes already open");
        if (outData != null)
            throw new IOException("osData already open");
        outBytes = new ByteArrayOutputStream();
        outData = new DataOutputStream(outBytes);
    }

    /**
     * The data stream is closed before its byte stream, and both fields are cleared so openOutput
     * can be called again.
     */
    public final void closeOutput() {
        TextUtils.closeQuietly(outData);
        outData = null;
        TextUtils.closeQuietly(outBytes);
        outBytes = null;
    }

    public final void openInput(byte[] data) throws IOException {
        if (inBytes != null)
            throw new IOException("inBytes already open");
        if (inData != null)
            throw new IOException("inData already open");
        if (data != null) {
            inBytes = new ByteArrayInputStream(data);
            inData = new DataInputStream(inBytes);
        }
        else {
            throw new IOException("Null data record retreived");
        }
    }
    
    public final void closeInput() {
        TextUtils.closeQuietly(inData);
        inData = null;
        TextUtils.closeQuietly(inBytes);
        inBytes = null;
    }
    
    /**
     * Adds a new record holding every byte written since openOutput. Calling it again without
     * reopening the output would store the earlier bytes a second time.
     */
    public final void appendRecord() {
        try {
            outData.flush();
            byte[] data = outBytes.toByteArray();
            store.addRecord(data, 0, data.length);
        }
        catch (Exception e) {
            throw sneakyThrow(new IOException("" + e));
        } 
    }

    public final void saveRecord() {
        try {
            outData.flush();
            byte[] data = outBytes.toByteArray();
            // Keeps the store to a single record. It adds one when the count is below 1 (a failed
            // count of -1 included), and otherwise overwrites record id 1, the first id MIDP
            // assigns.
            if (getRecordCount() < 1)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        }
        catch (Exception e) {
            throw sneakyThrow(new IOException("" + e));
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave without being declared. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" so the compiler
        // sees the method end there. The method never returns normally.
        throw (T) thrown;
    }
    
}
