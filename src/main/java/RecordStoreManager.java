/*
 * Holds one RMS record store plus one output stream pair and one input stream pair for serialising
 * records. To write, call openOutput, write to outData, call appendRecord or saveRecord, then
 * closeOutput. To read, call openInput with a record's bytes, read from inData, then closeInput.
 * Each open method refuses while its pair is still open, so the matching close has to come first.
 * Store failures are rethrown as IOException without being declared.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class RecordStoreManager {
	public RecordStore recordStore;
	private ByteArrayOutputStream outBytes;
	public DataOutputStream outData;
	private ByteArrayInputStream inBytes;
	public DataInputStream inData;

	public RecordStoreManager() {
		recordStore = null;
		outBytes = null;
		outData = null;
		inBytes = null;
		inData = null;
	}

	/**
	 * Matching ignores case, but the delete uses storeName as given. Returns quietly when no store matches
	 * and logs only when the device lists no stores at all. Any failure surfaces as an undeclared
	 * IOException carrying the original message.
	 */
	public final void deleteStore(String storeName) {
		try {
			String names[] = RecordStore.listRecordStores();
			// A null or empty listing goes to the log branch instead of the search.
			boolean hasStores = names != null && names.length > 0;
			if (hasStores) {
				boolean found = false;
				for (int i = 0; i < names.length; i++) {
					if (storeName.toLowerCase().equals(names[i].toLowerCase())) {
						found = true;
						break;
					}
				}

				if (!found) {
					return;
				}
				RecordStore.deleteRecordStore(storeName);
			} else {
				TextUtils.log("deleteStore(" + storeName + ") not exists");
			}
		} catch (Exception exception) {
			throw rethrow(new IOException("" + exception));
		}
	}

	public final void openStore(String storeName) {
		try {
			// A store still open from an earlier call is closed first.
			closeStore();
			// Passing true creates the store if it does not exist yet.
			recordStore = RecordStore.openRecordStore(storeName, true);
			if (recordStore == null) {
				throw new IOException("Record store \"" + storeName + "\" not opened");
			}
		} catch (Exception exception) {
			throw rethrow(new IOException("" + exception));
		}
	}

	public final void closeStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				// The field is cleared only when closing succeeds. After a failed close it is
				// kept, and isOpen still reports true.
				recordStore = null;
			} catch (Exception exception) {
			}
		}
	}

	public final boolean isOpen() {
		return recordStore != null;
	}

	public final int getNumRecords() {
		// Gives -1 when no store is open or the count fails, because the exception is swallowed.
		int count = -1;
		try {
			count = recordStore.getNumRecords();
		} catch (Exception exception) {
		}
		return count;
	}

	public final void openOutput() throws IOException {
		if (outBytes != null) {
			throw new IOException("osBytes already open");
		}
		if (outData != null) {
			throw new IOException("osData already open");
		} else {
			outBytes = new ByteArrayOutputStream();
			outData = new DataOutputStream(outBytes);
			return;
		}
	}

	public final void closeOutput() {
		if (outData != null) {
			try {
				outData.close();
			} catch (Exception exception) {
			}
		}
		outData = null;
		if (outBytes != null) {
			try {
				outBytes.close();
			} catch (Exception exception) {
			}
		}
		outBytes = null;
	}

	public final void openInput(byte data[]) throws IOException {
		if (inBytes != null) {
			throw new IOException("inBytes already open");
		}
		if (inData != null) {
			throw new IOException("inData already open");
		}
		if (data == null) {
			throw new IOException("Null data record retreived");
		} else {
			inBytes = new ByteArrayInputStream(data);
			inData = new DataInputStream(inBytes);
			return;
		}
	}

	public final void closeInput() {
		if (inData != null) {
			try {
				inData.close();
			} catch (Exception exception) {
			}
		}
		inData = null;
		if (inBytes != null) {
			try {
				inBytes.close();
			} catch (Exception exception) {
			}
		}
		inBytes = null;
	}

	public final void appendRecord() {
		try {
			outData.flush();
			// The buffer holds everything written since openOutput. A second call without
			// closeOutput and openOutput stores the earlier bytes again, plus any new ones.
			byte data[] = outBytes.toByteArray();
			recordStore.addRecord(data, 0, data.length);
		} catch (Exception exception) {
			throw rethrow(new IOException("" + exception));
		}
	}

	public final void saveRecord() {
		try {
			outData.flush();
			byte data[] = outBytes.toByteArray();
			// Keeps the store to a single record. With no records, or -1 from a failed count, it
			// adds one; otherwise it overwrites record id 1.
			if (getNumRecords() < 1) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				// Both save paths need openOutput and openStore first, otherwise the null field
				// fails and surfaces as an IOException.
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception exception) {
			throw rethrow(new IOException("" + exception));
		}
	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
