/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

/** One item of a PIM list: per field a list of (attributes, value). */
public interface PIMItem {
    int ATTR_NONE = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;
    int EXTENDED_FIELD_MIN_VALUE = 16777216;

    PIMList getPIMList();
    void commit() throws PIMException;
    int countValues(int field);
    int getAttributes(int field, int index);
    void removeValue(int field, int index);
    boolean getBoolean(int field, int index);
    long getDate(int field, int index);
    int getInt(int field, int index);
    String getString(int field, int index);
    String[] getStringArray(int field, int index);
    void addBoolean(int field, int attributes, boolean value);
    void addDate(int field, int attributes, long value);
    void addInt(int field, int attributes, int value);
    void addString(int field, int attributes, String value);
    void addStringArray(int field, int attributes, String[] value);
    void setBoolean(int field, int index, int attributes, boolean value);
    void setDate(int field, int index, int attributes, long value);
    void setInt(int field, int index, int attributes, int value);
    void setString(int field, int index, int attributes, String value);
}
