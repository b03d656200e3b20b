/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

/** A to-do. */
public interface ToDo extends PIMItem {
    int COMPLETED = 101;        // BOOLEAN
    int COMPLETION_DATE = 102;  // DATE
    int DUE = 103;              // DATE
    int NOTE = 104;
    int PRIORITY = 105;         // INT
    int SUMMARY = 107;
    int UID = 108;
}
