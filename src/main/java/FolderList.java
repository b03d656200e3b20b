import java.io.IOException;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordEnumeration;

public class FolderList {
	/**
	 * One helper serves every load, save and delete; storeRecords and loadRecords each open and
	 * close its store within the same call.
	 */
	final private static RecordStoreHelper store = new RecordStoreHelper();
	public static ListInfo contactsDbs[] = null;
	public static ListInfo eventsDbs[] = null;
	public static ListInfo fileDbs[] = null;
	public static ListInfo todosDbs[] = null;

	/**
	 * Ids of records that mergeRecord rejects; this class only appends to it.
	 */
	public static Vector deletedIds = new Vector();
	/**
	 * Taken from the app property PACKET_MAX_VITEMS, with 30 when the property gives none.
	 */
	public static int packetMaxItems =
		TextUtils.getAppPropertyIntOr("PACKET_MAX_VITEMS", 30);
	/**
	 * Queue of local changes; applyPendingChanges locks it while draining it.
	 */
	public static final Vector pendingChanges = new Vector();
	/**
	 * Set by cancel; importData checks it between records and between collections and clears it
	 * when it stops early. monitor clears it at start.
	 */
	protected static boolean aborted = false;

	private PimSync pimSync = AppState.pimSync;
	private final MonitorRunner[] monitors =
		new MonitorRunner[HandsetCanvas.handset.todoEnabled ? 4 : 3];

	//---------------------------------------------------------------------------
	public FolderList() {
		// Loads every id list and builds the monitors; init logs failures instead of throwing
		// them.
		this.init();
	}

	// ----------------------------------------------------------------------------
	public final void cancel() {
		aborted = true;
	}

	// ----------------------------------------------------------------------------
	public final void monitor(final long flags) {
		try {
			TextUtils.log("Monitoring started...\n");
			// Clears a cancel left over from an earlier run so it does not carry into this pass.
			aborted = false;

			if (SyncFlags.isSet(SyncFlags.getFilter(flags, 1), 8))
				for (int i = 0; i < contactsDbs.length; i++) {
					if (contactsDbs[i] == null) {
						TextUtils.log("***ContactsDB[" + i + "] is null\n");
						continue;
					}
					MonitorRunner.getMonitor(monitors[0]).runMonitor(
						contactsDbs[i],
						flags);
				}
			if (SyncFlags.isSet(SyncFlags.getFilter(flags, 2), 8))
				if (eventsDbs[0] == null) {
					TextUtils.log("***EventsDB[0] is null\n");
				} else
					MonitorRunner.getMonitor(monitors[1]).runMonitor(
						eventsDbs[0],
						flags);
			if (todosDbs != null
				&& SyncFlags.isSet(SyncFlags.getFilter(flags, 4), 8))
				if (todosDbs[0] == null)
					TextUtils.log("***TodosDB[0] is null\n");
				else
					MonitorRunner.getMonitor(monitors[2]).runMonitor(
						todosDbs[0],
						flags);
			// ---------------------------------------------------------------------
			if (SyncFlags.hasExtendedFlags(flags))
				for (int i = 0; i < fileDbs.length; i++) {
					if (fileDbs[i] == null) {
						TextUtils.log("***FilesDB[" + i + "] is null\n");
						continue;
					}
					// File lists always go through the last monitor slot, whatever the slot count.
					MonitorRunner.getMonitor(monitors[monitors.length - 1]).runMonitor(
						fileDbs[i],
						flags);
				}

			TextUtils.log("Monitoring done\n");
		} catch (Exception e) {
			TextUtils.log("monitor(): " + e + "\n");
		}
	}

