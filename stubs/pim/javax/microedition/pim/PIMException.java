/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

/** A failure of the PIM database. */
public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
