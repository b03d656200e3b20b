/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

/** A calendar event. */
public interface Event extends PIMItem {
    int ALARM = 100;    // INT, seconds before START
    int END = 102;      // DATE
    int LOCATION = 103;
    int NOTE = 104;
    int START = 106;    // DATE
    int SUMMARY = 107;
    int UID = 108;
}
