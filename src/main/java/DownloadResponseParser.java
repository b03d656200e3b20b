import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class DownloadResponseParser extends ActionForm
{
    /**
    *   The downloader whose events are handled by this instance
    */
    private final DownloadContext downloader;

    /**
    * Creates the parser for the given {@link DownloadContext}.
    *
    * @param   downloader the target {@link DownloadContext}
    */
    public DownloadResponseParser(DownloadContext downloader)
    {
        this.downloader = downloader;
    }

    public final void onFinish() {}

    public final void onStart()  {}

    public final void start(Object data)
    {
        try
        {
            HttpTransfer http = AppState.http;

            // Reset static values in any case
            FolderList.deletedIds.removeAllElements();

            String response = null;
            try
            {
                response = http.decodeBytes(http.responseBody);
            }
            catch(Exception e)
            {

                TextUtils.log("UTF-8 error: " + e);

                throw e;
            }

            if(response.indexOf("#WL_VALID_RESPONSE#") == -1) throw new Exception("Invalid response: " + response);

            http.reset();

            if (downloader.task != null)
            {
                downloader.task.finish();
            }
        }
        catch(Exception e)
        {
            TextUtils.log("parseEndDownload(): " + e);

            throw new RuntimeException("parseEndDownload(): " + e);
        }
    }

    public final boolean showMessage(String message) { return false; }

    /**
    * Callback event for the command handler.
    *
    * @param  command     the {@link Command} object
    * @param  displayable the active {@link Displayable} object
    */
    public final void onCommand(Command command, Displayable displayable) {}
    public final boolean isBusy() { return false; }
    public final void release() {}
    public final void show() {}
}
