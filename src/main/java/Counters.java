/**
 * The numbers a ReportForm shows: contacts, calendar items, media files and media bytes.
 */
public class Counters {
    public int contacts, calendarItems, mediaFiles, mediaBytes;

    public Counters(ReportForm report) {
    }
}
