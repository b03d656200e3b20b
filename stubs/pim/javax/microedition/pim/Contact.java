/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

/** A contact. */
public interface Contact extends PIMItem {
    int ADDR = 100;           // STRING_ARRAY of 7
    int BIRTHDAY = 101;       // DATE
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;           // STRING_ARRAY of 5: family, given, other, prefix, suffix
    int NICKNAME = 107;
    int NOTE = 108;
    int ORG = 109;
    int TEL = 115;
    int TITLE = 116;
    int UID = 117;
    int URL = 118;

    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_OTHER = 32;
    int ATTR_PREFERRED = 128;
    int ATTR_WORK = 512;

    /** Index of the value of the field that has ATTR_PREFERRED, or -1. */
    int getPreferredIndex(int field);
}
