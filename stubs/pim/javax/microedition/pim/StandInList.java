/* Part of the stand-in for the phone's PIM database (JSR-75), not the real API. Items are kept
 * in contacts.txt, events.txt and todos.txt in the folder named by the system property "pim.dir"
 * (default "pim" in the working directory); text format: see StandInList.java. */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A PIM list kept in one text file: contacts.txt, events.txt or todos.txt in the folder
 * given by the system property "pim.dir" (default "pim"). The file is read when the list
 * is opened, and again by items() when another program changed it meanwhile (as the phone's
 * own address book would); it is rewritten on every commit() of an item and on every remove*().
 *
 * File format (UTF-8, one item per block):
 * <pre>
 * # lines starting with '#' and blank lines are ignored
 * BEGIN
 * UID:0=1
 * NAME:0=Doe;John;;;
 * TEL:24=+49 30 1234567
 * TEL:512=+49 30 7654321
 * EMAIL=john@example.com
 * NOTE:0=first line\nsecond line
 * END
 * </pre>
 * Each value line is "FIELD:ATTR=VALUE".
 * <ul>
 * <li>FIELD is the name of the field constant in Contact, Event or ToDo (e.g. TEL, NAME,
 *     START, DUE) or its JSR-75 number (e.g. 115 for Contact.TEL).</li>
 * <li>ATTR is the decimal sum of attributes (Contact: FAX 4, HOME 8, MOBILE 16, OTHER 32,
 *     PREFERRED 128, WORK 512; only TEL, EMAIL and ADDR keep attributes). ":ATTR" may be
 *     left out, meaning 0.</li>
 * <li>VALUE by field type: text with the escapes \\ (backslash), \; (semicolon), \n and \r
 *     (line breaks); string arrays (NAME: family;given;other;prefix;suffix, ADDR: 7 elements)
 *     as escaped elements joined by ';', an empty element meaning "not set", missing
 *     trailing elements allowed; dates as milliseconds since 1970-01-01 UTC; integers in
 *     decimal; booleans as 1 or 0. Text is taken as is after the first '='.</li>
 * <li>A field may occur several times (several values). "END" alone ends the block; the
 *     Event field END is written "END:0=...".</li>
 * </ul>
 * Items without a UID get one (the largest numeric UID in the list plus one).
 */
class StandInList implements PIMList {

    /** Field tables: {field, type, array size}, with names in the same order. */
    private static final int[][] CONTACT_FIELDS = {
        {100, PIMItem.STRING_ARRAY, 7}, {101, PIMItem.DATE, 0}, {103, PIMItem.STRING, 0},
        {105, PIMItem.STRING, 0}, {106, PIMItem.STRING_ARRAY, 5}, {107, PIMItem.STRING, 0},
        {108, PIMItem.STRING, 0}, {109, PIMItem.STRING, 0}, {115, PIMItem.STRING, 0},
        {116, PIMItem.STRING, 0}, {117, PIMItem.STRING, 0}, {118, PIMItem.STRING, 0}};
    private static final String[] CONTACT_NAMES = {
        "ADDR", "BIRTHDAY", "EMAIL", "FORMATTED_NAME", "NAME", "NICKNAME", "NOTE", "ORG",
        "TEL", "TITLE", "UID", "URL"};
    private static final int[][] EVENT_FIELDS = {
        {100, PIMItem.INT, 0}, {102, PIMItem.DATE, 0}, {103, PIMItem.STRING, 0},
        {104, PIMItem.STRING, 0}, {106, PIMItem.DATE, 0}, {107, PIMItem.STRING, 0},
        {108, PIMItem.STRING, 0}};
    private static final String[] EVENT_NAMES = {
        "ALARM", "END", "LOCATION", "NOTE", "START", "SUMMARY", "UID"};
    private static final int[][] TODO_FIELDS = {
        {101, PIMItem.BOOLEAN, 0}, {102, PIMItem.DATE, 0}, {103, PIMItem.DATE, 0},
        {104, PIMItem.STRING, 0}, {105, PIMItem.INT, 0}, {107, PIMItem.STRING, 0},
        {108, PIMItem.STRING, 0}};
    private static final String[] TODO_NAMES = {
        "COMPLETED", "COMPLETION_DATE", "DUE", "NOTE", "PRIORITY", "SUMMARY", "UID"};

