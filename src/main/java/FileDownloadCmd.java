import java.io.IOException;

/**
 * Sends the request for the content of one media file of a restore (its server id); ContentWriter
 * writes the reply's bytes to the file's place on the phone.
 */
public class FileDownloadCmd extends BaseTask {

	private final DownloadContext context;
	private final String id;
	private final String path;

	public FileDownloadCmd(DownloadContext context, String id, String path) {
		super(context);
		this.context = context;
		this.id = id;
		this.path = path;
	}

	public void execute() throws IOException {
		HttpClient http = AppState.http;
		http.reset();
		http.setParamNames(new String[] {"mobile", "password", "id"});
		http.setParams(new String[] {AppState.settings.get("NUMBER"), AppState.settings.get("PASSWORD"), id});
		setActive();
		http.doRequest(SiteConstants.siteDir + "/file" + SiteConstants.pageExt, new ContentWriter(context, path), false, true);
		if (ReportForm.counts != null) {
			ReportForm.counts.mediaFiles++;
		}
	}
}
