import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class DownloadResponseHandler extends DownloadListener
{
    // request parameters

    private DownloadCommand downloadRequest;

    private final Downloader downloader;

    /**
     * Declare no empty constructor
     */
    public DownloadResponseHandler(Downloader theDownloader)
    {
        downloader = theDownloader;
        // This cast assumes the downloader's current command is a DownloadCommand.
        downloadRequest = (DownloadCommand) downloader.currentCommand;
    }

    /**
     * @see DownloadListener#canContinue
     */
    public final boolean canContinue(String msg)
    {
        // Returning false means every handled error is passed on to the caller.
        return false;
    }

    /**
     * @see DownloadListener#handleDownloadResponse
     */
    public final void handleDownloadResponse(Object data)
    {
        TextUtils.log("parseDownload");
        try
        {
            int bodyLen;
            String buf, command;

            // ++ get local data
            HttpTransfer httpConn = AppState.httpTransfer;

            if (httpConn.responseBody != null)
                bodyLen = httpConn.responseBody.length;
            else
                bodyLen = 0;
            // The headers are looked for only in the first 70 bytes. A null body with length 0
            // throws here and is reported as an error.
            buf =
                    new String(httpConn.responseBody, 0, Util
                            .min(bodyLen, 70));
            // -- get local data

            if (buf.indexOf("#WL_RESTART#") != -1)
            {
                downloadRequest.clear();
                Util
                        .log("downloadCmd was aborted by server. startDownload queued");
                // there is no downloadCmd in queue
                if (!Downloader.hasDownloadQueued(downloader))
                    downloader.queue
                            .addElement(new DownloadTask(downloader));
                return;
            }
            // Clearing this list after the restart check keeps the earlier items when the server
            // asks for a restart.
            DownloadState.items
                    .removeAllElements(); // only after
                                            // WL_RESTART check

            int pos;
            String rspHeader =
                    "#WL_VALID_RESPONSE#";

            pos = buf.indexOf(rspHeader);
            if (pos == -1) throw new Exception("Invalid response: "
                    + buf.trim());

            httpConn.reset();
            downloadRequest.clear();

            // get control string, eg: 1/1 or 1/4 for parts
            pos += rspHeader.length() + 2;
            int end = buf.indexOf("\r\n", pos);
            String input = buf.substring(pos, end);
            int currentPart = TextUtils.parseIntSafe(TextUtils.getKeyPart(input));
            int parts = TextUtils.parseIntSafe(Util
                    .lastPart(input));

            TextUtils.log("Received part "
                    + currentPart);

            // The body begins after the "\r\n" that ends the control line. The end offset is
            // counted within the 70-byte prefix, which matches the full body.
            byte[] body = new byte[bodyLen - end - 2];
            System.arraycopy(httpConn.responseBody, end + 2, body, 0, body.length);

            httpConn.responseBody = null; // clear response data

            try
            {
                buf = httpConn.decodeBytes(body);
            }
            catch (Exception exception)
            {
                TextUtils.log("UTF-8 error: "
                        + exception);
                throw exception;
            }

            command = null;

            AppState.dataStore.store(buf);
            Downloader.writeData(downloader, buf);

            TextUtils.log("written OK");

            // a download command is already queued
            if (Downloader.hasDownloadQueued(downloader))
                return;
            // download the rest parts
            if (DownloadSession.currentPart < parts)
            {
                DownloadSession.currentPart++;
                TextUtils.log("downloadCmd queued, part "
                        + DownloadSession.currentPart + "...");
                DownloadCommand cmd =
                        new DownloadCommand(downloader, DownloadSession.currentPart,
                                downloadRequest.sessionId);
                cmd.retryCount = 0;
                downloader.queue.addElement(cmd);
            }
            else
            // all parts downloaded -> take over the stats and end the download
            {
                TransferStats ps =
                        (TransferManager.getActive() != null) ? TransferManager.getActive().stats : null;
                if (ps != null)
                {
                    ps.lastTotal = ps.total;
                    ps.lastAdded = ps.added;
                    ps.lastUpdated = ps.updated;
                    ps.lastDeleted = ps.deleted;
                    ps.lastSkipped = ps.skipped;
                }

                Util
                        .log("endDownloadCmd queued after last part of downloadData: "
                                + DownloadSession.currentPart);
                // add endSync
                DownloadSession.currentPart = 1;
                downloader.queue
                        .addElement(new EndDownloadCommand(downloader, downloadRequest.sessionId));
            }

        }
        catch (Exception exception)
        {
            TextUtils.log("parseDownload(): " + exception);
            // The checked IOException is thrown without being declared, because this method's
            // signature allows no checked exceptions.
            throw sneakyThrow(new IOException("parseDownload(): " + exception));
        }
    }

    /**
     * @see DownloadListener#onCommand
     */
    public final void onCommand(Command c,
            Displayable displayable)
    {

    }

    /**
     * @see DownloadListener#onCancel
     */
    public final void onCancel()
    {

    }

    /**
     * @see DownloadListener#isAborted
     */
    public final boolean isAborted()
    {
        return false;
    }

    public final void clearRequest()
    {
        // release the request
        downloadRequest = null;
    }

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
