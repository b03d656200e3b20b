/*
 * Asks the server for one part of a sync download. The shared HTTP client's parameter lists are
 * filled with credentials, memory limits, the part number, the transaction id, the type mask, a
 * handset id and the refused ids. The request is then sent with a ParseDownloadCmd to handle the
 * reply. The context supplies the type mask and refused ids and is also handed to the parser. Any
 * failure is rethrown as an IOException.
 */
import java.io.IOException;

public class SyncDataTask extends BaseTask {
    int part = -1;
    String transactionId = "";
    private final DownloadContext context;

    public SyncDataTask(DownloadContext aContext, int aPart, String aTransactionId) {
        super(aContext);
        context = aContext;
        part = aPart;
        transactionId = aTransactionId;
    }

    /**
     * Names and values are added in matching order, and HttpClient pairs them by index, so both
     * lists must stay aligned.
     */
    public final void execute() throws IOException {
        try {
            if (AppState.popup != null)
                AppState.popup.updateMessage(AppState.strings.lookup("77"));
            HttpClient client = AppState.http;
            client.reset();
            // In a multipart request HttpClient2 leaves out the mobile and password values unless
            // allowSensitiveParams() is true.
            client.paramNames.addElement("mobile");
            client.paramNames.addElement("password");
            client.paramNames.addElement("heap");
            client.paramNames.addElement("efs");
            client.paramNames.addElement("part");
            client.paramNames.addElement("tid");
            client.paramNames.addElement("structtype");
            client.paramNames.addElement("tz");
            client.paramNames.addElement("luids");
            long total = Runtime.getRuntime().totalMemory()/1024;
            long defaultHeap = 20000;
            // The heap default comes from total memory in KB: up to 1024 gives 20000, 1025 to 2047
            // gives 35000, and 2048 or more gives 45000. For example, 1536 KB gives 35000. The
            // HEAP property overrides the default.
            if ((total > 1024) && (total < 2048))
                defaultHeap = 35000;
            else if (total >= 2048)
                defaultHeap = 45000;
            String heap = TextUtils.getAppPropertyOr("HEAP", "" + defaultHeap);
            client.paramValues.addElement(AppState.settings.get("NUMBER"));
            client.paramValues.addElement(AppState.settings.get("PASSWORD"));
            client.paramValues.addElement(heap);
            client.paramValues.addElement(TextUtils.getAppPropertyOr("EFS", "500000"));
            client.paramValues.addElement("" + part);
            client.paramValues.addElement(transactionId);
            client.paramValues.addElement("" + DownloadContext.getTypeMask(context));
            client.paramValues.addElement(HandsetCanvas.getImei());
            client.paramValues.addElement(DownloadContext.getRefusedIds(context));
            // setActive() is called before doRequest, which gets the sync page path and a parser
            // bound to the same context.
            setActive();
            client.doRequest(SiteConstants.siteDir + "/sync" + SiteConstants.pageExt, new ParseDownloadCmd(context), false, false);
        } catch (Exception e) {
            throw new IOException("downloadData.todo(): " + e);
        }
    }
}
