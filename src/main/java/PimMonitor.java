/*
 * Builds the outgoing change queue for one sync category by comparing what is on the device with
 * the stored entries of a ListInfo. runMonitor first marks every stored entry missing. It
 * then walks either the media files under the configured sync folders or the items of an opened
 * PIM list, and queues a PendingChange with action byte 1, 2 or 3 for new, changed or absent items.
 * Stored entries, the shared FolderList.pendingChanges queue and the ProgressData counters are all
 * changed in place. Each pass stops early once the queue reaches FolderList.packetMaxItems unless
 * AppState.unlimitedQueue is set, clearing FolderList.acceptingItems.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;

/**
 * Keeps no sync state of its own beyond the midlet reference; everything a pass reads or changes
 * lives in FolderList, AppState, the ListInfo and the progress object.
 */
public class PimMonitor {
    /**
     * Passed to FolderList.getMonitors and FolderList.getPimSync to reach this midlet's status
     * indicators and PIM handler.
     */
    private final FolderList folderList;

public PimMonitor(FolderList owner) {
        folderList = owner;
    }

// media filter flag of a file extension, -1 when it is no known media type
static int mediaTypeOf(String extension) {
        // Checks image, then audio, then video, so an extension found in more than one list gets
        // the first flag; the result is the category handed to SyncFlags.isAllowed.
        if (MediaDirectories.getImageExtensions().indexOf(extension) >= 0) {
            return 64;
        } else if (MediaDirectories.getAudioExtensions().indexOf(extension) >= 0) {
            return 128;
        } else if (MediaDirectories.getVideoExtensions().indexOf(extension) >= 0) {
            return 256;
        }
        return -1;
    }

/**
 * Queues adds, updates and deletes for list, filtered by dwFlag through SyncFlags.isAllowed.
 * That check takes a category (64, 128 or 256 for files, 1, 2 or 4 for contacts, events and tasks)
 * and an action bit: 4 is paired with adds, 2 with updates and 1 with deletes. Exceptions do not
 * leave the method; they end the pass and are logged by the outer catch.
 */
public final void runMonitor(ListInfo list, long dwFlag) {
        // Per-action counters, read only by the summary log lines at the end of the method.
        int iAddContactCount = 0;
        int iUpdateContactCount = 0;
        int iDeleteContactCount = 0;
        int iAddEventCount = 0;
        int iUpdateEventCount = 0;
        int iDeleteEventCount = 0;
        int iAddTaskCount = 0;
        int iUpdateTaskCount = 0;
        int iDeleteTaskCount = 0;
        int iAddFileCount = 0;
        int iUpdateFileCount = 0;
        int iDeleteFileCount = 0;
        // Shared loop index, also reused to hold the entry index found for a PIM item.
        int i;
        // Set when a PIM item has no local uid; the whole delete pass is then skipped for this
        // call.
        boolean skipDeletes = false;

        // Progress counters are updated only while a canvas is showing, so every use below checks
        // for null.
        ProgressData syncProgress = PopupDialog.getCanvas() != null ? PopupDialog.getCanvas().primaryData : null;

        try {
            // Bit 8 of AppState.syncFlags. When it is set, entries in state 0 are re-sent as new
            // when found, and are dropped from the store without a delete when absent.
            boolean bEraseDeleteDevice = TextUtils.hasFlag(AppState.syncMode, 8);
            // Every entry starts marked missing. With the erase option, entries in state 0 also
            // get lastAction -1, so the later add test (state 0 and lastAction -1) matches them.
            for (i = 0; i < list.items.size(); i++) {
                ItemId entry = (ItemId) list.items.elementAt(i);
                entry.missing = true;
                if (bEraseDeleteDevice && entry.state == 0) {
                    entry.lastAction = -1;
                }
            }
            // Type 448 walks memory-card and sync-folder files; any other type opens a PIM list.
            if (list.type == 448) {
                try {
                    String sFilterExtension = "";
                    // The memory-card root is cached in HandsetCanvas.memoryCardDir. When it is
                    // empty, it is read from the fileconn.dir.memorycard system property, given a
                    // trailing slash and stored, so later calls skip the lookup. An empty property
                    // leaves it empty, and the existence check below is skipped.
                    String sMemoryCardFolderName = HandsetCanvas.memoryCardDir;
                    if (sMemoryCardFolderName.length() <= 0) {
                        sMemoryCardFolderName = TextUtils.getSystemPropertyOr("fileconn.dir.memorycard", "");
                        if (sMemoryCardFolderName.length() > 0 && !sMemoryCardFolderName.endsWith("/")) {
                            sMemoryCardFolderName = sMemoryCardFolderName + "/";
                        }
                        HandsetCanvas.memoryCardDir = sMemoryCardFolderName;
                    }
                    // Stays false when no card root is known.
                    boolean dwFolderExist = false;
                    if (sMemoryCardFolderName.length() > 0) {
                        TextUtils.log("SDR=" + sMemoryCardFolderName);
                        dwFolderExist = FileFinder.exists(sMemoryCardFolderName);
                    }
                    ItemId poItem = null;
                    // For each media category SyncFlags.getFilter extracts that category's filter, and
                    // bit 8 of it adds the category's extensions to the search filter. With only
                    // images and audio enabled, the filter is the image list followed by the audio
                    // list.
                    int dwImageFilterFlag = SyncFlags.getFilter(dwFlag, 64);
                    int dwAudioFilterFlag = SyncFlags.getFilter(dwFlag, 128);
                    int dwVideoFilterFlag = SyncFlags.getFilter(dwFlag, 256);
                    if (SyncFlags.isSet(dwImageFilterFlag, 8)) {
                        sFilterExtension = sFilterExtension + MediaDirectories.getImageExtensions();
                    }
                    if (SyncFlags.isSet(dwAudioFilterFlag, 8)) {
                        sFilterExtension = sFilterExtension + MediaDirectories.getAudioExtensions();
                    }
                    if (SyncFlags.isSet(dwVideoFilterFlag, 8)) {
                        sFilterExtension = sFilterExtension + MediaDirectories.getVideoExtensions();
                    }
                    // All matching files from every sync folder are collected first, so fileTotal
                    // is complete before any file is processed.
                    Vector oFiles = new Vector();
                    Vector sFindFolderList = HandsetCanvas.handset.allDirectories();
                    for (i = 0; i < sFindFolderList.size(); i++) {
                        Vector oFindFiles = FileFinder.findFiles((String) sFindFolderList.elementAt(i), sFilterExtension, true, true, true);
                        for (int j = 0; j < oFindFiles.size(); j++) {
                            oFiles.addElement(oFindFiles.elementAt(j));
                            if (syncProgress != null) {
                                syncProgress.mediaTotal++;
                            }
                        }
                    }
                    for (i = 0; i < oFiles.size(); i++) {
                        // Queue full: stop and clear acceptingItems. The finally block below still
                        // resets the indicator and completes the progress, and files not yet
                        // reached get no record in this call.
                        if (!AppState.unlimitedQueue && FolderList.pendingChanges.size() >= FolderList.packetMaxItems) {
                            FolderList.acceptingItems = false;
                            return;
                        }
                        int mediaType = -1;
                        String path = oFiles.elementAt(i).toString();
                        // A file that vanished between the search and now is skipped and does not
                        // advance fileDone.
                        if (FileFinder.exists(path)) {
                            int nCurrentItemIndex = 0;
                            String fileExt = FileFinder.getExtension(path);
                            // Entries are keyed by full path. poItem is reassigned only when an
                            // entry is found, and the test below reads it only in that case
                            // because the -1 check short-circuits first.
                            nCurrentItemIndex = FolderList.findItemIndex(list.items, path);
                            if (nCurrentItemIndex != -1) {
                                poItem = (ItemId) list.items.elementAt(nCurrentItemIndex);
                            }
                            // No entry, or an entry marked for re-sending, queues an add with an
                            // empty server id; otherwise the file is an update candidate.
                            if (nCurrentItemIndex == -1 || (poItem.state == 0 && poItem.lastAction == -1)) {
                                mediaType = mediaTypeOf(fileExt);
                                if (SyncFlags.isAllowed(dwFlag, mediaType, 4)) {
                                    FolderList.pendingChanges.addElement(new PendingChange(path, "", 1, list));
                                    iAddFileCount++;
                                }
                            } else {
                                mediaType = mediaTypeOf(fileExt);
                                if (SyncFlags.isAllowed(dwFlag, mediaType, 2)) {
                                    poItem = (ItemId) list.items.elementAt(nCurrentItemIndex);
                                    // The new record carries the file's current hash in its hash
                                    // field. It is queued only when that differs from the stored
                                    // hash, so an unchanged file adds nothing.
                                    PendingChange poSyncItem = new PendingChange(path, poItem.path, 2, list);
                                    if (!poItem.hash.equals(poSyncItem.hash)) {
                                        FolderList.pendingChanges.addElement(poSyncItem);
                                        iUpdateFileCount++;
                                    }
                                }
                            }
                            if (syncProgress != null) {
                                syncProgress.mediaDone++;
                            }
                        }
                    }
                    // Walks the entries from the end so that removeElementAt(i - 1) only shifts
                    // entries already visited; with 3 entries, i runs 3, 2, 1 over indexes 2, 1,
                    // 0.
                    for (i = list.items.size(); i > 0; i--) {
                        if (!AppState.unlimitedQueue && FolderList.pendingChanges.size() >= FolderList.packetMaxItems) {
                            FolderList.acceptingItems = false;
                            return;
                        }
                        ItemId entry = (ItemId) list.items.elementAt(i - 1);
                        String sFileExt = FileFinder.getExtension(entry.title);
                        // Only entries whose path no longer exists are considered, and only if
                        // their extension is in the active filter, so files of a disabled media
                        // type are left alone.
                        if (!FileFinder.exists(entry.title)) {
                            boolean isSelectedPath = true;
                            if (sMemoryCardFolderName.length() > 0 && entry.title.startsWith(sMemoryCardFolderName) && !dwFolderExist) {
                                isSelectedPath = false;
                            }
                            if (sFilterExtension.indexOf(sFileExt) != -1 && entry.missing && isSelectedPath) {
                                // Without the erase option, or for an entry not in state 0, a
                                // delete record is queued if SyncFlags allows it. Otherwise the entry
                                // is dropped from the store and nothing is sent.
                                if (!bEraseDeleteDevice || entry.state != 0) {
                                    int mediaType = mediaTypeOf(sFileExt);
                                    if (SyncFlags.isAllowed(dwFlag, mediaType, 1)) {
                                        FolderList.pendingChanges.addElement(new PendingChange(entry.title, entry.path, 3, list));
                                        iDeleteFileCount++;
                                    }
                                } else {
                                    list.items.removeElementAt(i - 1);
                                }
                                if (syncProgress != null) {
                                    syncProgress.mediaDone++;
                                }
                            }
                        }
                    }
                } finally {
                    // Runs even on the queue-full return: indicator 2 is reset and fileDone is
                    // forced to fileTotal so the bar completes.
                    MonitorRunner.setState(FolderList.getMonitors(folderList)[FolderList.getMonitors(folderList).length - 1], 0);
                    if (syncProgress != null) {
                        syncProgress.mediaDone = syncProgress.mediaTotal;
                    }
                }
            } else {
                // The loading indicator is shown only around openList. The finally turns it off
                // even if opening throws, in which case the outer catch logs the error.
                ProgressCanvas canvas = PopupDialog.getCanvas();
                int oldState = canvas != null ? canvas.getScreen() : 0;
                FolderList.setBlocking(true, canvas, oldState, list.type);
                PIMList pimList;
                try {
                    pimList = FolderList.getPimSync(folderList).openList(list);
                } finally {
                    FolderList.setBlocking(false, canvas, oldState, list.type);
                }
                try {
                    // A cancel seen here or per item returns through the finally below. That block
                    // closes the list with the cancel flag still set, then clears
                    // FolderList.aborted.
                    if (FolderList.aborted) {
                        return;
                    }
                    // Stored entry count, taken before the walk. When it is non-zero it becomes
                    // the progress total for the type; otherwise the total grows by one per item
                    // read.
                    int nOldItemCount = list.items.size();
                    Enumeration enu = pimList.items();
                    while (enu.hasMoreElements()) {
                        try {
                            if (FolderList.aborted) {
                                return;
                            }
                            // Queue full: return through the finally, which resets the type's
                            // indicator and closes the list; the remaining items are not examined.
                            if (!AppState.unlimitedQueue && FolderList.pendingChanges.size() >= FolderList.packetMaxItems) {
                                FolderList.acceptingItems = false;
                                return;
                            }
                            PIMItem pItem;
                            // A failure reading the next item becomes a PIMException, which the
                            // catch below rewraps, so the whole walk ends and the outer catch logs
                            // it.
                            try {
                                pItem = (PIMItem) enu.nextElement();
                            } catch (Exception x2) {
                                throw new PIMException("PIM item not retreived: " + x2);
                            }
                            ItemId entry;
                            String hash;
                            String sNewData;
                            // Types 1, 2 and 3 produce Contact, Meeting and Task records; any
                            // other type reads items without queuing anything.
                            switch (list.type) {
                                case 1:
                                    if (syncProgress != null) {
                                        if (nOldItemCount > 0) {
                                            syncProgress.contactsTotal = nOldItemCount;
                                        } else {
                                            syncProgress.contactsTotal++;
                                        }
                                    }
                                    // The local uid comes from field 117 and is looked up among
                                    // the entries. Without one, and unless bit 1 of
                                    // AppState.pimFlags is set, the contact cannot be matched to
                                    // an entry, so it is skipped. skipDeletes is then set so its
                                    // entry is not sent as a delete.
                                    String contactUid = PimSync.fieldText(list, pItem, Contact.UID, PIMItem.ATTR_NONE);
                                    if (contactUid.length() <= 0 && !TextUtils.hasFlag(AppState.pimFlags, 1)) {
                                        TextUtils.log("***luid not retreived for contact, delete will skipped\n");
                                        skipDeletes = true;
                                        break;
                                    }
                                    entry = null;
                                    // Current hash of the item, compared with the stored entry's
                                    // hash and passed with the queued record.
                                    hash = FolderList.getPimSync(folderList).itemText(list, pItem, 0);
                                    i = FolderList.findItemIndex(list.items, contactUid);
                                    if (i != -1) {
                                        entry = (ItemId) list.items.elementAt(i);
                                    }
                                    if (syncProgress != null) {
                                        syncProgress.contactsDone++;
                                    }
                                    // Adds carry an empty ID line and an empty server id, while
                                    // updates carry the stored server id in both. An unchanged
                                    // hash, or an update SyncFlags does not allow, queues nothing.
                                    if (entry == null || (entry.state == 0 && entry.lastAction == -1)) {
                                        if (SyncFlags.isAllowed(dwFlag, 1, 4)) {
                                            iAddContactCount++;
                                            sNewData = "#=Contact\r\n$A=1\r\nID=" + "\r\n" + FolderList.getPimSync(folderList).toText(list, pItem);
                                            FolderList.pendingChanges.addElement(new PendingChange(sNewData, "", contactUid, hash, 1, list.index, 1));
                                        }
                                    } else if (!entry.hash.equals(hash) && SyncFlags.isAllowed(dwFlag, 1, 2)) {
                                        iUpdateContactCount++;
                                        sNewData = "#=Contact\r\n$A=2\r\nID=" + entry.path + "\r\n" + FolderList.getPimSync(folderList).toText(list, pItem);
                                        FolderList.pendingChanges.addElement(new PendingChange(sNewData, entry.path, contactUid, hash, 1, list.index, 2));
                                    }
                                    break;
                                case 2:
                                    if (syncProgress != null) {
                                        if (nOldItemCount > 0) {
                                            syncProgress.eventsTotal = nOldItemCount;
                                        } else {
                                            syncProgress.eventsTotal++;
                                        }
                                    }
                                    // Events take the uid from field 108; a missing uid is handled
                                    // as for contacts.
                                    String eventUid = PimSync.fieldText(list, pItem, Event.UID, PIMItem.ATTR_NONE);
                                    if (eventUid.length() <= 0 && !TextUtils.hasFlag(AppState.pimFlags, 1)) {
                                        skipDeletes = true;
                                        TextUtils.log("***luid not retreived for event, delete will skipped");
                                        break;
                                    } else {
                                        // An item the handler reports deleted removes its stored
                                        // entry and is skipped. It gets no delete record and does
                                        // not count toward eventDone.
                                        boolean bLocalDelete = FolderList.getPimSync(folderList).isItemOutOfRange(list, pItem);
                                        i = FolderList.findItemIndex(list.items, eventUid);
                                        entry = null;
                                        if (i != -1) {
                                            if (bLocalDelete) {
                                                list.items.removeElementAt(i);
                                                break;
                                            } else {
                                                entry = (ItemId) list.items.elementAt(i);
                                            }
                                        }
                                        if (bLocalDelete) {
                                            break;
                                        } else {
                                            if (syncProgress != null) {
                                                syncProgress.eventsDone++;
                                            }
                                            // Same add and update rules as for contacts, with
                                            // category 2 in the SyncFlags checks and #=Meeting
                                            // records.
                                            hash = FolderList.getPimSync(folderList).itemText(list, pItem, 0);
                                            if (entry == null || (entry.state == 0 && entry.lastAction == -1)) {
                                                if (SyncFlags.isAllowed(dwFlag, 2, 4)) {
                                                    iAddEventCount++;
                                                    sNewData = "#=Meeting\r\n$A=1\r\nID=" + "\r\n" + FolderList.getPimSync(folderList).toText(list, pItem);
                                                    FolderList.pendingChanges.addElement(new PendingChange(sNewData, "", eventUid, hash, 2, list.index, 1));
                                                }
                                            } else if (!entry.hash.equals(hash) && SyncFlags.isAllowed(dwFlag, 2, 2)) {
                                                iUpdateEventCount++;
                                                sNewData = "#=Meeting\r\n$A=2\r\nID=" + entry.path + "\r\n" + FolderList.getPimSync(folderList).toText(list, pItem);
                                                FolderList.pendingChanges.addElement(new PendingChange(sNewData, entry.path, eventUid, hash, 2, list.index, 2));
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    if (syncProgress != null) {
                                        if (nOldItemCount > 0) {
                                            syncProgress.tasksTotal = nOldItemCount;
                                        } else {
                                            syncProgress.tasksTotal++;
                                        }
                                    }
                                    // Tasks take the uid from field 108, like events.
                                    String todoUid = PimSync.fieldText(list, pItem, ToDo.UID, PIMItem.ATTR_NONE);
                                    if (todoUid.length() <= 0 && !TextUtils.hasFlag(AppState.pimFlags, 1)) {
                                        TextUtils.log("***luid not retreived for todo, delete will skipped");
                                        skipDeletes = true;
                                        break;
                                    } else {
                                        boolean bDelete = FolderList.getPimSync(folderList).isItemOutOfRange(list, pItem);
                                        i = FolderList.findItemIndex(list.items, todoUid);
                                        entry = null;
                                        // No break follows the removal here; the bDelete test just
                                        // below exits the same way the event case does.
                                        if (i != -1) {
                                            if (bDelete) {
                                                list.items.removeElementAt(i);
                                            } else {
                                                entry = (ItemId) list.items.elementAt(i);
                                            }
                                        }
                                        if (bDelete) {
                                            break;
                                        } else {
                                            if (syncProgress != null) {
                                                syncProgress.tasksDone++;
                                            }
                                            // Same add and update rules, with category 4 and
                                            // #=Task records.
                                            hash = FolderList.getPimSync(folderList).itemText(list, pItem, 0);
                                            if (entry == null || (entry.state == 0 && entry.lastAction == -1)) {
                                                if (SyncFlags.isAllowed(dwFlag, 4, 4)) {
                                                    iAddTaskCount++;
                                                    sNewData = "#=Task\r\n$A=1\r\nID=" + "\r\n" + FolderList.getPimSync(folderList).toText(list, pItem);
                                                    FolderList.pendingChanges.addElement(new PendingChange(sNewData, "", todoUid, hash, 3, list.index, 1));
                                                }
                                            } else if (!entry.hash.equals(hash) && SyncFlags.isAllowed(dwFlag, 4, 2)) {
                                                iUpdateTaskCount++;
                                                sNewData = "#=Task\r\n$A=2\r\nID=" + entry.path + "\r\n" + FolderList.getPimSync(folderList).toText(list, pItem);
                                                FolderList.pendingChanges.addElement(new PendingChange(sNewData, entry.path, todoUid, hash, 3, list.index, 2));
                                            }
                                        }
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            throw new PIMException("Monitor.while: " + e.getMessage());
                        }
                    }
                } finally {
                    // Runs on every return above. The indicator index is type - 1 (0, 1, 2 for
                    // types 1, 2, 3), and closeList gets true when the sync was cancelled or
                    // PimSync.reopenPimLists is set.
                    MonitorRunner.setState(FolderList.getMonitors(folderList)[list.type - 1], 0);
                    FolderList.getPimSync(folderList).closeListIf(list, FolderList.aborted || PimSync.reopenPimLists);
                    // Cleared only after closeList has seen the cancel, so the next call starts
                    // uncancelled.
                    FolderList.aborted = false;
                }
                // entries still marked missing were not found on the device and are sent as deletes
                int nIndex = 0;
                // Skipped entirely when any item in this pass lacked a uid.
                if (!skipDeletes) {
                    switch (list.type) {
                        case 1: {
                            // Removal keeps nIndex in place and lowers nSize, so the entry shifted
                            // into that slot is read next. With the erase option and entries A
                            // (missing, state 0) and B, A is removed, nSize drops from 2 to 1, and
                            // B is read at index 0.
                            int nSize = list.items.size();
                            while (nIndex < nSize) {
                                // Queue full: return now; entries not yet reached keep their
                                // missing mark.
                                if (!AppState.unlimitedQueue && FolderList.pendingChanges.size() >= FolderList.packetMaxItems) {
                                    FolderList.acceptingItems = false;
                                    return;
                                }
                                ItemId entry = (ItemId) list.items.elementAt(nIndex);
                                if (entry.missing) {
                                    if (bEraseDeleteDevice && entry.state == 0) {
                                        list.items.removeElementAt(nIndex);
                                        nSize--;
                                        continue;
                                    }
                                    // A delete record carries the stored server id and hash, plus
                                    // a UI line joining storeId and the local id with a bar.
                                    // Without SyncFlags permission nothing is queued, but the entry
                                    // stays.
                                    if (SyncFlags.isAllowed(dwFlag, 1, 1)) {
                                        iDeleteContactCount++;
                                        String sNewData = "#=Contact\r\n$A=3\r\nID=" + entry.path + "\r\n" + "UI=" + list.title + "|" + entry.title + "\r\n";
                                        FolderList.pendingChanges.addElement(new PendingChange(sNewData, entry.path, entry.title, entry.hash, 1, list.index, 3));
                                    }
                                    nIndex++;
                                    continue;
                                }
                                // An entry not marked missing is marked again, so every entry
                                // leaves this pass marked.
                                entry.missing = true;
                                nIndex++;
                            }
                            break;
                        }
                        case 2: {
                            // Same delete pass as for contacts, with Meeting records and category
                            // 2.
                            int nSize = list.items.size();
                            while (nIndex < nSize) {
                                if (!AppState.unlimitedQueue && FolderList.pendingChanges.size() >= FolderList.packetMaxItems) {
                                    FolderList.acceptingItems = false;
                                    return;
                                }
                                ItemId entry = (ItemId) list.items.elementAt(nIndex);
                                if (entry.missing) {
                                    if (bEraseDeleteDevice && entry.state == 0) {
                                        list.items.removeElementAt(nIndex);
                                        nSize--;
                                        continue;
                                    }
                                    if (SyncFlags.isAllowed(dwFlag, 2, 1)) {
                                        iDeleteEventCount++;
                                        String sNewData = "#=Meeting\r\n$A=3\r\nID=" + entry.path + "\r\n" + "UI=" + list.title + "|" + entry.title + "\r\n";
                                        FolderList.pendingChanges.addElement(new PendingChange(sNewData, entry.path, entry.title, entry.hash, 2, list.index, 3));
                                    }
                                    nIndex++;
                                    continue;
                                }
                                entry.missing = true;
                                nIndex++;
                            }
                            break;
                        }
                        case 3: {
                            // Same delete pass, with Task records and category 4.
                            int nSize = list.items.size();
                            while (nIndex < nSize) {
                                if (!AppState.unlimitedQueue && FolderList.pendingChanges.size() >= FolderList.packetMaxItems) {
                                    FolderList.acceptingItems = false;
                                    return;
                                }
                                ItemId entry = (ItemId) list.items.elementAt(nIndex);
                                if (entry.missing) {
                                    if (bEraseDeleteDevice && entry.state == 0) {
                                        list.items.removeElementAt(nIndex);
                                        nSize--;
                                        continue;
                                    }
                                    if (SyncFlags.isAllowed(dwFlag, 4, 1)) {
                                        iDeleteTaskCount++;
                                        String sNewData = "#=Task\r\n$A=3\r\nID=" + entry.path + "\r\n" + "UI=" + list.title + "|" + entry.title + "\r\n";
                                        FolderList.pendingChanges.addElement(new PendingChange(sNewData, entry.path, entry.title, entry.hash, 3, list.index, 3));
                                    }
                                    nIndex++;
                                    continue;
                                }
                                entry.missing = true;
                                nIndex++;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Forces the done count to the total so the bar ends full, even when items were
                // skipped or the total came from the stored count.
                if (syncProgress != null) {
                    switch (list.type) {
                        case 1:
                            syncProgress.contactsDone = syncProgress.contactsTotal;
                            break;
                        case 2:
                            syncProgress.eventsDone = syncProgress.eventsTotal;
                            break;
                        case 3:
                            syncProgress.tasksDone = syncProgress.tasksTotal;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Summary per type, logged only when a counter for that type is non-zero.
            if (list.type == 1 && (iAddContactCount > 0 || iUpdateContactCount > 0 || iDeleteContactCount > 0)) {
                TextUtils.log("ic=" + iAddContactCount + " uc=" + iUpdateContactCount + " dc=" + iDeleteContactCount + "\n");
            }
            if (list.type == 2 && (iAddEventCount > 0 || iUpdateEventCount > 0 || iDeleteEventCount > 0)) {
                TextUtils.log("ie=" + iAddEventCount + " ue=" + iUpdateEventCount + " de=" + iDeleteEventCount + "\n");
            }
            if (list.type == 3 && (iAddTaskCount > 0 || iUpdateTaskCount > 0 || iDeleteTaskCount > 0)) {
                TextUtils.log("it=" + iAddTaskCount + " ut=" + iUpdateTaskCount + " dt=" + iDeleteTaskCount + "\n");
            }
            if (list.type == 448 && (iAddFileCount > 0 || iUpdateFileCount > 0 || iDeleteFileCount > 0)) {
                TextUtils.log("iff=" + iAddFileCount + " uff=" + iUpdateFileCount + " dff=" + iDeleteFileCount + "\n");
            }
        } catch (Exception e) {
            TextUtils.log("Monitor.run(): " + e + "\n");
        }
    }
}
