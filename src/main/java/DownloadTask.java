/*
 * Starts a download check by filling the shared HTTP transfer with the login, the backup id, the
 * chosen download ids and the context's pending transaction id. It then posts them to the check
 * page with an UploadResponse bound to the same context. Any failure is logged and rethrown as an
 * IOException.
 */
import java.io.IOException;

public class DownloadTask extends BaseTask {
    private final DownloadContext downloader;

    public DownloadTask(DownloadContext downloader) {
        super(downloader);
        this.downloader = downloader;
    }

    public final void execute() throws IOException {
        try {
            TextUtils.log("startDownload...");
            HttpTransfer http = AppState.http;
            // The transfer object is shared through AppState, so it is reset before use; names and
            // values are parallel lists, paired by the order in which they are added.
            http.reset();
            http.paramNames.addElement("mobile");
            http.paramNames.addElement("password");
            http.paramNames.addElement("backupid");
            http.paramNames.addElement("ids");
            http.paramNames.addElement("tid");

            http.paramValues.addElement(AppState.settings.get("NUMBER"));
            http.paramValues.addElement(AppState.settings.get("PASSWORD"));
            http.paramValues.addElement(AppState.backupId);
            http.paramValues.addElement(AppState.downloadIds);
            http.paramValues.addElement(downloader.transactionId);
            
            // The transaction id is sent once and then cleared before the context is marked
            // active.
            downloader.transactionId = "";
            DownloadContext.setActive(downloader, true);
            
            setActive();
            http.doRequest(SiteConstants.siteDir + "/check" + SiteConstants.pageExt, new UploadResponse(downloader, ""), false, true);
        } catch (Exception ex) {
            TextUtils.log("startDownload.todo(): " + ex);
            throw new IOException("" + ex);
        }
    }
}