    /** Attributes kept on contact TEL, EMAIL and ADDR: FAX|HOME|MOBILE|OTHER|PREFERRED|WORK. */
    private static final int CONTACT_ATTRS = 4 | 8 | 16 | 32 | 128 | 512;

    private static final String[] LIST_NAMES = {"Contacts", "Events", "ToDo"};
    private static final String[] FILE_NAMES = {"contacts.txt", "events.txt", "todos.txt"};

    final int type;
    private final int mode;
    private final int[][] fields;
    private final String[] names;
    private final int uidField;
    private final File file;
    /** The committed items (never handed out; items() gives copies linked to them). */
    private final Vector records = new Vector();
    private int nextUid = 1;
    private boolean open = true;
    /** Time of the file as last read or written: a change by another program is read again. */
    private long fileTime;

    StandInList(int type, int mode) {
        this.type = type;
        this.mode = mode;
        fields = type == PIM.CONTACT_LIST ? CONTACT_FIELDS
                : type == PIM.EVENT_LIST ? EVENT_FIELDS : TODO_FIELDS;
        names = type == PIM.CONTACT_LIST ? CONTACT_NAMES
                : type == PIM.EVENT_LIST ? EVENT_NAMES : TODO_NAMES;
        uidField = type == PIM.CONTACT_LIST ? Contact.UID : Event.UID;
        String dir = System.getProperty("pim.dir");
        file = new File(dir == null || dir.length() == 0 ? "pim" : dir, FILE_NAMES[type - 1]);
    }

    static String listName(int type) {
        if (type < PIM.CONTACT_LIST || type > PIM.TODO_LIST) {
            throw new IllegalArgumentException("bad list type " + type);
        }
        return LIST_NAMES[type - 1];
    }

    static StandInList open(int type, int mode) throws PIMException {
        listName(type);
        if (mode < PIM.READ_ONLY || mode > PIM.READ_WRITE) {
            throw new IllegalArgumentException("bad mode " + mode);
        }
        StandInList list = type == PIM.CONTACT_LIST ? (StandInList) new Contacts(mode)
                : type == PIM.EVENT_LIST ? (StandInList) new Events(mode) : new ToDos(mode);
        list.load();
        return list;
    }

    // ---- PIMList ----

    public void close() throws PIMException {
        checkOpen();
        open = false;
    }

    public Enumeration items() throws PIMException {
        checkOpen();
        if (mode == PIM.WRITE_ONLY) {
            throw new SecurityException("list opened WRITE_ONLY");
        }
        if (file.lastModified() != fileTime) {
            records.removeAllElements();
            load();
        }
        Vector copies = new Vector();
        for (int i = 0; i < records.size(); i++) {
            StandInItem record = (StandInItem) records.elementAt(i);
            StandInItem copy = newItem();
            copy.copyFrom(record);
            copy.record = record;
            copies.addElement(copy);
        }
        return copies.elements();
    }

    public boolean isSupportedField(int field) {
        return row(field) >= 0;
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        return isSupportedField(field) && (attribute & ~supportedAttributes(field)) == 0;
    }

    public boolean isSupportedArrayElement(int field, int element) {
        int r = row(field);
        return r >= 0 && fields[r][1] == PIMItem.STRING_ARRAY && element >= 0 && element < fields[r][2];
    }

    public int getFieldDataType(int field) {
        int r = row(field);
        if (r < 0) {
            throw new IllegalArgumentException("field " + field + " not supported");
        }
        return fields[r][1];
    }

    public int stringArraySize(int field) {
        if (getFieldDataType(field) != PIMItem.STRING_ARRAY) {
            throw new IllegalArgumentException("field " + field + " is not a string array");
        }
        return fields[row(field)][2];
    }

    // ---- used by the items ----

    int supportedAttributes(int field) {
        return type == PIM.CONTACT_LIST
                && (field == Contact.TEL || field == Contact.EMAIL || field == Contact.ADDR)
                ? CONTACT_ATTRS : 0;
    }

