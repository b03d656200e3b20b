/**
 * The numbers a ReportForm shows: contacts, calendar items, media files and media bytes.
 */
public class Counters {
    public int countA, countB, countC, countD;

    public Counters(ReportForm report) {
    }
}
