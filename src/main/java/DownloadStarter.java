/*
 * Sends the download check request. It fills the shared HttpClient's name and value vectors with
 * the number, password, backup id, pending download ids and this downloader's transaction id, then
 * clears the pending ids and marks the downloader active. Last, it issues the request with an
 * UploadResponse bound to the downloader. Failures are logged and rethrown as IOException.
 */
import java.io.IOException;

public class DownloadStarter extends BaseTask {

    public DownloadStarter(final DownloadContext downloader) {
        super(downloader);
        this.downloader = downloader;
    }

    private final DownloadContext downloader;

    public final void execute() throws IOException {

        try {

            TextUtils.log("startDownload...");

            HttpClient client = AppState.http;

            client.reset();

            client.paramNames.addElement("mobile");
            client.paramNames.addElement("password");
            client.paramNames.addElement("backupid");
            client.paramNames.addElement("ids");
            client.paramNames.addElement("tid");

            // The values follow the names' order one for one: mobile, password, backupid, ids,
            // tid.
            client.paramValues.addElement(AppState.settings.get("NUMBER"));
            client.paramValues.addElement(AppState.settings.get("PASSWORD"));
            client.paramValues.addElement(AppState.backupId);
            client.paramValues.addElement(AppState.downloadIds);
            client.paramValues.addElement(downloader.transactionId);

            // The ids are already queued for this request, so a later call sends an empty ids
            // value unless new ids are set first.
            AppState.downloadIds = "";

            // The downloader is marked active and progress starts before the request is sent.
            DownloadContext.setActive(downloader, true);

            setActive();

            client.doRequest(SiteConstants.siteDir
                    + "/check"
                    + SiteConstants.pageExt, new UploadResponse(
                    downloader, ""), false, true);

        } catch (Exception e) {

            TextUtils.log("startDownload.todo(): " + e);

            // The cause's text becomes the IOException message.
            throw new IOException("" + e);
        }
    }

}
