/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

/** The contact list. */
public interface ContactList extends PIMList {
    Contact createContact();
    Contact importContact(Contact contact);
    void removeContact(Contact contact) throws PIMException;
}