    StandInItem newItem() {
        return type == PIM.CONTACT_LIST ? (StandInItem) new StandInItem.ContactItem(this)
                : type == PIM.EVENT_LIST ? (StandInItem) new StandInItem.EventItem(this)
                : new StandInItem.ToDoItem(this);
    }

    synchronized void commit(StandInItem item) throws PIMException {
        checkWritable();
        giveUid(item);
        StandInItem record = item.record;
        if (record == null || !records.contains(record)) {
            record = newItem();
            records.addElement(record);
            item.record = record;
        }
        record.copyFrom(item);
        save();
    }

    synchronized void remove(PIMItem item) throws PIMException {
        if (item == null) {
            throw new NullPointerException("item");
        }
        checkWritable();
        StandInItem record = item instanceof StandInItem ? ((StandInItem) item).record : null;
        if (record == null || !records.removeElement(record)) {
            throw new PIMException("item not in the list");
        }
        ((StandInItem) item).record = null;
        save();
    }

    // ---- internals ----

    private int row(int field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i][0] == field) {
                return i;
            }
        }
        return -1;
    }

    private void checkOpen() throws PIMException {
        if (!open) {
            throw new PIMException("list is closed");
        }
    }

    private void checkWritable() throws PIMException {
        checkOpen();
        if (mode == PIM.READ_ONLY) {
            throw new SecurityException("list opened READ_ONLY");
        }
    }

    /** Gives the item a UID if it has none or an empty one; true when it did. */
    private boolean giveUid(StandInItem item) {
        String uid = item.countValues(uidField) > 0 ? item.getString(uidField, 0) : "";
        if (uid.length() == 0) {
            uid = String.valueOf(nextUid);
            if (item.countValues(uidField) > 0) {
                item.setString(uidField, 0, PIMItem.ATTR_NONE, uid);
            } else {
                item.addString(uidField, PIMItem.ATTR_NONE, uid);
            }
            noteUid(uid);
            return true;
        }
        noteUid(uid);
        return false;
    }

    /** Keeps nextUid above every numeric UID in the list. */
    private void noteUid(String uid) {
        try {
            nextUid = Math.max(nextUid, Integer.parseInt(uid.trim()) + 1);
        } catch (NumberFormatException e) {
            // non-numeric UIDs do not affect the counter
        }
    }

    private void load() throws PIMException {
        fileTime = file.lastModified();
        if (!file.exists()) {
            return;
        }
        StandInItem item = null;
        int lineNo = 0;
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    lineNo++;
                    String t = line.trim();
                    if (t.length() == 0 || t.charAt(0) == '#') {
                        continue;
                    } else if (t.equals("BEGIN") && item == null) {
                        item = newItem();
                    } else if (t.equals("END") && item != null) {
                        records.addElement(item);
                        item = null;
                    } else if (item == null) {
                        throw new IllegalArgumentException("value outside BEGIN/END");
                    } else {
                        parseValue(item, line);
                    }
                }
            } finally {
                in.close();
            }
            if (item != null) {
                throw new IllegalArgumentException("missing END");
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + file + ": " + e);
        } catch (RuntimeException e) {
            throw new PIMException(file + " line " + lineNo + ": " + e.getMessage());
        }
        for (int i = 0; i < records.size(); i++) { // the UIDs in the file set the counter
            StandInItem record = (StandInItem) records.elementAt(i);
            if (record.countValues(uidField) > 0) {
                noteUid(record.getString(uidField, 0));
            }
        }
        boolean given = false;
        for (int i = 0; i < records.size(); i++) {
            given |= giveUid((StandInItem) records.elementAt(i));
        }
        if (given) { // the database keeps the UIDs it gave, so an item keeps its UID when edited
            save();
        }
    }

    private void parseValue(StandInItem item, String line) {
        int eq = line.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("no '=' in \"" + line + "\"");
        }
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1);
        int colon = key.indexOf(':');
        String name = colon < 0 ? key : key.substring(0, colon).trim();
        int attr = colon < 0 ? 0 : Integer.parseInt(key.substring(colon + 1).trim());
        int r = -1;
        for (int i = 0; i < names.length && r < 0; i++) {
            if (names[i].equals(name) || String.valueOf(fields[i][0]).equals(name)) {
                r = i;
            }
        }
        if (r < 0) {
            throw new IllegalArgumentException("unknown field " + name);
        }
        String t = value.trim();
        Object v;
        switch (fields[r][1]) {
        case PIMItem.BOOLEAN:
            if (!t.equals("1") && !t.equals("0")) {
                throw new IllegalArgumentException("boolean must be 1 or 0: " + value);
            }
            v = t.equals("1") ? Boolean.TRUE : Boolean.FALSE;
            break;
        case PIMItem.DATE:
            v = new Long(Long.parseLong(t));
            break;
        case PIMItem.INT:
            v = new Integer(Integer.parseInt(t));
            break;
        case PIMItem.STRING:
            v = unescape(value, 0, value.length());
            break;
        default:
            String[] array = new String[fields[r][2]];
            int n = 0;
            int start = 0;
            for (int i = 0; i <= value.length(); i++) {
                if (i == value.length() || value.charAt(i) == ';') {
                    if (n == array.length) {
                        throw new IllegalArgumentException(name + " has more than "
                                + array.length + " elements");
                    }
                    String element = unescape(value, start, i);
                    array[n++] = element.length() == 0 ? null : element;
                    start = i + 1;
                } else if (value.charAt(i) == '\\' && i + 1 < value.length()) {
                    i++; // the escaped character never splits
                }
            }
            v = array;
        }
        item.add(fields[r][0], attr, v);
    }

    private void save() throws PIMException {
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create folder " + dir);
            }
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                out.write("# " + LIST_NAMES[type - 1] + " of the PIM stand-in (JSR-75);"
                        + " format: see javax.microedition.pim.StandInList\n");
                for (int i = 0; i < records.size(); i++) {
                    out.write(format((StandInItem) records.elementAt(i)));
                }
            } finally {
                out.close();
            }
            fileTime = file.lastModified();
        } catch (IOException e) {
            throw new PIMException("cannot write " + file + ": " + e);
        }
    }

    private String format(StandInItem item) {
        StringBuffer sb = new StringBuffer("BEGIN\n");
        for (int r = 0; r < fields.length; r++) {
            int field = fields[r][0];
            for (int i = 0; i < item.countValues(field); i++) {
                sb.append(names[r]).append(':').append(item.getAttributes(field, i)).append('=');
                Object v = item.value(field, i);
                if (v instanceof String[]) {
                    String[] array = (String[]) v;
                    for (int k = 0; k < array.length; k++) {
                        escape(sb.append(k > 0 ? ";" : ""), array[k]);
                    }
                } else if (v instanceof String) {
                    escape(sb, (String) v);
                } else if (v instanceof Boolean) {
                    sb.append(((Boolean) v).booleanValue() ? '1' : '0');
                } else {
                    sb.append(v); // Long (date) or Integer
                }
                sb.append('\n');
            }
        }
        return sb.append("END\n").toString();
    }

    private static void escape(StringBuffer sb, String s) {
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == ';') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(c);
            }
        }
    }

    private static String unescape(String s, int from, int to) {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < to) {
                c = s.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // ---- the three list types ----

    static final class Contacts extends StandInList implements ContactList {
        Contacts(int mode) {
            super(PIM.CONTACT_LIST, mode);
        }

        public Contact createContact() {
            return (Contact) newItem();
        }

        /** A new, uncommitted contact of this list with the values (but not the UID) of the given one. */
        public Contact importContact(Contact contact) {
            StandInItem copy = newItem();
            copy.copyFrom((StandInItem) contact);
            while (copy.countValues(Contact.UID) > 0) {
                copy.removeValue(Contact.UID, 0);
            }
            return (Contact) copy;
        }

        public void removeContact(Contact contact) throws PIMException {
            remove(contact);
        }
    }

    static final class Events extends StandInList implements EventList {
        Events(int mode) {
            super(PIM.EVENT_LIST, mode);
        }

        public Event createEvent() {
            return (Event) newItem();
        }

        public void removeEvent(Event event) throws PIMException {
            remove(event);
        }
    }

    static final class ToDos extends StandInList implements ToDoList {
        ToDos(int mode) {
            super(PIM.TODO_LIST, mode);
        }

        public ToDo createToDo() {
            return (ToDo) newItem();
        }

        public void removeToDo(ToDo item) throws PIMException {
            remove(item);
        }
    }
}
