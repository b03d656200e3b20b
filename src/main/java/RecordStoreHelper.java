/*
 * Wraps one MIDP RecordStore together with in-memory byte streams used to build a record's bytes
 * and parse them back. A caller opens a store and opens output, writes through outData, then calls
 * appendRecord or saveRecord, and calls closeOutput before opening output again. Reading goes
 * through openInput and inData, followed by closeInput. Failures are rethrown as IOException
 * without being declared, by way of sneakyThrow.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds at most one open store, and every open call closes the current one first.
 */
public class RecordStoreHelper {
  public RecordStore recordStore = null;
  private ByteArrayOutputStream outBytes = null;

/**
 * Null until openOutput and again after closeOutput; bytes written here collect in outBytes.
 */
public DataOutputStream outData = null;
  private ByteArrayInputStream inBytes = null;
  /**
   * Reads the array passed to openInput; null while no input is open.
   */
  public DataInputStream inData = null;

/**
 * Looks the name up case-insensitively among the existing stores and returns quietly when none
 * match. This helper's open store is closed first, since an open store cannot be deleted.
 */
public final void deleteStore(String storeName) {
      try {
          String[] stores = RecordStore.listRecordStores();
          if (stores != null && stores.length > 0) {
              boolean exists = false;
              closeStore();
              int i = 0;
              while (i < stores.length) {
                  if (storeName.toLowerCase().equals(stores[i].toLowerCase())) {
                      exists = true;
                      break;
                  }
                  i++;
              }
              if (!exists) {
                  return;
              }
              // on EJP devices the store is emptied instead of deleted
              if (!HandsetCanvas.platform.startsWith("EJP")) {
                  RecordStore.deleteRecordStore(storeName);
              } else {
                  resetStore(storeName);
              }
          } else {
              TextUtils.log("deleteStore(" + storeName + ") not exists");
          }
      } catch (Exception error) {
          throw sneakyThrow(new IOException("deleteStore():" + error));
      }
  }

  /**
   * Opens the store, creating it if absent, and deletes every record one by one while keeping the
   * store itself. The enumeration is destroyed and the store closed even on failure.
   */
  public final void resetStore(String storeName) {
      RecordEnumeration recordEnum = null;
      try {
          openStore(storeName);
          recordEnum = recordStore.enumerateRecords(null, null, false);
          while (recordEnum.hasNextElement()) {
              int recordId = recordEnum.nextRecordId();
              // a record that cannot be deleted is skipped
              try {
                  recordStore.deleteRecord(recordId);
              } catch (Exception e) {
              }
          }
      } catch (Exception e2) {
          throw sneakyThrow(new IOException("resetStore()" + e2));
      } finally {
          if (recordEnum != null) {
              recordEnum.destroy();
          }
          closeStore();
      }
  }

  /**
   * Closes any store this helper holds, then opens storeName with create set to true, so a missing
   * store is created rather than reported.
   */
  public final void openStore(String storeName) {
      try {
          closeStore();

          recordStore = RecordStore.openRecordStore(storeName, true);
          if (recordStore == null) {
              throw new IOException("Record store \"" + storeName + "\" not opened");
          }
      } catch (Exception error) {
          throw sneakyThrow(new IOException("openStore(): " + error));
      }
  }

/**
 * Close failures are ignored.
 */
public final void closeStore() {
      if (recordStore != null) {
          try {
              recordStore.closeRecordStore();
              recordStore = null;
          } catch (Exception error) {
          }
      }
  }

public final boolean isOpen() {
      return recordStore != null;
  }

/**
 * Returns -1 when the count cannot be read, for example with no store open; saveRecord treats that
 * like an empty store.
 */
public final int recordCount() {
      int count = -1;
      try {
          count = recordStore.getNumRecords();
      } catch (Exception e) {
      }
      return count;
  }

  /**
   * Throws while output is still open, so closeOutput must come between two uses.
   */
  public final void openOutput() throws IOException {
      if (outBytes != null) {
          throw new IOException("osBytes already open");
      } else if (outData != null) {
          throw new IOException("osData already open");
      } else {
          outBytes = new ByteArrayOutputStream();
          outData = new DataOutputStream(outBytes);
      }
  }

public final void closeOutput() {
      TextUtils.closeQuietly(outData);
      outData = null;
      TextUtils.closeQuietly(outBytes);
      outBytes = null;
  }

/**
 * Rejects null bytes, and a second open before closeInput.
 */
public final void openInput(byte[] bytes) throws IOException {
      if (inBytes != null) {
          throw new IOException("inBytes already open");
      } else if (inData != null) {
          throw new IOException("inData already open");
      } else if (bytes == null) {
          throw new IOException("Null data record retreived");
      } else {
          inBytes = new ByteArrayInputStream(bytes);
          inData = new DataInputStream(inBytes);
      }
  }

public final void closeInput() {
      TextUtils.closeQuietly(inData);
      inData = null;
      TextUtils.closeQuietly(inBytes);
      inBytes = null;
  }

/**
 * Flushes outData so buffered writes reach outBytes, then adds everything written since openOutput
 * as a new record. The buffer is not reset, so a second call without closeOutput and openOutput
 * writes those bytes again.
 */
public final void appendRecord() {
      try {
          outData.flush();
          byte[] bytes = outBytes.toByteArray();
          recordStore.addRecord(bytes, 0, bytes.length);
      } catch (Exception error) {
          throw sneakyThrow(new IOException("" + error));
      }
  }

/**
 * Keeps a single-record store: with no records the bytes are added, otherwise record id 1, the
 * first id RMS assigns, is overwritten. A count of -1 takes the add path.
 */
public final void saveRecord() {
      try {
          outData.flush();
          byte[] bytes = outBytes.toByteArray();
          if (recordCount() < 1) {
              recordStore.addRecord(bytes, 0, bytes.length);
          } else {
              recordStore.setRecord(1, bytes, 0, bytes.length);
          }
      } catch (Exception error) {
          throw sneakyThrow(new IOException("" + error));
      }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked because T is erased, so it never fails and the original exception
      // leaves unchanged. The RuntimeException return type lets callers write throw
      // sneakyThrow(...) as a statement.
      throw (T) thrown;
  }
}
