/*
 * Handles the reply to one download part. It reads the first 50 bytes for markers, then reads the
 * "part/count" header line, decodes the rest as UTF-8, imports it into the folder list and reports
 * it to the context. It then queues the next SyncDataTask or, after the last part, commits the
 * pending statistics and queues EndDownloadCmd. SiteConstants.nextSyncPart is shared static state
 * that carries the part number between replies. Failures are logged and rethrown unchecked as
 * IOException.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ParseDownloadCmd extends ActionForm
{
	private SyncDataTask dataTask;
	private final DownloadContext context;

	public ParseDownloadCmd( DownloadContext context )
	{
	        super();
		this.context = context;
		// context.task must be a SyncDataTask, or the cast fails here.
		dataTask = (SyncDataTask)this.context.task;
	}


public boolean showMessage(String msg) {
	return false;
}
	
	public void release()
	{
		dataTask = null;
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
		
			String  head = "";
		
			try
			{
				HttpClient http = AppState.http;
				int len = (http.responseBody != null) ? http.responseBody.length : 0;

				// Only up to 50 bytes become text; a 30-byte body gives a 30-character head.
				head = new String( http.responseBody, 0, TextUtils.min(len, 50) );

				if( head.indexOf("#WL_RESTART#") != -1 )
				{
					// A restart ends the current task and, unless the context is finished, queues
					// a fresh DownloadTask.
					dataTask.finish();
					TextUtils.log("downloadCmd was aborted by server. startDownload queued");
					if( !DownloadContext.isFinished( context ) )
						context.queue.addElement( new DownloadTask( context ) );
					return;
				}

				// reset list of deleted ids
				FolderList.deletedIds.removeAllElements();

				int pos = head.indexOf("#WL_VALID_RESPONSE#");
				if( pos == -1 )
				{
					throw new Exception( "Invalid response: " + head.trim() );
				}

				http.reset();
				dataTask.finish();

				// extract part info from the header line
				int headerStart = pos + ( "#WL_VALID_RESPONSE#".length() + 2 );
				int headerEnd = head.indexOf( "\r\n", headerStart );
				String header = head.substring( headerStart, headerEnd );
				int part = TextUtils.parseIntSafe( TextUtils.getKeyPart(header) );
				int partCount = TextUtils.parseIntSafe( TextUtils.getValuePart(header) );
				TextUtils.log( "Received part " + part );

				// The body is everything after the header's CRLF. With len 100 and headerEnd 30,
				// it is 68 bytes copied from offset 32.
				byte[] body = new byte[len - headerEnd - 2];
				System.arraycopy( http.responseBody, headerEnd + 2,
									body, 0, body.length );
				// The raw body is dropped before decoding, so only body and the decoded string are
				// held.
				http.responseBody = null;

				String resp;
				try
				{
					resp = TextUtils.decodeUtf8(body);
				}
				catch (Exception e)
				{
					TextUtils.log( "UTF-8 error: " + e );
					throw e;
				}

				body = null; // free
				AppState.folderList.importData(resp);
				// The part is imported first, then reported, so the finished check below sees it.
				DownloadContext.partArrived(context, resp);
				TextUtils.log( "written OK" );
				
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
					SyncDataTask nextTask = new SyncDataTask( context, SiteConstants.nextSyncPart, dataTask.transactionId );
					// Queued tasks start from step 0.
					nextTask.step = 0;
					context.queue.addElement(nextTask); // [DownloadData] command
				}
				else
				{
					// last command queued
					SyncStats stats = AppState.report != null
													? AppState.report.stats : null;
					// The pending counters become the reported ones only here, after the last
					// part.
					if( stats != null )
					{
						// commit the pending statistics
						stats.added = stats.pendingAdded;
						stats.updated = stats.pendingUpdated;
						stats.deleted = stats.pendingDeleted;
						stats.errors = stats.pendingErrors;
						stats.skipped = stats.pendingSkipped;
					}

					TextUtils.log( "endDownloadCmd queued after last part of downloadData: "
										+ SiteConstants.nextSyncPart );
					SiteConstants.nextSyncPart = 1;
					context.queue.addElement( new EndDownloadCmd( context, dataTask.transactionId ) );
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
			throw sneakyThrow( t );
		}
	}

	// rethrows a checked exception from a method that does not declare it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

}
