/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

import java.util.Enumeration;

/** One list of the PIM database. */
public interface PIMList {
    void close() throws PIMException;
    Enumeration items() throws PIMException;
    boolean isSupportedField(int field);
    boolean isSupportedAttribute(int field, int attribute);
    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);
    int getFieldDataType(int field);
    int stringArraySize(int stringArrayField);
}
