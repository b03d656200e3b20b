public class RemoteThread extends Thread {

    private final HttpSender sender;
    private boolean requestFlag;

    public RemoteThread(HttpSender sender, boolean requestFlag) {
        this.sender = sender;
        this.requestFlag = requestFlag;
    }

    public final void run() {
        try {
            HttpSender.performRequestOn(sender, requestFlag);
        } catch (Exception e) {
            TextUtils.log("Unexpected exception in RemoteHandler: " + e);
        }
    }
}
