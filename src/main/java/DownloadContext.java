import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The sync engine of one SyncCommand run; it runs in its own thread, so the caller can set the
 * popup's texts right after start().
 * <ul>
 * <li>Backup (AppState.syncMode bit 8): the change finders (FolderList.monitor) queue the changed
 * contacts, events and to-dos; each packet of at most PACKET_MAX_VITEMS records goes to the
 * server as one item list (upload request, reply read by UploadResponse); the confirmed changes
 * and the server ids of the reply's "-IDS-" tail are written into the known-item lists. Then
 * /check asks whether the server has something to send.</li>
 * <li>Restore (bit 32): the phone's own changes are only recorded in the known-item lists (new
 * items as not yet on the server, deleted ones as tombstones), then /check, the /sync parts
 * (each imported into the phone's lists) and /closeTrans run.</li>
 * <li>Media upload (bit 16): each picked file is sent on its own (multipart).</li>
 * </ul>
 * The requests after the first are BaseTasks in queue, run in order; the reply handlers queue the
 * next ones. At the end the popup closes and the ReportForm of the run shows the result.
 */
public class DownloadContext implements Runnable {

    /** The task running now, and the tasks queued to run after it. */
    public BaseTask task;
    public final Vector queue = new Vector();
    /** Transaction id sent in /check ("" starts a new one). */
    public String transactionId = "";
    /** The "-IDS-" tail of the last upload reply: "<type>:<list>|<uid>=<server id>" lines. */
    public String statuses = "";
    /** The screen that started the sync. */
    public final ActionForm screen;

    private final PopupDialog popup;
    private boolean active;
    private boolean finished;
    /** The types asked for in /sync (structtype): the packed restore mask. */
    private long mask;
    private int parts;

    public DownloadContext(ActionForm owner) {
        screen = owner;
        popup = AppState.popup;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        boolean ok = false;
        try {
            status("68");
            if (AppState.folderList == null) {
                AppState.folderList = new FolderList();
            }
            FolderList folders = AppState.folderList;
            int itemTypes = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
            if (TextUtils.hasFlag(AppState.syncMode, 16)) {
                sendFiles(folders);
                ok = !isAborted(this);
            } else {
                boolean backup = TextUtils.hasFlag(AppState.syncMode, 8);
                mask = backup ? SyncFlags.packFlags(10, itemTypes) : RestoreForm.restoreMask;
                long flags = SyncFlags.packFlags(15, (backup ? itemTypes : SyncFlags.typesOf(mask)) & 7);
                do {
                    FolderList.acceptingItems = true;
                    status("75");
                    folders.monitor(flags);
                    if (isFinished(this) || FolderList.pendingChanges.size() == 0) {
                        break;
                    }
                    if (backup) {
                        sendItems();
                    }
                    accept(folders);
                } while (!FolderList.acceptingItems);
                if (!isFinished(this)) {
                    status("69");
                    if (!backup) {
                        AppState.downloadIds = deletedOnPhone(SyncFlags.typesOf(mask));
                    }
                    queue.addElement(new DownloadStarter(this));
                    while (queue.size() > 0 && !isFinished(this)) {
                        task = (BaseTask) queue.elementAt(0);
                        queue.removeElementAt(0);
                        task.execute();
                    }
                    ok = !isAborted(this);
                }
            }
        } catch (Exception e) {
            TextUtils.log("sync(): " + e);
        } finally {
            finished = true;
            task = null;
            queue.removeAllElements();
            FolderList.pendingChanges.removeAllElements();
        }
        if (isAborted(this)) {
            return;
        }
        try {
            if (ok && TextUtils.hasFlag(AppState.syncMode, 8)) {
                AppState.settings.set("LAST_BACKUP", TextUtils.formatDateTime(new Date().getTime()));
                AppState.settings.save();
            }
        } catch (Exception e) {
            TextUtils.log("LAST_BACKUP: " + e);
        }
        if (popup != null) {
            popup.stop();
        }
        AppState.report.showReport(ok ? 0 : 1);
    }

    /**
     * The server ids of the items of these types that were deleted on the phone (kept as
     * tombstones in the known-item lists) and of the media files gone from it, comma-joined: a
     * restore asks for them.
     */
    private static String deletedOnPhone(int types) {
        String ids = "";
        ListInfo[][] lists = {FolderList.contactsDbs, FolderList.eventsDbs, FolderList.todosDbs};
        int[] listTypes = {1, 2, 4};
        for (int t = 0; t < lists.length; t++) {
            for (int l = 0; lists[t] != null && (types & listTypes[t]) != 0 && l < lists[t].length; l++) {
                for (int i = 0; lists[t][l] != null && i < lists[t][l].items.size(); i++) {
                    ItemId item = (ItemId) lists[t][l].items.elementAt(i);
                    if (item.lastAction == 3 && item.path.length() > 0) {
                        ids += (ids.length() > 0 ? "," : "") + item.path;
                    }
                }
            }
        }
        // media files sent once (the efs list) that are gone from the phone
        for (int l = 0; FolderList.fileDbs != null && (types & 448) != 0 && l < FolderList.fileDbs.length; l++) {
            for (int i = 0; i < FolderList.fileDbs[l].items.size(); i++) {
                ItemId file = (ItemId) FolderList.fileDbs[l].items.elementAt(i);
                int type = PimMonitor.mediaTypeOf(FileFinder.getExtension(file.title));
                if (type > 0 && (types & type) != 0
                        && file.path.length() > 0 && !FileFinder.exists(file.title)) {
                    ids += (ids.length() > 0 ? "," : "") + file.path;
                }
            }
        }
        return ids;
    }

    /** Shows a text of the string table in the popup. */
    private void status(String key) {
        if (AppState.popup != null) {
            AppState.popup.updateMessage(AppState.strings.lookup(key));
        }
    }

    /**
     * Sends the queued PIM changes as one item list and keeps the server ids of the reply. Any
     * failure (network, HTTP status, invalid reply) ends the run with an IOException.
     */
    private void sendItems() throws IOException {
        // each record goes as PimMonitor wrote it, after a boundary line: a value's line breaks stay raw
        String bound = "--VItmLst_" + Integer.toHexString(new java.util.Random().nextInt() >>> 1).toUpperCase();
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < FolderList.pendingChanges.size(); i++) {
            list.append(bound).append("\r\n").append(((PendingChange) FolderList.pendingChanges.elementAt(i)).data);
        }
        if (list.length() > 0) {
            list.append(bound).append("--\r\n");
        }
        HttpClient http = AppState.http;
        http.reset();
        http.paramNames.addElement("mobile");
        http.paramNames.addElement("password");
        http.paramNames.addElement("file");
        http.paramValues.addElement(AppState.settings.get("NUMBER"));
        http.paramValues.addElement(AppState.settings.get("PASSWORD"));
        http.paramValues.addElement(list.toString());
        statuses = "";
        task = null;
        status("76");
        http.doRequest(SiteConstants.siteDir + "/upload" + SiteConstants.pageExt,
                new UploadResponse(this, ""), false, true);
    }

    /**
     * Sends each picked media file (FolderList.collectPendingChanges) as a multipart request;
     * UploadResponse takes each reply by the file's path.
     */
    private void sendFiles(FolderList folders) throws IOException {
        folders.collectPendingChanges(false);
        for (int i = 0; i < FolderList.pendingChanges.size() && !isFinished(this); i++) {
            PendingChange change = (PendingChange) FolderList.pendingChanges.elementAt(i);
            Hashtable file = new Hashtable();
            file.put("contenttype", "application/octet-stream");
            file.put("filepath", change.key.substring(0, change.key.lastIndexOf('/') + 1));
            file.put("filename", FileFinder.getFileName(change.key));
            HttpClient http = AppState.http;
            http.reset();
            http.paramNames.addElement("mobile");
            http.paramNames.addElement("password");
            http.paramNames.addElement("path");
            http.paramNames.addElement("file");
            http.paramValues.addElement(AppState.settings.get("NUMBER"));
            http.paramValues.addElement(AppState.settings.get("PASSWORD"));
            http.paramValues.addElement(change.key);
            http.paramValues.addElement(file);
            http.contentType = "multipart/form-data";
            task = null;
            status("76");
            http.doRequest(SiteConstants.siteDir + "/upload" + SiteConstants.pageExt,
                    new UploadResponse(this, change.key), false, true);
            if (ReportForm.counts != null) {
                ReportForm.counts.mediaBytes += FileFinder.getFileSize(change.key);
            }
        }
        accept(folders);
    }

    /**
     * Marks the queued changes accepted (unless the run was cancelled meanwhile), counts them for
     * the report, writes them and the server ids into the known-item lists and saves the lists.
     */
    private void accept(FolderList folders) {
        if (isFinished(this)) {
            return;
        }
        for (int i = 0; i < FolderList.pendingChanges.size(); i++) {
            ((PendingChange) FolderList.pendingChanges.elementAt(i)).order = i;
        }
        AppState.report.countItems();
        folders.applyPendingChanges();
        folders.applyStatusUpdates(statuses);
        statuses = "";
        folders.storeToRMS(-1);
    }

    /** Whether the run ended or the user closed its popup: handlers queue nothing more. */
    public static boolean isFinished(DownloadContext context) {
        return context.finished || isAborted(context);
    }

    /** Whether the user cancelled the run (its popup is gone). */
    public static boolean isAborted(DownloadContext context) {
        return context.popup != AppState.popup;
    }

    /** Marks the download part (/check and the parts after it) as running. */
    public static void setActive(DownloadContext context, boolean on) {
        context.active = on;
    }

    /** /sync parts are asked for only once /check was sent, not after an upload reply. */
    public static boolean canDownload(DownloadContext context) {
        return context.active && !isFinished(context);
    }

    /** One /sync part arrived (FolderList imports it): shown as "Downloading data <n>". */
    public static void partArrived(DownloadContext context, String text) {
        context.parts++;
        // the media files of the part come as "#=File" records; their contents are fetched next
        try {
            VItemListParser records = new VItemListParser(text);
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i) instanceof FileInfoRecord) {
                    FileInfoRecord file = (FileInfoRecord) records.get(i);
                    context.queue.addElement(new FileDownloadCmd(context, file.getValue("ID"),
                            file.getValue("FP") + file.getValue("FN")));
                }
            }
        } catch (ItemListException e) {
            TextUtils.log("saveChunk(): " + e);
        }
        if (AppState.popup != null) {
            AppState.popup.updateMessage(AppState.strings.lookup("77") + context.parts);
        }
    }

    /** structtype of /sync: the packed types to send (RestoreForm.restoreMask on a restore). */
    public static long getTypeMask(DownloadContext context) {
        return context.mask;
    }

    /** luids of /sync: the ids the last part's import refused (FolderList.deletedIds). */
    public static String getRefusedIds(DownloadContext context) {
        String ids = "";
        for (int i = 0; i < FolderList.deletedIds.size(); i++) {
            ids += (i > 0 ? "," : "") + FolderList.deletedIds.elementAt(i).toString().trim();
        }
        return ids;
    }
}
