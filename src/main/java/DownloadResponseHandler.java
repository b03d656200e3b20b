/*
 * Handles the server's reply to one download request, working from the response held in
 * AppState.http. A restart marker requeues a fresh DownloadTask. Otherwise the reply must carry
 * the "#WL_VALID_RESPONSE#" header and a control line such as 2/4. The bytes after that line are
 * decoded and imported into the folder list. The handler then queues either the next SyncDataTask
 * part or an EndDownloadCmd. It reads and changes the shared SiteConstants.nextSyncPart counter,
 * and any failure leaves start as an IOException.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class DownloadResponseHandler extends ActionForm
{
    // request parameters

    private SyncDataTask downloadRequest;

    private final DownloadContext downloader;

    /**
     * Declare no empty constructor
     */
    public DownloadResponseHandler(DownloadContext theDownloader)
    {
        downloader = theDownloader;
        // This cast assumes the downloader's current command is a SyncDataTask.
        downloadRequest = (SyncDataTask) downloader.task;
    }

    /**
     * @see ActionForm#showMessage
     */
    public final boolean showMessage(String msg)
    {
        // Returning false makes HttpTransfer.handleResponse rethrow a failed request as an
        // HttpException instead of setting aborted.
        return false;
    }

    /**
     * @see ActionForm#start
     */
    public final void start(Object data)
    {
        TextUtils.log("parseDownload");
        try
        {
            int bodyLen;
            String buf;

            // ++ get local data
            HttpTransfer httpConn = AppState.http;

            if (httpConn.responseBody != null)
                bodyLen = httpConn.responseBody.length;
            else
                bodyLen = 0;
            // Only the first 70 bytes at most become text, so both markers and the control line
            // must fall inside them.
            buf =
                    new String(httpConn.responseBody, 0, TextUtils
                            .min(bodyLen, 70));
            // -- get local data

            if (buf.indexOf("#WL_RESTART#") != -1)
            {
                // The restart path finishes the current request but queues a new DownloadTask only
                // while the download is not finished, so a finished download gets no extra task.
                downloadRequest.finish();
                TextUtils
                        .log("downloadCmd was aborted by server. startDownload queued");
                // there is no downloadCmd in queue
                if (!DownloadContext.isFinished(downloader))
                    downloader.queue
                            .addElement(new DownloadTask(downloader));
                return;
            }
            FolderList.deletedIds
                    .removeAllElements(); // only after
                                            // WL_RESTART check

            int pos;
            String rspHeader =
                    "#WL_VALID_RESPONSE#";

            pos = buf.indexOf(rspHeader);
            if (pos == -1) throw new Exception("Invalid response: "
                    + buf.trim());

            httpConn.reset();
            downloadRequest.finish();

            // get control string, eg: 1/1 or 1/4 for parts
            pos += rspHeader.length() + 2;
            // pos skips the header plus two characters, and end is the CRLF closing the control
            // line, so input holds only the control string.
            int end = buf.indexOf("\r\n", pos);
            String input = buf.substring(pos, end);
            int currentPart = TextUtils.parseIntSafe(TextUtils.getKeyPart(input));
            int parts = TextUtils.parseIntSafe(TextUtils
                    .getValuePart(input));

            TextUtils.log("Received part "
                    + currentPart);

            // end is an index into buf, which mirrors the first body bytes, so the payload starts
            // at end + 2. For example, bodyLen 100 and end 25 copy 73 bytes from offset 27.
            byte[] body = new byte[bodyLen - end - 2];
            System.arraycopy(httpConn.responseBody, end + 2, body, 0, body.length);

            // The raw response is dropped once copied; from here on only body and buf hold the
            // data.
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

            AppState.folderList.importData(buf);
            DownloadContext.partArrived(downloader, buf);

            TextUtils.log("written OK");

            // a download command is already queued
            if (DownloadContext.isFinished(downloader))
                return;
            // download the rest parts
            if (SiteConstants.nextSyncPart < parts)
            {
                // The test uses the shared counter, not currentPart. With nextSyncPart 2 and parts
                // 4, part 3 is requested under the same transaction id.
                SiteConstants.nextSyncPart++;
                TextUtils.log("downloadCmd queued, part "
                        + SiteConstants.nextSyncPart + "...");
                SyncDataTask cmd =
                        new SyncDataTask(downloader, SiteConstants.nextSyncPart,
                                downloadRequest.transactionId);
                cmd.step = 0;
                downloader.queue.addElement(cmd);
            }
            else
            // all parts downloaded -> take over the stats and end the download
            {
                // Only after the last part do the pending counts replace the reported stats, so
                // partial downloads never show as final figures.
                SyncStats stats =
                        (AppState.report != null) ? AppState.report.stats : null;
                if (stats != null)
                {
                    stats.errors = stats.pendingErrors;
                    stats.added = stats.pendingAdded;
                    stats.updated = stats.pendingUpdated;
                    stats.deleted = stats.pendingDeleted;
                    stats.skipped = stats.pendingSkipped;
                }

                TextUtils
                        .log("endDownloadCmd queued after last part of downloadData: "
                                + SiteConstants.nextSyncPart);
                // add endSync
                SiteConstants.nextSyncPart = 1;
                // The counter is set back to 1 before the end command is queued, so the next sync
                // starts again at part 1.
                downloader.queue
                        .addElement(new EndDownloadCmd(downloader, downloadRequest.transactionId));
            }

        }
        catch (Exception exception)
        {
            TextUtils.log("parseDownload(): " + exception);
            // sneakyThrow itself throws, so this throw statement is never reached and only ends
            // the method.
            throw sneakyThrow(new IOException("parseDownload(): " + exception));
        }
    }

    /**
     * @see ActionForm#onCommand
     */
    public final void onCommand(Command c,
            Displayable displayable)
    {

    }

    public final void onCancel()
    {

    }

    /**
     * @see ActionForm#isBusy
     */
    public final boolean isBusy()
    {
        // Returning false lets HttpTransfer.handleResponse call start as soon as the response is
        // read.
        return false;
    }

    public final void release()
    {
        // release the request
        downloadRequest = null;
    }

    public final void show()
    {
    }

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so the checked IOException passes
        // through start without a throws clause.
        throw (T) thrown;
    }
}
