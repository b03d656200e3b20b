/*
 * Handles the closeTrans reply. It clears the deleted-id list, decodes the whole body as UTF-8 and
 * requires the valid-response marker. It then resets the HTTP client and finishes the context's
 * task, if there is one. Any failure is logged and rethrown unchecked as an IOException.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ParseEndDownloadCmd extends ActionForm
{
	private final DownloadContext context;

	public ParseEndDownloadCmd( DownloadContext context )
	{
		this.context = context;
	}


	public void release() {}
	public void show() {}
public boolean showMessage(String msg) {
	return false;
}
	public boolean isBusy() {
		return false;
	}

	
	public void onCommand(Command c, Displayable d) {
	}

	public void start(Object arg) {
	  try {
        try {
	        HttpClient http = AppState.http;
	        String response;
	        // reset list of deleted ids
	        FolderList.deletedIds.removeAllElements();
	            try {
	              response = TextUtils.decodeUtf8(http.responseBody);
	                // The raw bytes are dropped once decoded.
	                http.responseBody = null;
	            }
	            catch( Exception e1 ) {
	                TextUtils.log( "UTF-8 error: " + e1 );
	                throw e1;
	            }
	            int pos = response.indexOf("#WL_VALID_RESPONSE#");
	            if (pos == -1) {
	                // The deleted ids were cleared already, so they stay cleared even when the
	                // reply is rejected.
	                throw new Exception("Invalid response: " + response);
	            }
	            http.reset();
                    // The context may hold no task; the finish call is then skipped.
                    if( context.task != null ) {
                        context.task.finish();
                    }
	    }
	    catch (Exception e) {
	        TextUtils.log("parseEndDownload(): " + e);
	        throw new IOException("parseEndDownload(): " + e);
	    }
	  }
	  catch (Throwable t) {
	    throw sneakyThrow( t );
	  }
	}

	// rethrows a checked exception from a method that does not declare it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

}
