/*
 * Finishes a download by checking that the server's final response contains the valid-response
 * marker, then resets the shared HTTP client and shows the screen recorded in the download state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class EndParser extends ActionForm {
	
	private final DownloadContext state;
	
	public EndParser(DownloadContext state) {		
		this.state = state;
	}
	
	public final void start(Object param) {
		try {
			HttpClient client = AppState.http;			
			
			// reset vector cache
			FolderList.deletedIds.removeAllElements();
			
			String str = null;
			
			try {
				str = client.decodeBytes(client.responseBody);
			} catch (Exception e) {
				TextUtils.log("UTF-8 error: " + e);
				throw e;
			}
			
			// A response without the marker, or one that fails to decode, becomes an IOException
			// that includes the error text.
			int index = str.indexOf("#WL_VALID_RESPONSE#");			
			
			if (index == -1) {
				// invalid response
				throw new Exception("Invalid response: " + str);					
			}
			
			// The client is reset only after validation succeeds; the item cache has already been
			// emptied either way.
			client.reset();
			
			if (this.state.screen != null) {
				// update screen
				this.state.screen.show();
			}
		}
		catch (Exception e) {
			TextUtils.log("parseEndDownload(): " + e);
			
			throw new RuntimeException("parseEndDownload(): " + e);
		}
	}
	
	
	public final void release() { }
	public final boolean showMessage(String key) { return false; }
	public final void onCommand(Command command, Displayable displayable) {
	}
	public final void show() { }
	public final boolean isBusy() {	return false; }
}