	// ----------------------------------------------------------------------------
	public final void applyPendingChanges() {
		// ---------------------------------------------------
		synchronized (pendingChanges) {
			// A processed change is removed and i stays put; a change with order below 0 is left
			// queued and i moves past it. Example queue [order 0, order -1, order 2]: the first is
			// removed, the second is kept (i becomes 1), the third is removed, leaving only the
			// order -1 change.
			int i = 0;
			PendingChange change = null;
			for (int len = pendingChanges.size(); i < len;) {
				change = (PendingChange) pendingChanges.elementAt(i);
				if (change.order > -1) {
					final ListInfo db =
						getDb(change.type, change.listIndex);
					int index = -1;
					ItemId entry = null;
					switch (change.status) {
						// Insert: a key not yet in the list gets a new entry with lastAction 1; a
						// known key only has its state recomputed.
						case 1 :
							index =
								findItemIndex(db.items, change.key);
							if (index == -1)
								db.items.addElement(
									new ItemId(
										change.key,
										change.serverId,
										change.hash,
										1,
										TextUtils.hasFlag(AppState.syncMode, 32)
											? (byte) 0
											: (byte) 1));
							else {
								entry =
									(ItemId) db.items.elementAt(
										index);
								// State stays 0 only while option flag 32 is set and the entry was
								// never 1. Once it is 1, it stays 1.
								entry.state =
									TextUtils.hasFlag(AppState.syncMode, 32)
										&& entry.state != 1
										? (byte) 0
										: (byte) 1;
							}
							break;

						// Update: the entry is re-initialised with the change's key, server id and
						// hash and lastAction 2. If the key is not in the list, the failure is
						// only logged.
						case 2 :
							index =
								findItemIndex(db.items, change.key);
							if (index != -1) {
								entry =
									(ItemId) db.items.elementAt(
										index);
								entry.init(
									change.key,
									change.serverId,
									change.hash,
									2,
									TextUtils.hasFlag(AppState.syncMode, 32)
										&& entry.state != 1
										? (byte) 0
										: (byte) 1);
							} else
								TextUtils.log("*** updateDbs(UPDATE): failed");
							break;

						case 3 :
							index =
								findItemIndex(db.items, change.key);
							if (index != -1) {
								// With sync mode flag 8, a local delete drops the entry outright,
								// so no tombstone is kept.
								if (TextUtils.hasFlag(AppState.syncMode, 8))
									db.items.removeElementAt(
										index);
								else {
									entry =
										(ItemId) db
											.items
											.elementAt(
												index);
									// A local delete without option flag 8 keeps the entry as a
									// tombstone: lastAction takes this change's status, which is always
									// 3 here, and state is reset to 0. mergeRecord treats lastAction 3 as
									// "deleted locally".
									entry.lastAction = change.status;
									entry.state = 0;
								}
							} else {
								TextUtils.log("*** updateDbs(DELETE): failed");
							}
							break;
					}
					// Each change that reaches here is dequeued, including one with an unknown
					// status or whose key was not found.
					pendingChanges
						.removeElementAt(
							i);
					len--;
				} else
					i++;
			}
		}
	}

