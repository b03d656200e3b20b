/**
 * One change finder of a FolderList (contacts, events, to-dos or files) with its status
 * (0 idle).
 */
public class MonitorRunner {
    private final PimMonitor listener;
    private int state;

    public MonitorRunner(FolderList owner, PimMonitor listener) {
        this.listener = listener;
    }

    static PimMonitor getListener(MonitorRunner runner) {
        return runner.listener;
    }

    static void setState(MonitorRunner runner, int state) {
        runner.state = state;
    }
}
