/*
 * Streams the body of an HTTP download from the shared client into a local file, updating the
 * popup progress bar and the download statistics as it goes. start opens the target file, or a
 * temporary file if the target already exists. It copies either a known number of bytes in
 * buffered chunks or an unknown length byte by byte, and checks the start of the response for
 * server error markers. The abort flag in DownloadContext is checked before and after each read. On
 * any failure a file it created is deleted and the error is rethrown as IOException.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ContentWriter extends ActionForm {
	
	// current download object
	private final DownloadContext context;
	
	// number of bytes to check
	private int checkLength;
	
	// MIDlet http helper
	private HttpClient client;
	
	// download local file path
	private String filePath;
	
	public ContentWriter(DownloadContext context, String filePath) {	
		this.context = context;
		// Only the first 25 bytes of the response are scanned for error markers.
		this.checkLength = 25;		
		this.client = AppState.http;
		this.filePath = filePath;
		AppState.fileWriter = this;
	}
	
	/**
	 * Scans at most checkLength bytes of the response buffer and returns false if either marker
	 * is present; the not-logged-in marker also resets AppState.lastAccessTime to 0.
	 */
	private boolean isContentValid() {
        // check the start of the response for server error markers
		int responseLength = this.client.responseBody != null ? this.client.responseBody.length : 0;
		int checkSize = TextUtils.min(responseLength, this.checkLength);
		
        String head = new String(this.client.responseBody, 0, checkSize);
        
		boolean notLoggedIn = head.indexOf("#WL_NOT_LOGGEDIN#") != -1;
		
        if (notLoggedIn) {
        	// flag to init client again
        	AppState.lastAccessTime = 0;
        }
        
        return !notLoggedIn && (head.indexOf("#WL_INVALID_FILE#") == -1);
	}	
	
	public final void start(Object param) {
        try {
        	TextUtils.log("parseFileContent");
        	
			String tempFilePath = this.filePath;
			
			// set once the output file is created, cleared after the temp file is moved into place
			int fileCreated = 0;
			
			try {
				// param carries the expected length as text; zero or less selects the byte-by-byte
				// path.
				int fileLength = TextUtils.parseIntSafe((String)param);							
	        	
	        	int bytesChecked = 0;
	        	int bytesFlushed = 0;
	        	int bytesRead = 0;
	        	
	        	ProgressData progressBar = PopupDialog.getCanvas() != null ? PopupDialog.getCanvas().primaryData : null;
	        	
	        	if (progressBar != null) {
	        		progressBar.bytesTotal = fileLength;
	        	}
	        	
				if(DownloadContext.isFinished(this.context)) {
					throw new IOException("Download aborted by user");
				}			
				
				// boolean flag to use a temp file when the target already exists
				boolean useTempFile = FileFinder.exists(this.filePath);
				
				if(!useTempFile) {
					// remove the old file
					FileFinder.delete(this.filePath);
				}
				else {
					// update file path to point to the temp file
					tempFilePath = "file:///./temp.tmp";
				}
				
				FileConnection file = FileFinder.open(tempFilePath, Connector.READ_WRITE);    	
				try {        	
					if (file.exists()) {
						// remove the old file
						file.delete();    				
					}        	
					
					file.create();
					// From here on a failure deletes tempFilePath; the flag is cleared just before
					// replace, so a later failure leaves the file in place.
					fileCreated = 1;        	
		
					DataOutputStream out = file.openDataOutputStream();
					
					try {
						// copy response into the output stream
						if (fileLength > 0) {
							// allocate necessary amount of bytes in response buffer
							this.client.responseBody = new byte[HttpClient.maxBufferSize];
							
							while (bytesFlushed < fileLength) {
								if(DownloadContext.isFinished(this.context)) {
									throw new IOException("Download aborted by user");
								}
								
								// bytes left to flush to stream
								int partLength = (fileLength - bytesFlushed);
								
								if (this.client.responseBody == null) {
									throw new IOException("Server's response not retreived");
								}
								
								// Each read asks for the smaller of the bytes still due and the
								// buffer size. Example: with 10000 bytes expected and a 4096-byte
								// buffer, the requests are 4096, 4096 and 1808.
								bytesRead = this.client.inputStream.read(this.client.responseBody, 0, 
										partLength < HttpClient.maxBufferSize ? partLength : HttpClient.maxBufferSize);					
		
								// increment flushed bytes
								bytesFlushed += bytesRead;
								
								// check again, maybe the stream was closed inside receiving
								if(DownloadContext.isFinished(this.context)) {
									throw new IOException("Download aborted by user");
								}
								
								// flush it
								out.write(this.client.responseBody, 0, bytesRead);
								out.flush();
								
								if (progressBar != null) {
									progressBar.bytesDone = bytesFlushed;
								}
								
								// Validation runs only while the total so far fits in one buffer,
								// when the buffer still holds the start of the response.
								if (bytesFlushed <= HttpClient.maxBufferSize) {
									if(!this.isContentValid()) {
										throw new IOException("File content bad or missing");
									}
								}
								
								// Bytes are counted in the statistics unless server flag 8 is set.
								if (!TextUtils.hasFlag(AppState.serviceLevel, 8) && ReportForm.counts != null) {
									ReportForm.counts.mediaBytes += bytesRead;
								}
							}						
						}
						else {					
							// response size not known, read byte by byte
							this.client.responseBody = new byte[1];
							
							int value;
							while ((value = this.client.inputStream.read()) != -1) {
								this.client.responseBody[0] = (byte)value;
								
								if(DownloadContext.isFinished(this.context)) {
									throw new Exception("Download aborted by user");
								}
								
								out.write(this.client.responseBody[0]);
								
								// let's flush file as the length not set before
								out.flush();
		
								if (progressBar != null) {
									// Because the size is unknown, value and total both grow by
									// one for each byte.
									progressBar.bytesDone++;
									progressBar.bytesTotal++;
								}													
								
								// byte to check file content
								bytesChecked++;							
		
								// The marker check runs once, when exactly checkLength bytes
								// have been written.
								if (bytesChecked == this.checkLength) {
									if(!this.isContentValid()) {
										throw new IOException("File content bad or missing");
									}
								}
								
								if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
									ReportForm.counts.mediaBytes++;
								}
							}
						}
					}
					finally {
						TextUtils.closeQuietly(out);
					}				
				}
				finally {
					TextUtils.closeQuietly(file);
				}
				
				// Only after a complete copy does the temporary file replace the original, so a
				// failed download leaves the old file untouched.
				if (useTempFile) {
					fileCreated = 0;
					
					// move the temp file over the original file
					FileFinder.replace(FileFinder.resolve(tempFilePath), this.filePath);
				}
				
				TextUtils.log("File content retreived successfully");
				
			}
			catch (Exception e) {			
				TextUtils.log("parseFileContent(): " + e);
				
				if (fileCreated != 0) {
					// remove file
					FileFinder.delete(tempFilePath);
				}
				
				// Every failure, including a user abort, reaches the caller as an IOException
				// carrying the original exception's text.
				throw TextUtils.rethrow(new IOException("" + e));
			}
        }
        finally {
        }
	}
	
	/** Stops the running download: its reply stream is closed under the read. */
	public final void cancel() {
		TextUtils.closeQuietly(this.client.inputStream);
	}

	public final void release() {	}
	public final boolean showMessage(String key) { return false; }
	public final void show() { }
	public final boolean isBusy() { return true; }
	public final void onCommand(Command command, Displayable displayable) {	}
}
