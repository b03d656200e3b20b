/**
 * One change finder of a FolderList (contacts, events, to-dos or files) with its status
 * (0 idle).
 */
public class MonitorRunner {
    private final PimMonitor monitor;
    private int state;

    public MonitorRunner(FolderList owner, PimMonitor monitor) {
        this.monitor = monitor;
    }

    static PimMonitor getMonitor(MonitorRunner runner) {
        return runner.monitor;
    }

    static void setState(MonitorRunner runner, int state) {
        runner.state = state;
    }
}
