/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/** The one PIM implementation: one list per type, no serial formats. */
final class StandInPIM extends PIM {

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return StandInList.open(pimListType, mode);
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        String listName = StandInList.listName(pimListType);
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (!name.equals(listName)) {
            throw new PIMException("no PIM list named " + name);
        }
        return StandInList.open(pimListType, mode);
    }

    public String[] listPIMLists(int pimListType) {
        return new String[] { StandInList.listName(pimListType) };
    }

    public String[] supportedSerialFormats(int pimListType) {
        StandInList.listName(pimListType); // checks the type
        return new String[0];
    }

    public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
            throws PIMException, UnsupportedEncodingException {
        throw new PIMException("unsupported format");
    }

    public PIMItem[] fromSerialFormat(InputStream is, String enc)
            throws PIMException, UnsupportedEncodingException {
        throw new PIMException("unsupported format");
    }
}
