/*
 * Parses the server reply to an upload. After requiring the marker, it splits an optional "-IDS-"
 * tail into download.statuses, finishes the current task, and takes the line after the marker.
 * With an item name, that line becomes the server id of the matching pending change, whose
 * fingerprint and status are refreshed before file database 0 is stored. Without one, the line's
 * key is a command code that may queue a SyncDataTask for the rest of the reply. Errors are logged
 * and rethrown unchecked as an IOException.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class UploadResponse extends ActionForm {
    
    private String itemName;
    /**
     * True only for a non-empty item name. It selects the per-file branch of start.
     */
    boolean hasItemName = false;
    private BaseTask currentTask;

    private final DownloadContext download;
    
    /** Creates a new instance of UploadResponse */
    public UploadResponse(final DownloadContext d, final String itemFullName) {
        super();
        
        download = d;
        // Captured at construction so start can finish it. release clears it.
        currentTask = download.task;
        itemName = itemFullName;
        hasItemName = itemFullName != null && itemFullName.length() > 0;
    }
    

    public final void start(final Object data) {
        TextUtils.log(!hasItemName ? "parseUpload" : "parseUpload(file)");
        
        try {
            HttpClient client = AppState.http;

            //** Extract data
            String msg;
            try {
                msg = client.decodeBytes(client.responseBody);
            } catch (Exception e) {
                TextUtils.log("UTF-8 error: " + e);
                throw e;
            }
            // trimmed first: the cuts below trim, and the marker's offset must stay where it is
            msg = msg.trim();
            
            int pos = msg.indexOf("#WL_VALID_RESPONSE#");
            if(pos == -1) {
                // The error text keeps at most the first 70 characters of the reply.
                throw new Exception("Invalid response: " + 
                                    msg.substring(0, TextUtils.min(msg.length(), 70)));
            }
            // The reply is already in msg, so the shared client can be reset here.
            client.reset();
            
            if(!hasItemName) {
                //reset upload/download state
                AppState.selectedFiles.removeAllElements();
                // Only the whole-upload reply clears the selected files and statuses.
                download.statuses = "";
            }
            
            // The "-IDS-" tail is removed from msg before the line after the marker is read, and
            // is kept as download.statuses.
            int kpos = msg.indexOf("-IDS-");
            if(kpos != -1) {
                String keysInfo = msg.substring(kpos + "-IDS-".length()).trim();
                msg = msg.substring(0, kpos).trim();
                
                download.statuses = keysInfo;
            }
            
            // The currentTask finishes before the item is looked up, even if that lookup later
            // returns early.
            if(currentTask != null) {
                currentTask.finish();
            }

            //skip the marker and the line break after it
            int start = TextUtils.min(pos + "#WL_VALID_RESPONSE#".length() + 2, msg.length() - 1);
            // For example, with "#WL_VALID_RESPONSE#\r\n5=x\r\nrest" the marker is at 0 and has 19
            // characters, so start is 21 and the slice up to the next CRLF is "5=x". If no CRLF
            // follows, the slice runs to the end.
            int end = msg.indexOf("\r\n", start);

            if(hasItemName) {
                
                // An "FS" value is moved into AppState.serverFreeSpace and cut from msg.
                int i = msg.indexOf("FS");
                if(i > -1) {
                    AppState.serverFreeSpace = TextUtils.parseIntSafe(TextUtils.getValuePart(msg.substring(i).trim()));

                    msg = msg.substring(0, i).trim();
                }

                //** Case of file[s] update, refresh list
                int vIndex = FolderList.findPendingIndex(itemName);
                // Returns without storing anything when no pending change matches, although
                // currentTask has already finished.
                if(vIndex == -1) {
                    TextUtils.log("*** vitem not found by " + itemName);
                    return;
                }
                
                String response = (end != -1) ? 
                                    msg.substring(start, end) : 
                                    msg.substring(start);
                
                PendingChange change = (PendingChange)FolderList.pendingChanges.elementAt(vIndex);
                change.serverId = response;
                change.hash = FileFinder.getFingerprint(itemName);
                // Status 1 when the item is not yet in the items of file database 0, 2 when it is.
                change.status = (byte)(FolderList.findItemIndex(FolderList.fileDbs[0].items, itemName) == -1 ? 
                                    1 : 
                                    2);
                
                download.statuses = "";
                // Persists database 0 after the pending change is updated.
                FolderList.storeRecords(FolderList.fileDbs[0]);

                // Counted only when a report is collecting counts.
                if(ReportForm.counts != null) {
                    ReportForm.counts.mediaFiles++;
                }
            } else {
            
                // The key part of the line after the marker is the command. Code 7 means nothing
                // to download.
                String cmd = TextUtils.getKeyPart((end != -1) ? msg.substring(start, end) : msg.substring(start));
                if(TextUtils.parseIntSafe(cmd) == 7) {
                    TextUtils.log("Nothing to receive");
                } else if(!DownloadContext.canDownload(download)) {
                    TextUtils.log("downloadCmd ignored because upload incomleted");
                } else {
                    //Start download real data
                    
                    if(PopupDialog.canvas != null) {
                        PopupDialog.canvas.setScreen(3);
                    }
                    
                    // A task is queued only while a popup exists. Otherwise the download command
                    // is dropped.
                    if(AppState.popup != null) {
                        TextUtils.log("downloadCmd queued...");

                        SiteConstants.nextSyncPart = 1;
                        
                        // The task gets everything after the first CRLF following the marker line,
                        // or "" when there is no CRLF.
                        SyncDataTask task = new SyncDataTask(download,
                                                SiteConstants.nextSyncPart, 
                                                ((end != -1) ? msg.substring(end + 2).trim() : ""));
                        task.step = 0;
                        download.queue.addElement(task);
                    }
                }
            }
            
        } catch (Exception e) {
            TextUtils.log("parseUpload(): " + e);
            
            // Every failure, including an invalid reply, reaches the caller as an unchecked
            // IOException.
            throw rethrow(new IOException("parseUpload(): " + e));
        }
    }

    public final boolean showMessage(final String message) {
        // Always returns false and shows nothing.
        return false;
    }
    
    
    public final void onCommand(Command c, Displayable d) {
    }
    
    public final void show() {
    }

    public final boolean isBusy() {
        return false;
    }
    
    public final void release() {
        // Drops the task reference taken in the constructor.
        currentTask = null;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
