import java.io.IOException;

public class DownloadTask extends AbstractTask {
    private final Downloader downloader;

    public DownloadTask(Downloader downloader) {
        super(downloader);
        this.downloader = downloader;
    }

    public final void download() throws IOException {
        try {
            TextUtils.log("startDownload...");
            HttpTransfer dl = AppState.transfer;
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
            dl.paramValues.addElement(AppState.ids);
            dl.paramValues.addElement(AppState.tid);
            dl.paramValues.addElement(downloader.backupId);
            
            // The tid is cleared after being queued, so it is sent only once.
            AppState.tid = "";
            Downloader.setDownloading(downloader, true);
            
            prepareRequest();
            dl.doRequest2(Server.baseUrl + "/check" + Server.suffix, new DownloadCallback(downloader, ""), false, true);
        } catch (Exception ex) {
            TextUtils.log("startDownload.todo(): " + ex);
            // Any failure becomes an IOException carrying the text of the cause.
            throw new IOException("" + ex);
        }
    }
}
