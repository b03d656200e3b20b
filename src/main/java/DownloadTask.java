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
            HttpTransfer dl = AppState.http;
            // The shared transfer is reset so that earlier parameters are not sent along.
            dl.reset();
            dl.paramNames.addElement("mobile");
            dl.paramNames.addElement("password");
            dl.paramNames.addElement("backupid");
            dl.paramNames.addElement("ids");
            dl.paramNames.addElement("tid");

            dl.paramValues.addElement(AppState.settings.get("NUMBER"));
            dl.paramValues.addElement(AppState.settings.get("PASSWORD"));
            // The values are paired by position with the names above, so the order of both lists
            // must match.
            dl.paramValues.addElement(AppState.backupId);
            dl.paramValues.addElement(AppState.downloadIds);
            dl.paramValues.addElement(downloader.taskId);
            
            // The tid is cleared after being queued, so it is sent only once.
            downloader.taskId = "";
            DownloadContext.setActive(downloader, true);
            
            setActive();
            dl.doRequest(SiteConstants.siteDir + "/check" + SiteConstants.pageExt, new UploadResponse(downloader, ""), false, true);
        } catch (Exception ex) {
            TextUtils.log("startDownload.todo(): " + ex);
            // Any failure becomes an IOException carrying the text of the cause.
            throw new IOException("" + ex);
        }
    }
}
