import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Handles one downloadData reply. It stores the chunk, then queues the next part or an
 * EndDownloadCmd.
 */
public class ParseDownloadCmd extends ActionForm
{
	private SyncDataTask dlDataCmd;
	private final DownloadContext context;

	public ParseDownloadCmd( DownloadContext context )
	{
	        super();
		this.context = context;
		dlDataCmd = (SyncDataTask)this.context.task;
	}


public boolean showMessage(String msg) {
	return false;
}
	
	public void release()
	{
		dlDataCmd = null;
	}
	
	public void show()
	{
	}
	

	public boolean isBusy() {
		return false;
	}


	public void onCommand(Command c, Displayable d) {
	}


	public void start(Object arg)
	{
		try
		{
			TextUtils.log("parseDownload");
		
			String  tok = "";
		
			try
			{
				HttpClient http = (AppState.http);
				int len = (http.responseBody != null) ? http.responseBody.length : 0;

				// Only the first 50 bytes are inspected, so the marker and the header line must
				// fit in them.
				tok = new String( http.responseBody, 0, TextUtils.min(len, 50) );

				// The restart marker returns before the deleted-id list is cleared, so those ids
				// survive for the requeued DownloadTask.
				if( tok.indexOf("#WL_RESTART#") != -1 )
				{
					dlDataCmd.finish();
					TextUtils.log("downloadCmd was aborted by server. startDownload queued");
					if( !DownloadContext.isFinished( context ) )
						context.queue.addElement( new DownloadTask( context ) );
					return;
				}

				// reset list of deleted ids
				FolderList.deletedIds.removeAllElements();

				int pos = tok.indexOf("#WL_VALID_RESPONSE#");
				if( pos == -1 )
				{
					throw new Exception( "Invalid response: " + tok.trim() );
				}

				http.reset();
				dlDataCmd.finish();

				// extract part info from the header line
				int headerStart = pos + ( "#WL_VALID_RESPONSE#".length() + 2 );
				int posN = tok.indexOf( "\r\n", headerStart );
				String header = tok.substring( headerStart, posN );
				// The header's key part is the part number and its value part is the part count.
				int part = TextUtils.parseIntSafe( TextUtils.getKeyPart(header) );
				int partCount = TextUtils.parseIntSafe( TextUtils.getValuePart(header) );
				TextUtils.log( "Received part " + part );

				// The body is everything after the header's CRLF, up to len.
				byte[] ba1 = new byte[len - posN - 2];
				System.arraycopy( http.responseBody, posN + 2,
									ba1, 0, ba1.length );
				// The raw body is dropped before decoding, so only ba1 and the decoded string are
				// held.
				http.responseBody = null;

				String resp;
				try
				{
					resp = TextUtils.decodeUtf8(ba1);
				}
				catch (Exception e)
				{
					TextUtils.log( "UTF-8 error: " + e );
					throw e;
				}

				ba1 = null; // free
				AppState.folderList.importData(resp);
				DownloadContext.saveChunk(context, resp);
				TextUtils.log( "written OK" );
				
				// A finished context queues nothing further.
				if( DownloadContext.isFinished( context ) )
				{
					return;
				}

				// SiteConstants.nextSyncPart is the next part number. With partCount 3 it queues parts
				// 2 and 3, then resets to 1 and queues EndDownloadCmd.
				if( SiteConstants.nextSyncPart < partCount )
				{
					SiteConstants.nextSyncPart++;

					TextUtils.log( "downloadCmd queued, part " + SiteConstants.nextSyncPart + "..." );
					SyncDataTask s2 = new SyncDataTask( context, SiteConstants.nextSyncPart, dlDataCmd.extra );
					s2.step = 0;
					context.queue.addElement(s2); // [DownloadData] command
				}
				else
				{
					// last command queued
					SyncStats ss = AppState.report != null
													? AppState.report.stats : null;
					if( ss != null )
					{
						// commit the pending statistics
						ss.added = ss.pendingAdded;
						ss.updated = ss.pendingUpdated;
						ss.deleted = ss.pendingDeleted;
						ss.errors = ss.pendingErrors;
						ss.skipped = ss.pendingSkipped;
					}

					TextUtils.log( "endDownloadCmd queued after last part of downloadData: "
										+ SiteConstants.nextSyncPart );
					SiteConstants.nextSyncPart = 1;
					context.queue.addElement( new EndDownloadCmd( context, dlDataCmd.extra ) );
				}
			}
			catch (Exception e)
			{
				TextUtils.log("parseDownload(): " + e);
				throw new IOException("parseDownload(): " + e);
			}
		}
		catch (Throwable t)
		{
			// Rethrows the IOException from start(), which declares no checked exceptions.
			throw sneakyThrow( t );
		}
	}

	// rethrows a checked exception from a method that does not declare it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

}
