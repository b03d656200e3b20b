/**
 * Progress counters of one transfer, shown by ProgressCanvas: items done and in total per kind,
 * and bytes of media.
 */
public class ProgressData {
    public int contactsDone, contactsTotal;
    public int eventsDone, eventsTotal;
    public int tasksDone, tasksTotal;
    public int mediaDone, mediaTotal;
    public int bytesDone, bytesTotal;

    public ProgressData(PopupDialog owner) {
    }
}
