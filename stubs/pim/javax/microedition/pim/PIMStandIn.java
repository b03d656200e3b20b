/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

import java.util.Map;

import org.microemu.microedition.ImplementationInitialization;

/**
 * Hooks the stand-in into MicroEmulator ("--impl javax.microedition.pim.PIMStandIn"):
 * announces a PIM API to the MIDlet and takes the data folder from the "pimDir" parameter.
 */
public class PIMStandIn implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        System.setProperty("microedition.pim.version", "1.0");
        Object dir = parameters == null ? null : parameters.get("pimDir");
        if (dir != null) {
            System.setProperty("pim.dir", dir.toString());
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
