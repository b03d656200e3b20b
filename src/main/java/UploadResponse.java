import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class UploadResponse extends BaseScreen {
    
    private String itemName;
    boolean hasItemName = false;
    private BaseTask listener;

    private final DownloadState download;
    
    /** Creates a new instance of UploadResponse */
    public UploadResponse(final DownloadState d, final String itemFullName) {
        super();
        
        // d must not be null, because its task is read right away.
        download = d;
        listener = download.task;
        itemName = itemFullName;
        // True only for a non-empty name. This chooses between the single-item update and the full
        // sync reply.
        hasItemName = itemFullName != null && itemFullName.length() > 0;
    }
    

    public final void run(final Object data) {
        TextUtils.log(!hasItemName ? "parseUpload" : "parseUpload(file)");
        
        try {
            HttpClient client = AppState.http;

            //** Extract data
            String msg;
            try {
                msg = client.bytesToString(client.response);
            } catch (Exception e) {
                TextUtils.log("UTF-8 error: " + e);
                throw e;
            }
            
            int pos = msg.indexOf("#WL_VALID_RESPONSE#");
            if(pos == -1) {
                throw new Exception("Invalid response: " + 
                                    msg.substring(0, TextUtils.min(msg.length(), 70)));
            }
            client.reset();
            
            // A full-sync reply clears the file and path state before any returned ids are loaded.
            if(!hasItemName) {
                //reset upload/download state
                AppState.files.clear();
                AppState.paths.reset();
            }
            
            int kpos = msg.indexOf("-IDS-");
            // The "-IDS-" tail is loaded into paths and cut off, so the parsing below sees only
            // the text before it.
            if(kpos != -1) {
                String keysInfo = msg.substring(kpos + "-IDS-".length()).trim();
                msg = msg.substring(0, kpos).trim();
                
                AppState.paths.load(keysInfo);
                AppState.paths.setIndex(-1);
            }
            
            // The listener finishes before the item is looked up, even if that lookup later
            // returns early.
            if(listener != null) {
                listener.finish();
            }

            //skip the marker and the line break after it
            int start = pos + TextUtils.min("#WL_VALID_RESPONSE#".length() + 2, msg.length() - 1);
            int end = msg.indexOf("\r\n", start);

            if(hasItemName) {
                
                // An "FS" tail carries the free space; it is parsed and then removed.
                int i = msg.indexOf("FS");
                if(i > -1) {
                    AppState.freeSpace = TextUtils.parseLongSafe(TextUtils.getValuePart(msg.substring(i).trim()));

                    msg = msg.substring(0, i).trim();
                }

                //** Case of file[s] update, refresh list
                int vIndex = AppMidlet.findItem(itemName);
                if(vIndex == -1) {
                    TextUtils.log("*** vitem not found by " + itemName);
                    return;
                }
                
                String response = (end != -1) ? 
                                    msg.substring(start, end) : 
                                    msg.substring(start);
                
                ItemRecord vI = (ItemRecord)AppMidlet.items.elementAt(vIndex);
                vI.data = response;
                vI.path = FileFinder.read(itemName);
                // Status is 1 when the item is outside the first root's paths, otherwise 2.
                vI.status = (byte)(AppMidlet.indexOfItem(AppMidlet.roots[0].rootPaths, itemName) == -1 ? 
                                    1 : 
                                    2);
                
                AppState.paths.reset();
                AppMidlet.refreshRoot(AppMidlet.roots[0]);

                if(Stats.instance != null) {
                    Stats.instance.count++;
                }
            } else {
            
                String cmd = TextUtils.getKeyPart((end != -1) ? msg.substring(start, end) : msg.substring(start));
                // Command 7 means there is nothing to receive.
                if(TextUtils.parseIntSafe(cmd) == 7) {
                    TextUtils.log("Nothing to receive");
                } else if(!DownloadState.canDownload(download)) {
                    TextUtils.log("downloadCmd ignored because upload incomleted");
                } else {
                    //Start download real data
                    
                    if(PopupDialog.current != null) {
                        PopupDialog.current.close(3);
                    }
                    
                    // A download is queued only while a popup is showing. Its payload is the text
                    // after the "\r\n" that ends the command line.
                    if(AppState.popup != null) {
                        TextUtils.log("downloadCmd queued...");

                        ServerConfig.downloadMode = 1;
                        
                        SyncDataTask task = new SyncDataTask(download,
                                                ServerConfig.downloadMode, 
                                                ((end != -1) ? msg.substring(end + 2).trim() : ""));
                        task.retries = 0;
                        download.queue.addElement(task);
                    }
                }
            }
            
        } catch (Exception e) {
            TextUtils.log("parseUpload(): " + e);
            
            throw rethrow(new IOException("parseUpload(): " + e));
        }
    }

    public final boolean showMessage(final String message) {
        return false;
    }
    
    
    public final void onCommand(Command c, Displayable d) {
    }
    
    public final void resume() {
    }

    public final boolean canGoBack() {
        return false;
    }
    
    public final void dispose() {
        listener = null;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
