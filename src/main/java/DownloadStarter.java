import java.io.IOException;

public class DownloadStarter extends BaseTask {

    public DownloadStarter(final DownloadContext state) {
        super(state);
        // The field is final, so it is assigned here after the superclass constructor has run.
        this.state = state;
    }

    private final DownloadContext state;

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

            client.paramValues.addElement(AppState.settings.get("NUMBER"));
            client.paramValues.addElement(AppState.settings.get("PASSWORD"));
            client.paramValues.addElement(AppState.backupId);
            client.paramValues.addElement(AppState.downloadIds);
            client.paramValues.addElement(state.taskId);

            // The ids are cleared as soon as they are queued, so a later request starts with none.
            AppState.downloadIds = "";

            // The state is marked active and progress starts before the request is sent.
            DownloadContext.setActive(state, true);

            setActive();

            client.doRequest(SiteConstants.siteDir
                    + "/check"
                    + SiteConstants.pageExt, new UploadResponse(
                    state, ""), false, true);

        } catch (Exception e) {

            TextUtils.log("startDownload.todo(): " + e);

            throw new IOException("" + e);
        }
    }

}
