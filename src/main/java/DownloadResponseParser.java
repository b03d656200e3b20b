import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class DownloadResponseParser extends DownloadListener
{
    /**
    *   The downloader whose events are handled by this instance
    */
    private final Downloader downloader;

    /**
    * Creates the parser for the given {@link Downloader}.
    *
    * @param   downloader the target {@link Downloader}
    */
    public DownloadResponseParser(Downloader downloader)
    {
        this.downloader = downloader;
    }

    public final void onFinish() {}

    public final void onStart()  {}

    public final void parseEndDownload2(Object data) throws IOException
    {
        try
        {
            HttpTransfer http = AppState.http;

            // Reset static values in any case
            DownloadState.queue.removeAllElements();

            String s_response = null;
            try
            {
                s_response = http.decodeUtf8(http.responseBody);
            }
            catch(Exception e)
            {

                TextUtils.log("UTF-8 error: " + e);

                throw e;
            }

            if(s_response.indexOf("#WL_VALID_RESPONSE#") == -1) throw new Exception("Invalid response: " + s_response);

            http.reset();

            if (downloader.listener != null)
            {
                downloader.listener.notifyDone();
            }
        }
        catch(Exception e)
        {
            TextUtils.log("parseEndDownload(): " + e);

            throw new IOException("parseEndDownload(): " + e);
        }

        return;
    }

    public final boolean canHandle(String id) { return false; }

    /**
    * Callback event for the command handler.
    *
    * @param  command     the {@link Command} object
    * @param  displayable the active {@link Displayable} object
    */
    public final void onCommand(Command command, Displayable displayable) {}
    public final boolean isCancelled() { return false; }
}
