/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An item of a stand-in list: per field a Vector of values, each an Object[] {Integer
 * attributes, value}, the value being a Boolean, Long (date), Integer, String or String[].
 */
class StandInItem implements PIMItem {

    final StandInList list;
    /** The committed copy inside the list, or null while not committed (or removed). */
    StandInItem record;
    private final Hashtable values = new Hashtable();

    StandInItem(StandInList list) {
        this.list = list;
    }

    /** Replaces all values by those of the other item. */
    void copyFrom(StandInItem other) {
        values.clear();
        for (Enumeration e = other.values.keys(); e.hasMoreElements();) {
            Object field = e.nextElement();
            Vector from = (Vector) other.values.get(field);
            Vector to = new Vector();
            for (int i = 0; i < from.size(); i++) {
                Object[] v = (Object[]) from.elementAt(i);
                to.addElement(new Object[] {v[0], v[1]}); // values are never changed in place
            }
            values.put(field, to);
        }
    }

    /** The values of a field, checking that the list supports it with the given type (0: any). */
    private Vector valuesOf(int field, int type) {
        int fieldType = list.getFieldDataType(field); // IllegalArgumentException if unsupported
        if (type != 0 && type != fieldType) {
            throw new IllegalArgumentException("field " + field + " is not of type " + type);
        }
        Vector v = (Vector) values.get(new Integer(field));
        return v == null ? new Vector() : v;
    }

    private Object[] valueAt(int field, int type, int index) {
        Vector v = valuesOf(field, type);
        if (index < 0 || index >= v.size()) {
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }
        return (Object[]) v.elementAt(index);
    }

    /** The stored value (not a copy), for writing the file. */
    Object value(int field, int index) {
        return valueAt(field, 0, index)[1];
    }

    /** Adds a value read from the file (type checked by the list). */
    void add(int field, int attributes, Object value) {
        add(field, 0, attributes, value);
    }

    private void add(int field, int type, int attributes, Object value) {
        Vector v = valuesOf(field, type);
        if (value == null) {
            throw new NullPointerException("value");
        }
        v.addElement(new Object[] {new Integer(attributes & list.supportedAttributes(field)), value});
        values.put(new Integer(field), v);
    }

    private void set(int field, int index, int type, int attributes, Object value) {
        Object[] v = valueAt(field, type, index);
        if (value == null) {
            throw new NullPointerException("value");
        }
        v[0] = new Integer(attributes & list.supportedAttributes(field));
        v[1] = value;
    }

    public PIMList getPIMList() {
        return list;
    }

    public void commit() throws PIMException {
        list.commit(this);
    }

    public int countValues(int field) {
        return valuesOf(field, 0).size();
    }

    public int getAttributes(int field, int index) {
        return ((Integer) valueAt(field, 0, index)[0]).intValue();
    }

    public void removeValue(int field, int index) {
        Vector v = valuesOf(field, 0);
        valueAt(field, 0, index);
        v.removeElementAt(index);
        if (v.isEmpty()) {
            values.remove(new Integer(field));
        }
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) valueAt(field, BOOLEAN, index)[1]).booleanValue();
    }

    public long getDate(int field, int index) {
        return ((Long) valueAt(field, DATE, index)[1]).longValue();
    }

    public int getInt(int field, int index) {
        return ((Integer) valueAt(field, INT, index)[1]).intValue();
    }

    public String getString(int field, int index) {
        return (String) valueAt(field, STRING, index)[1];
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) ((Object[]) valueAt(field, STRING_ARRAY, index)[1]).clone();
    }

    public void addBoolean(int field, int attributes, boolean value) {
        add(field, BOOLEAN, attributes, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void addDate(int field, int attributes, long value) {
        add(field, DATE, attributes, new Long(value));
    }

    public void addInt(int field, int attributes, int value) {
        add(field, INT, attributes, new Integer(value));
    }

    public void addString(int field, int attributes, String value) {
        add(field, STRING, attributes, value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        if (value != null && value.length != list.stringArraySize(field)) {
            throw new IllegalArgumentException("field " + field + " needs "
                    + list.stringArraySize(field) + " elements, not " + value.length);
        }
        add(field, STRING_ARRAY, attributes, value == null ? null : value.clone());
    }

    public void setBoolean(int field, int index, int attributes, boolean value) {
        set(field, index, BOOLEAN, attributes, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setDate(int field, int index, int attributes, long value) {
        set(field, index, DATE, attributes, new Long(value));
    }

    public void setInt(int field, int index, int attributes, int value) {
        set(field, index, INT, attributes, new Integer(value));
    }

    public void setString(int field, int index, int attributes, String value) {
        set(field, index, STRING, attributes, value);
    }

    static final class ContactItem extends StandInItem implements Contact {
        ContactItem(StandInList list) {
            super(list);
        }

        public int getPreferredIndex(int field) {
            for (int i = 0; i < countValues(field); i++) {
                if ((getAttributes(field, i) & ATTR_PREFERRED) != 0) {
                    return i;
                }
            }
            return -1;
        }
    }

    static final class EventItem extends StandInItem implements Event {
        EventItem(StandInList list) {
            super(list);
        }
    }

    static final class ToDoItem extends StandInItem implements ToDo {
        ToDoItem(StandInList list) {
            super(list);
        }
    }
}