	// ----------------------------------------------------------------------------
	public final int dbTypeFor(final int itemType) {
		// Maps item type codes to the collection ids that getDb and getDbsForType take: 1→1, 2→2,
		// 4→3, and 64, 128, 256 or 448 → 448. Any other code is logged and returned unchanged, so
		// it later falls into those methods' unsupported branch.
		int result = itemType;
		switch (itemType) {
			case 1 :
				result = 1;
				break;

			case 2 :
				result = 2;
				break;

			case 4 :
				result = 3;
				break;

			case 64 :
			case 128 :
			case 256 :
			case 448 :
				result = 448;
				break;

			default :
				TextUtils.log(
					"getDbType("
						+ result
						+ "):"
						+ "Unknown itemType arrived.");
				break;
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	final public void applyStatusUpdates(final String statuses) {
		// Each line has the form type:folder|item=newpath. For file types the folder is fixed to
		// "efs" and the whole part before '=' is the item. Example "1:contacts|ABC=42": itemType
		// 1, dbType 1, folder "contacts", item "ABC", newpath "42".
		final Vector lines = TextUtils.split(statuses, "\r\n");
		if (lines == null || lines.size() <= 0)
			return;

		for (int i = 0; i < lines.size(); i++) {
			final String line =
				(String) lines.elementAt(i);
			if (line == null || line.equals(""))
				continue;
			final int itemType =
				TextUtils.parseIntSafe(
					TextUtils.beforeChar(line, ':'));
			final int dbType = dbTypeFor(itemType);

			final String afterType =
				TextUtils.afterChar(
					line,
					':');
			final String newpath =
				TextUtils.afterChar(
					afterType,
					'=');
			final String folderItem =
				TextUtils.beforeChar(
					afterType,
					'=');
			final String folder =
				dbType != 448
					? TextUtils.beforeChar(
						folderItem,
						'|')
					: "efs";
			final String item =
				dbType != 448
					? TextUtils.afterChar(
						folderItem,
						'|')
					: folderItem;

			// Lines without an item or a new path are skipped. The first entry whose title matches
			// gets the new path and state 1.
			if (item.equals("") || newpath.equals(""))
				continue;
			// An empty folder selects list 0. An unknown folder or type gives index -1, so getDb
			// returns null and the line is skipped.
			final ListInfo db =
				getDb(
					dbType,
					findDbIndex(
						getDbsForType(dbType),
						folder));
			if (db == null)
				continue;
			ItemId entry;
			for (int j = 0; j < db.items.size(); j++) {
				entry =
					(ItemId) db.items.elementAt(
						j);
				if (entry != null && entry.title.equals(item)) {
					entry.path = newpath;
					entry.state = 1;
					break;
				}
			}
		}
	}
	// ----------------------------------------------------------------------------
	private final boolean mergeRecord(
		final Vector items,
		final PropertyBase rec) {
		// Finds the entry whose path equals the record's ID, adjusts the $A action code against
		// that entry, and returns whether the record should be applied. Codes: 1 insert, 2 update,
		// 3 delete, 0 drop.
		final int len = items.size();
		int operation =
			TextUtils.parseIntSafe(rec.getValue("$A"));
		final String id = rec.getValue("ID");
		ItemId entry;
		boolean found = false;
		boolean uiEquals = true;

		String sourceUI =
			stripPrefix(rec.getValue("UI"));

		for (int i = 0; i < len; i++) {
			entry = (ItemId) items.elementAt(i);
			if (id.equals(entry.path)) {
				found = true;
				// An entry with a non-empty title that differs from the record's stripped UI wins:
				// the record's UI is rewritten to the entry's title, which has no folder prefix.
				if (entry.title.length() > 0
					&& !sourceUI.equals(entry.title))
					uiEquals = false;
				// change operations:
				switch (operation) {
					case 1 :
						// lastAction holds the code of the last local change (1, 2 or 3). An incoming
						// insert for a live local entry is downgraded to an update.
						if (entry.lastAction != 3) {
							operation = 2;
							TextUtils.log("***INSERT became UPDATE occurred\n");
						}
						break;

					// A delete for an entry already deleted locally removes the tombstone and
					// turns the record into a no-op (0), so it is rejected below.
					case 3 :
						if (entry.lastAction == 3) {
							items.removeElementAt(i);
							operation = 0;
						}
						break;

					default :;//nothing
				}

				if (!uiEquals) {
					sourceUI = new String(entry.title);
					rec.setValue("UI", sourceUI);
				}
				break;
			}
		}
		// An unknown id turns an update into an insert and a delete into a drop.
		if (!found)
			switch (operation) {
				case 2 :
					operation = 1;
					TextUtils.log(
						"***UPDATE became INSERT "
							+ "arrived with UNKNOWN RUID/LUID"
							+ "\n");
					break;

				case 3 :
					operation = 0;
					TextUtils.log(
						"***DELETE arrived "
							+ "with UNKNOWN RUID/LUID"
							+ "\n");
					break;

				default :;//nothing
			}

		rec.setValue(
			"$A",
			(Integer.toString(operation)));

		// Updates, deletes and higher codes need a non-empty UI; inserts need a non-empty ID; 0
		// and negative codes are never accepted. Example: a delete for an unknown id becomes 0, is
		// rejected, and its id goes into deletedIds.
		final boolean accepted =
			(operation != 0
				&& operation > 1
				&& sourceUI.length() > 0)
				|| (operation == 1
					&& id.length() > 0);
		if (!accepted)
			deletedIds.addElement(id);
		return accepted;
	}

	// ----------------------------------------------------------------------------
	public final void importData(final String text) {
		try {
			TextUtils.log("Import started...\n");
			final Vector items =
				(new VItemListParser(
					text == null
						? ""
						: text)).items;
			if (items == null)
				return;
			final Vector[] contactInserts = new Vector[contactsDbs.length];
			final Vector[] contactChanges = new Vector[contactsDbs.length];
			for (int i = 0; i < contactInserts.length; i++) {
				contactInserts[i] = new Vector();
				contactChanges[i] = new Vector();
			}
			final Vector[] eventInserts = new Vector[1];
			final Vector[] eventChanges = new Vector[1];
			for (int i = 0; i < eventInserts.length; i++) {
				eventInserts[i] = new Vector();
				eventChanges[i] = new Vector();
			}
			final Vector[] todoInserts =
				new Vector[todosDbs == null ? 0 : 1];
			final Vector[] todoChanges =
				new Vector[todosDbs == null ? 0 : 1];
			for (int i = 0; i < todoInserts.length; i++) {
				todoInserts[i] = new Vector();
				todoChanges[i] = new Vector();
			}
			int len = items.size();
			PropertyBase rec = null;
			// -------------------------------------------------
			while (len > 0) {
				// Records are taken from the front, so the parsed vector empties as the loop runs.
				rec = (PropertyBase) items.elementAt(0);
				items.removeElementAt(0);
				len--;

				if (aborted) {
					aborted = false;
					return;
				}
				// Records are counted as soon as their header is recognised, before the folder
				// lookup and merge, so the counts include records that are later rejected.
				final SyncStats stats =
					AppState.report != null
						? AppState.report.stats
						: null;

				int collType = -1;
				if ("#=Contact".equals(rec.header)) {
					collType = 1;
					if (stats != null)
						stats.contactCount++;
				} else if ("#=Meeting".equals(rec.header)) {
					collType = 2;
					if (stats != null)
						stats.eventCount++;
				} else if ("#=Task".equals(rec.header)) {
					collType = 3;
					if (stats != null)
						stats.todoCount++;
				} else
					continue;

				// Bit 2 of IF marks items that are not written to the PIM lists: their inserts and
				// updates are dropped, and their deletes only remove the local id entry.
				final int itemFlags =
					TextUtils.parseIntSafe(rec.getValue("IF"));

				final String folderItem =
					rec.getValue("UI");
				// The folder is the UI part before '|'; an empty folder maps to list 0 through
				// findDbIndex.
				final String folder =
					TextUtils.beforeChar(
						folderItem,
						'|');
				int index = -1;
				int itemIndex = -1;
				switch (collType) {
					case 1 :
						index = findDbIndex(contactsDbs, folder);
						if (index <= -1) {
							TextUtils.log("Bad contact's luid " + folderItem + " arrived\n");
							continue;
						}
						if (mergeRecord(contactsDbs[index].items, rec)) {
							// mergeRecord may have rewritten $A, so it is read again here. Inserts
							// go to contactInserts and are never combined with the local removal below.
							switch (TextUtils.parseIntSafe(rec.getValue("$A"))) {
								case 1 :
									if (!TextUtils.hasFlag(itemFlags, 2))
										contactInserts[index].addElement(rec);
									continue;

								// An update with IF bit 2 is ignored. Without that bit, updates
								// and deletes both continue past the switch.
								case 2 :
									if (TextUtils.hasFlag(itemFlags, 2))
										continue;
									break;

								case 3 :
									break;

								default :
									continue;
							}
							// flagged items are only dropped from the local id list
							if (TextUtils.hasFlag(itemFlags, 2)) {
								itemIndex =
									findItemIndex(
										contactsDbs[index].items,
										stripPrefix(folderItem));
								if (itemIndex != -1)
									contactsDbs[index].items.removeElementAt(itemIndex);
								continue;
							}
							// This vector holds both updates and deletes, told apart by their
							// rewritten $A value.
							contactChanges[index].addElement(rec);
						}
						continue;

					case 2 :
						index = findDbIndex(eventsDbs, folder);
						if (index <= -1) {
							TextUtils.log("Bad event's luid " + folderItem + " arrived\n");
							continue;
						}
						if (mergeRecord(eventsDbs[index].items, rec)) {
							switch (TextUtils.parseIntSafe(rec.getValue("$A"))) {
								case 1 :
									if (!TextUtils.hasFlag(itemFlags, 2))
										eventInserts[index].addElement(rec);
									continue;

								case 2 :
									if (TextUtils.hasFlag(itemFlags, 2))
										continue;
									break;

								case 3 :
									break;

								default :
									continue;
							}
							if (TextUtils.hasFlag(itemFlags, 2)) {
								itemIndex =
									findItemIndex(
										eventsDbs[index].items,
										stripPrefix(folderItem));
								if (itemIndex != -1)
									eventsDbs[index].items.removeElementAt(itemIndex);
								continue;
							}
							eventChanges[index].addElement(rec);
						}
						continue;

					case 3 :
						if (todosDbs == null)
							continue;

						index = findDbIndex(todosDbs, folder);
						if (index <= -1) {
							TextUtils.log("Bad todo's luid " + folderItem + " arrived\n");
							continue;
						}
						if (mergeRecord(todosDbs[index].items, rec)) {
							switch (TextUtils.parseIntSafe(rec.getValue("$A"))) {
								case 1 :
									if (!TextUtils.hasFlag(itemFlags, 2))
										todoInserts[index].addElement(rec);
									continue;

								case 2 :
									if (TextUtils.hasFlag(itemFlags, 2))
										continue;
									break;

								case 3 :
									break;

								default :
									continue;
							}
							if (TextUtils.hasFlag(itemFlags, 2)) {
								itemIndex =
									findItemIndex(
										todosDbs[index].items,
										stripPrefix(folderItem));
								if (itemIndex != -1)
									todosDbs[index].items.removeElementAt(itemIndex);
								continue;
							}
							todoChanges[index].addElement(rec);
						}
						continue;

					default :
						continue;
				}
			}
			// importing... adding new
			// records/updating params
			if (aborted) {
				aborted = false;
				return;
			}
			try {
				pimSync.runModifications(
					1,
					contactChanges,
					contactInserts);
			} finally {
				// Ids are written to RMS even when runModifications throws, so the stored ids match what
				// was applied before the failure.
				storeToRMS(1);
			}
			if (aborted) {
				aborted = false;
				return;
			}
			try {
				pimSync.runModifications(
					2,
					eventChanges,
					eventInserts);
			} finally {
				// As with contacts, event ids are stored even if runModifications throws.
				storeToRMS(2);
			}
			if (aborted) {
				aborted = false;
				return;
			}
			if (todosDbs != null)
				try {
					pimSync.runModifications(
						3,
						todoChanges,
						todoInserts);
				} finally {
					storeToRMS(3);
				}
		} catch (Exception e) {
			// An exception logs and ends the import; collections already stored stay stored.
			TextUtils.log("_import(): " + e + "\n");
		}
	}

	// ----------------------------------------------------------------------------
	public final void storeToRMS(final int collId) {
		switch (collId) {
			case -1 :
			case 1 :
				for (int i = 0; i < contactsDbs.length; i++)
					try {
						storeRecords(contactsDbs[i]);
					} catch (Exception e) {
						TextUtils.log(
							"store2RMS("
								+ contactsDbs[i].title
								+ "): "
								+ e
								+ "\n");
					}
				if (collId != -1)
					break;

			case 2 :
				try {
					storeRecords(eventsDbs[0]);
				} catch (Exception e) {
					TextUtils.log(
						"store2RMS("
							+ eventsDbs[0].title
							+ "): "
							+ e
							+ "\n");
				}
				if (collId != -1)
					break;

			case 3 :
				if (todosDbs != null)
					try {
						storeRecords(todosDbs[0]);
					} catch (Exception e) {
						TextUtils.log(
							"store2RMS("
								+ todosDbs[0].title
								+ "): "
								+ e
								+ "\n");
					}
				if (collId != -1)
					break;

			case 448 :
				if (fileDbs != null)
					for (int i = 0; i < fileDbs.length; i++)
						try {
							storeRecords(fileDbs[i]);
						} catch (Exception e) {
							TextUtils.log(
								"store2RMS("
									+ fileDbs[i].title
									+ "): "
									+ e
									+ "\n");
						}
				break;
		}
	}
	// --------------------------------------------------------------
	public final static void clearAll() {
		// Only the in-memory lists and the pending queue are reset. The record stores keep their
		// data until the next storeToRMS overwrites them or deleteStores removes them.
		for (int i = 0; i < contactsDbs.length; i++)
			contactsDbs[i].items = new Vector();
		eventsDbs[0].items = new Vector();
		if (todosDbs != null)
			todosDbs[0].items = new Vector();
		for (int i = 0; i < fileDbs.length; i++)
			fileDbs[i].items = new Vector();
		pendingChanges.removeAllElements();

	}

	// --------------------------------------------------------------
	public final void close() {
		// PIM lists are closed only when PimSync.reopenPimLists is set. The finally block persists
		// every id list and drops pimSync once the app has stopped running, even if closing threw.
		try {
			if (PimSync.reopenPimLists) {
				for (int i = 0; i < contactsDbs.length; i++)
					pimSync.closeList(contactsDbs[i]);
				pimSync.closeList(eventsDbs[0]);
				if (todosDbs != null)
					pimSync.closeList(todosDbs[0]);
			}

		} finally {
			if (!AppState.running) {
				storeToRMS(-1);
				pimSync = null;
			}
		}
	}

	// --------------------------------------------------------------
	public final static int findPendingIndex(final String UID) {
		// Returns the position of the first queued change whose key equals UID exactly, or -1 if
		// there is none.
		int result = -1;
		for (int i = 0, len = pendingChanges.size(); i < len; i++)
			if (UID.equals(((PendingChange) pendingChanges.elementAt(i)).key)) {
				result = i;
				break;
			}
		return result;
	}
	
	/**
	 * Matches UID against entry paths without regard to case and returns that entry's title, the
	 * reverse of findItemIndex, which matches by title. Returns "" when ids is null or nothing
	 * matches.
	 */
	final public String findItemValue(final Vector ids, final String UID) {
		String result = "";
		if (ids == null)
			return result;

		ItemId id;
		final int len = ids.size();
		final String uid = UID.toUpperCase();

		for (int i = 0; i < len; i++) {
			id = (ItemId) ids.elementAt(i);
			if (uid.equals(id.path.toUpperCase())) {
				result = id.title;
				break;
			}
		}
		return result;
	}
	
	// --------------------------------------------------------------
	public final static void deleteStores() {
		// Removes the record store of every list by its title; a failure on one store is ignored
		// and the rest are still deleted.
		for (int i = 0; i < contactsDbs.length; i++)
			try {
				store.deleteStore(contactsDbs[i].title);
			} catch (Exception ex) {
			}
		try {
			store.deleteStore(eventsDbs[0].title);
		} catch (Exception ex) {
		}
		if (todosDbs != null)
			try {
				store.deleteStore(todosDbs[0].title);
			} catch (Exception ex) {
			}
		for (int i = 0; i < fileDbs.length; i++)
			try {
				store.deleteStore(fileDbs[i].title);
			} catch (Exception ex) {
			}
	}

	// --------------------------------------------------------------
	public final static void storeRecords(final ListInfo db) {
		// Writes every entry with a non-empty title into one output buffer as title, path and hash
		// (UTF strings), then the state and lastAction bytes, which is the layout loadRecords
		// reads back. An entry that throws while being written is logged and skipped.
		try {
			if (db.items == null)
				db.items = new Vector();
			store.openOutput();
			try {
				String title;
				String path;
				String hash;
				byte state;
				byte lastAction;
				int len = db.items.size();
				for (int i = 0; i < len; i++) {
					try {
						final ItemId entry =
							(ItemId) db.items.elementAt(i);
						title = new String(entry.title);
						path = new String(entry.path);
						hash = new String(entry.hash);
						state = entry.state;
						lastAction = (byte) entry.lastAction;
						if (title != null && title.length() > 0) {
							store.outData.writeUTF(title);
							store.outData.writeUTF(path);
							store.outData.writeUTF(hash);
							store.outData.writeByte(state);
							store.outData.writeByte(lastAction);
						}
					} catch (Exception e) {
						TextUtils.log(
							db.title
								+ "'s ids not saved: "
								+ e
								+ "\n");
					}
				}
				// The old store is deleted and recreated before saving, so afterwards it holds
				// only the record saved here, with the full list.
				store.deleteStore(db.title);
				store.openStore(db.title);
				try {
					if (!store.isOpen())
						throw new IOException("Record store not opened");

					store.saveRecord();
				} finally {
					store.closeStore();
				}
			} finally {
				store.closeOutput();
			}
		} catch (Exception e) {
			TextUtils.log("storeRecs(): " + e);
		}
	}

	// --------------------------------------------------------------
	private final void loadRecords(final ListInfo db) {
		// Reads only the first record the enumeration returns and appends its entries to db.items
		// without clearing it. If the store is missing or a read fails, the entries read so far
		// are kept and the count of rows is logged either way.
		int numrow = 0;
		try {
			if (db.items == null)
				db.items = new Vector();
			store.openStore(db.title);
			try {
				if (!store.isOpen())
					throw new IOException("Record store not opened");

				if (store.recordCount() > 0) {
					RecordEnumeration rs =
						store.recordStore
							.enumerateRecords(
								null,
								null,
								false);
					try {
						byte[] buf =
							store.recordStore.getRecord(rs.nextRecordId());
						store.openInput(buf);
						try {
							String title;
							String path;
							String hash;
							byte state;
							byte lastAction;
							// Record layout per entry: title, path and hash as UTF strings,
							// then the state byte and the lastAction byte, which is the reverse of the
							// ItemId constructor's argument order.
							while (store.inData.available()
								!= 0) {
								title = store.inData.readUTF();
								path = store.inData.readUTF();
								hash = store.inData.readUTF();
								state = store.inData.readByte();
								lastAction = store.inData.readByte();

								db.items.addElement(
									new ItemId(
										title,
										path,
										hash,
										lastAction,
										state));
								numrow++;
							}
						} finally {
							store.closeInput();
						}
					} finally {
						if (rs != null)
							rs.destroy();
					}
				}
			} finally {
				store.closeStore();
			}
		} catch (Exception e) {
			// not load ids at all
		}
		TextUtils.log(db.title + "  ids: " + numrow);
	}

	// --------------------------------------------------------------
	public final static ListInfo getDb(
		final int collType,
		final int index) {
		ListInfo result = null;
		// No store matched (index -1): no list.
		if (index < 0)
			return result;

		switch (collType) {
			case 1 :
				result = contactsDbs[index];
				break;

			case 2 :
				result = eventsDbs[index];
				break;

			case 3 :
				if (todosDbs != null && todosDbs.length > 0)
					result = todosDbs[index];
				break;

			case 448 :
				result = fileDbs[index];
				break;

			default :
				TextUtils.log(
					"*** getDB("
						+ collType
						+ "): not supported ");
				break;
		}
		return result;
	}

	// --------------------------------------------------------------
	public final static int uidField(final int collType) {
		int result = -1;

		switch (collType) {
			case 1 :
				result = Contact.UID;
				break;

			case 2 :
			case 3 :
				result = Event.UID;
				break;
		}

		return result;
	}

	// --------------------------------------------------------------
	public final static String stripPrefix(final String UID) {
		// Returns the text after the first '|', or a copy of the whole string when there is none.
		// Examples: "contacts|ABC" → "ABC", "a|b|c" → "b|c". A null UID throws.
		String result = new String(UID);
		final int pos = UID.indexOf("|");
		if (pos != -1)
			result =
				UID.substring(
					pos + 1);
		return result;
	}

	// --------------------------------------------------------------
	public final static int findItemIndex(
		final Vector ids,
		final String id) {
		// Matches id exactly against entry titles and clears the missing flag of the entry it
		// finds, so a lookup also changes that entry. Returns -1 when ids is null or nothing
		// matches.
		int result = -1;
		if (ids != null) {
			ItemId entry;
			for (int len = ids.size(), i = 0; i < len; i++) {
				entry = (ItemId) ids.elementAt(i);
				if (id.equals(entry.title)) {
					entry.missing = false;
					result = i;
					break;
				}
			}
		}
		return result;
	}

	// --------------------------------------------------------------
	public final String describeCounts() {
		String result = "";
		for (int i = 0; i < contactsDbs.length; i++)
			result =
				result
					+ contactsDbs[i].title
					+ ": "
					+ contactsDbs[i].items.size()
					+ "\n";

		result =
			result
				+ eventsDbs[0].title
				+ ": "
				+ eventsDbs[0].items.size()
				+ "\n";
		if (todosDbs != null)
			result =
				result
					+ todosDbs[0].title
					+ ": "
					+ todosDbs[0].items.size()
					+ "\n";
		return result;
	}

	// ----------------------------------------------------------------------------
	private ListInfo[] getDbsForType(final int collId) {
		ListInfo[] result = null;

		switch (collId) {
			case 1 :
				result = contactsDbs;
				break;

			case 2 :
				result = eventsDbs;
				break;

			case 3 :
				result = todosDbs;
				break;

			case 448 :
				result = fileDbs;
				break;

			default :
				TextUtils.log(
					"*** getDBs("
						+ collId
						+ "): not supported type arrived");
				break;
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	private int findDbIndex(
		final ListInfo[] dbs,
		final String title) {
		// A null or empty title picks list 0 when any list exists. Examples with contacts: "" → 0,
		// "sims" → 1, "x" → -1.
		int result = -1;

		final int len = dbs != null ? dbs.length : 0;

		if (title != null && title.length() > 0) {
			for (int i = 0; i < len; i++)
				if (title.equals(dbs[i].title)) {
					result = i;
					break;
				}
		} else
			result = len > 0 ? 0 : -1;

		return result;
	}

	// ------------------------------------------------------------------------------
	public final void collectPendingChanges(
		final boolean fullSync) {
		// Only the first file list is used. A selected file that exists is queued with code 1 and
		// an empty second argument when it is not in the id list or when fullSync skips the
		// lookup; otherwise it is queued with code 2 and the entry's stored path. Files that do
		// not exist are skipped.
		int index;
		PendingChange change;
		final ListInfo db = fileDbs[0];
		for (int i = 0, len = AppState.selectedFiles.size();
			i < len;
			i++) {
			final String fullpath =
				AppState.selectedFiles.elementAt(i).toString();
			if (FileFinder.exists(fullpath)) {
				index = -1;
				if (!fullSync)
					index = findItemIndex(db.items, fullpath);
				if (index == -1) {
					change =
						new PendingChange(
							fullpath,
							"",
							1,
							db);
					pendingChanges.addElement(change);
				} else {
					final ItemId entry =
						(ItemId) db.items.elementAt(index);
					change =
						new PendingChange(
							fullpath,
							entry.path,
							2,
							db);
					pendingChanges.addElement(change);
				}
			}
		}
	}

	/**
	 * Package-level access to an instance's monitor slots and PimSync for code that only holds the
	 * FolderList.
	 */
	final static MonitorRunner[] getMonitors(final FolderList folders) {
		return folders.monitors;
	}

	final static PimSync getPimSync(
		final FolderList folders) {
		return folders.pimSync;
	}

	private final void initDbs() {
		// The contact list count is the number of PIM contact lists capped at 2, or exactly 1 with
		// singleAddressBook; if the phone reports no contact lists, contactsDbs is empty. Each
		// ListInfo's title also names its record store, which is why loadRecords runs right after
		// the list is created.
		int length =
			TextUtils
				.min(
					2,
					PIM
						.getInstance().listPIMLists(
							PIM.CONTACT_LIST).length);
		if (HandsetCanvas.singleAddressBook)
			// only single address book is accepted
			length = 1;
			
		contactsDbs = new ListInfo[length];
		ListInfo db = null;

		for (int i = 0; i < contactsDbs.length; i++) {
			db =
				new ListInfo(
					1,
					null,
					i,
					i == 0 ? "contacts" : "sims");
			db.items = new Vector();
			contactsDbs[i] = db;
			loadRecords(db);
		}
		eventsDbs = new ListInfo[1];
		db = new ListInfo(2, null, 0, "events");
		db.items = new Vector();
		eventsDbs[0] = db;
		loadRecords(db);
		if (HandsetCanvas.handset.todoEnabled) {
			todosDbs = new ListInfo[1];
			db = new ListInfo(3, null, 0, "todos");
			db.items = new Vector();
			todosDbs[0] = db;
			loadRecords(db);
		}
		fileDbs = new ListInfo[1];
		// The "efs" title matches the fixed folder that applyStatusUpdates uses for file types.
		db = new ListInfo(448, null, 0, "efs");
		db.items = new Vector();
		fileDbs[0] = db;
		loadRecords(db);
	}
	/** Cleared by a change finder that stopped because the queue reached packetMaxItems. */
	static boolean acceptingItems = true;

	/**
	 * While a PIM list opens (the phone may ask for permission), the progress popup shows its
	 * plain progress screen; afterwards it goes back to the screen it had (oldState).
	 */
	static void setBlocking(final boolean on, final ProgressCanvas canvas, final int oldState, final int type) {
		// Screen 2 is shown while on; otherwise the canvas returns to oldState. A null canvas
		// leaves nothing to change.
		if (canvas != null)
			canvas.setScreen(on ? 2 : oldState);
	}

	// ----------------------------------------------------------------------------
	private final void init() {
		try {
			// This replaces the PimSync the field initializer took from AppState.pimSync, and
			// keeps both pointing at the same instance.
			pimSync = AppState.pimSync = new PimSync();
			// Monitors are created only after initDbs returns normally, and each one gets its own
			// PimMonitor bound to this instance.
			initDbs();
			for (int i = 0; i < monitors.length; i++)
				monitors[i] =
					new MonitorRunner(
						this,
						new PimMonitor(this));
		} catch (Exception e) {
			// A failure here is only logged, so lists and monitor slots set before it stay as they
			// were.
			TextUtils.log("MonitorEx.init():" + e + "\n");
		}
	}
}
