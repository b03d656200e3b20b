/*
 * Sends the closing request of a download transaction. It joins the non-blank entries of
 * FolderList.deletedIds into a comma list and posts it with the stored number, password and token.
 * ParseEndDownloadCmd handles the reply.
 */
import java.io.IOException;

public class EndDownloadCmd extends BaseTask
{

	String token = "";
	private final DownloadContext context;

	public EndDownloadCmd( DownloadContext c, String token )
	{
		super(c);
		this.context = c;
		this.token = token;
	}

	public void execute() throws IOException
	{
		try
		{
			HttpClient http = AppState.http;
			http.reset();

			http.setParamNames( new String[] {"mobile", "password", "tid", "luids"} );
			String ids = "";
			int n = FolderList.deletedIds.size();
			for ( int i = 0; i < n; i++ )
			{
				String s = (String) FolderList.deletedIds.elementAt(i);
				// For example, " a", "" and "b" give "a,b".
				if ( s != null && s.trim().length() > 0 )
					ids += ( ids.length() > 0 ? "," : "" ) + s.trim();
			}

			http.setParams( new String[] {
				AppState.settings.get("NUMBER"),
				AppState.settings.get("PASSWORD"),
				token, ids});

			setIdle();

			http.doRequest( SiteConstants.siteDir + "/closeTrans" + SiteConstants.pageExt,
							   new ParseEndDownloadCmd(context), false, true );
		}
		catch (Exception e)
		{
			throw new IOException("endDownload.todo(): " + e);
		}
	}
}
