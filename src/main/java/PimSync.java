import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

/*
 * Synchronization functions for PIM lists
 */

public class PimSync {

    // true: PIM lists are opened and closed around each use; false: lists stay open
    public static boolean reopenPimLists;
    private static final int itemDelay = TextUtils.getAppPropertyIntOr("ITEM_DELAY", 0);

    /**
     * Constructor for PimSync
     */
    public PimSync() {
        // The open/close mode can be forced by the REOPEN_PIMLISTS setting; otherwise it is
        // switched on for strict-PIM, fixed-attribute and iden devices.
        PimSync.reopenPimLists = TextUtils.getAppPropertyBoolOr("REOPEN_PIMLISTS",
                HandsetCanvas.strictPim || HandsetCanvas.fixedTelAttributes || HandsetCanvas.isIden);
        TextUtils.log("openPIMList() mode: " + (reopenPimLists ? "open/close" : "static"));
        if (itemDelay > 0) {
            TextUtils.log("ITEM_DELAY: " + itemDelay);
        }
    }

    /**
     * Check whether list is available
     * @param  iListType type of list to be checked
     * @param  iMode mode to open the list with
     * @return true, if list was open; otherwise false
     */
    public static final boolean checkAvailability(final int iListType, final int iMode) {
        boolean ready = false;
        try {
            PIMList pimList = PIM.getInstance().openPIMList(iListType, iMode);
            pimList.close();
            ready = true;
        } catch (SecurityException e) {
            // A SecurityException is passed on so the caller can tell a denied permission apart
            // from a list that merely failed to open.
            throw e;
        } catch (Exception e) {
            TextUtils.log("checkAvailability(): " + e);
        }
        return ready;
    }

    /**
     * Check whether a field is supported by the opened list
     * @param  iList the list to check
     * @param  iField field number
     * @return true, if field is supported; otherwise false
     */
    private static boolean supportsField(final ListInfo iList, final int iField) {
        return iList.pimList.isSupportedField(iField);
    }

    /**
     * Device specific defaults for the supported attributes of a field
     * @param  listType list type
     * @param  field field number
     * @param  tag default attribute list
     * @return attribute list
     */
    private static String fieldOverride(final int listType, final int field, String tag) {
        // Only devices flagged with fixed telephone attributes get a built-in TEL attribute list;
        // the list is comma-delimited on both ends so isSupported can match ",atr," without false
        // hits on partial numbers.
        if (HandsetCanvas.fixedTelAttributes && listType == PIM.CONTACT_LIST && field == Contact.TEL) {
            if (HandsetCanvas.platform.startsWith("JP-8")) {
                tag = ",528,24,";
            } else if (HandsetCanvas.platform.startsWith("SJP")) {
                tag = ",576,528,72,24,";
            }
        }
        return tag;
    }

    /**
     * Check whether a field / attribute pair is supported by the list
     * @param  iList
     * @param  iField field number
     * @param  iAtr attribute
     * @return true, if attribute is supported; otherwise false
     */
    private static boolean isSupported(final ListInfo iList, final int iField, final int iAtr) {
        // A pair counts as supported when the configured attribute list for "type-field" (or the
        // device override) contains ",atr,", when the field is an extended field, when the
        // attribute is above 1024, or when the PIM list reports it; attribute 0 is checked as a
        // plain field.
        return ((TextUtils.getAppPropertyOr(iList.type + "-" + iField,
                fieldOverride(iList.type, iField, "")).indexOf("," + iAtr + ",") > -1) ||
                (iField >= PIMItem.EXTENDED_FIELD_MIN_VALUE) || (iAtr > 1024) ||
                (iAtr == 0 ? iList.pimList.isSupportedField(iField) : iList.pimList.isSupportedAttribute(iField, iAtr)));
    }

    /**
     * Open list, if necessary
     * @param iList
     * @return the opened list
     */
    public final PIMList openList(ListInfo iList) throws PIMException {
        // In static mode lists are always opened READ_WRITE, because a list kept open is reused
        // for both reading and writing.
        iList.mode = PimSync.reopenPimLists ? iList.mode : PIM.READ_WRITE;
        PIM pim = PIM.getInstance();
        // A new list is opened when none is held, when it was marked closed, or in open/close mode
        // on every call.
        if (iList.pimList == null || iList.opened == false || PimSync.reopenPimLists) {
            iList.pimList = iList.index <= 0 ? pim.openPIMList(iList.type, iList.mode) :
                    pim.openPIMList(iList.type, iList.mode, PIM.getInstance().listPIMLists(iList.type)[1]);
            if (iList.pimList != null) {
                iList.opened = true;
            }
        }
        if (iList.pimList == null) {
            throw new PIMException(iList.title + " not opened");
        }
        return iList.pimList;
    }

    /**
     * Close list
     * @param iList
     */
    public final void closeList(ListInfo iList) {
        // Close failures are ignored so the state below is always reset, letting the next openList
        // reopen the list.
        try {
            iList.pimList.close();
        } catch (Exception e) { /**/ }
        iList.opened = false;
        iList.pimList = null;
    }

    /**
     * Close list, if requested
     * @param iList
     * @param close
     */
    public final void closeListIf(ListInfo iList, boolean close) {
        if (close) closeList(iList);
    }

    /**
     * Writes one value of a PIM-item field as text
     * @param  iItem
     * @param  iField
     * @param  iAtr
     * @param  iIdx
     * @param  dateFormat date format
     * @return what was added
     */
    private String valueText(final PIMItem iItem, final int iField,
            final int iAtr, final int iIdx, final int dateFormat) {
        String all = "";
        try {
            PIMList pimList = iItem.getPIMList();
            int fieldType = pimList.getFieldDataType(iField);
            switch (fieldType) {
            case PIMItem.BOOLEAN: // 1
                // Every line has the form "field:attribute=value" ending in CRLF; booleans are
                // written as 1 or 0.
                all += iField + ":" + iAtr + "=" + (iItem.getBoolean(iField, iIdx) ? "1" : "0") + "\r\n";
                break;
            case PIMItem.DATE: // 2
                long time = iItem.getDate(iField, iIdx);
                // Dates are shifted by the device time offset in hours before formatting, so the
                // text carries the adjusted time.
                all += iField + ":" + iAtr + "="
                        + TextUtils.formatDateByMode(TextUtils.addTime(time, HandsetCanvas.handset.txHourCorrection, Calendar.HOUR_OF_DAY), dateFormat)
                        + "\r\n";
                break;
            case PIMItem.INT: // 3
                all += iField + ":" + iAtr + "=" + iItem.getInt(iField, iIdx) + "\r\n";
                break;
            case PIMItem.STRING: // 4
                String sub = iItem.getString(iField, iIdx);
                all += iField + ":" + iAtr + "=" + (sub == null ? "" : sub) + "\r\n";
                break;
            case PIMItem.STRING_ARRAY: // 5
                String[] items = iItem.getStringArray(iField, iIdx);
                // Contact addresses and the first extended field carry the attribute in the key,
                // e.g. "100-8:2=..." for element 2, so several arrays of one field stay apart.
                String keySuffix = (iItem instanceof Contact
                        && (iField == Contact.ADDR || iField == PIMItem.EXTENDED_FIELD_MIN_VALUE)) ?
                    "-" + iAtr : "";
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        // Only elements the list supports are written; unsupported positions are
                        // left out rather than written empty.
                        if (pimList.isSupportedArrayElement(iField, i)) {
                            all += iField + keySuffix + ":" + i + "=" + (items[i] != null ? items[i] : "") + "\r\n";
                        }
                    }
                }
                break;
            default:
                // Unknown field types end in the catch below and yield an empty string, so one bad
                // field never breaks the item text.
                throw new PIMException("Field type " + fieldType + " not supported yet");
            }
        } catch (Exception e) {
        }
        return all;
    }

    /**
     * Writes all attributes of the given PIM-item as text
     * @param  iList
     * @param  iItem
     * @param  action action of the item
     * @return text containing all information
     */
    public final String itemText(final ListInfo iList, final PIMItem iItem, final int action) {
        return TextUtils.hashString(buildItemText(iList, iItem, action));
    }

    /**
     * Check whether the contact value is a preferred one
     * @param  iItem
     * @param  field
     * @param  atr
     * @return true, if the value is preferred
     */
    private static boolean hasPreferred(PIMItem iItem, int field, int atr) {
        boolean hasPreferred = false;
        if (iItem instanceof Contact) {
            try {
                // A TEL value counts as preferred when its attribute has the preferred flag, or
                // when the contact names a preferred index for the field.
                hasPreferred = (field == Contact.TEL && TextUtils.hasFlag(atr,
                        Contact.ATTR_PREFERRED)) || ((Contact) iItem).getPreferredIndex(field) > -1;
            } catch (Exception e) { /**/ }
        }
        return hasPreferred;
    }

    /**
     * Returns the list type by item-type
     * @param iItem
     * @return list type
     */
    private int listTypeOf(final PIMItem iItem) {
        int type = PIM.CONTACT_LIST;
        if (iItem instanceof Event) {
            type = PIM.EVENT_LIST;
        } else if (iItem instanceof ToDo) {
            type = PIM.TODO_LIST;
        }
        return type;
    }

    /**
     * Writes all values of a PIM-item field as text
     * @param iItem
     * @param iField field number
     * @param dateFormat date format
     * @return text of all values
     */
    private String fieldEntries(final PIMItem iItem, final int iField, final int dateFormat) {
        String all = "";
        try {
            if (iItem == null) {
                throw new PIMException("Null item arrived");
            }
            int fieldCount = iItem.countValues(iField);
            if (fieldCount <= 0) {
                return all;
            }
            int itemType = listTypeOf(iItem);
            String serialKeys = "";
            String keyPrefix = itemType + "-" + iField + "-";
            // only telephone numbers with attributes are taken
            boolean attributedTelOnly = HandsetCanvas.strictPim && itemType == PIM.CONTACT_LIST &&
                Contact.TEL == iField;
            switch (fieldCount) {
            case 1: // fieldCount == 1
                {
                    int atr = iItem.getAttributes(iField, 0);
                    if (hasPreferred(iItem, iField, atr)) {
                        // The preferred flag is stripped so the attribute matches configured keys
                        // such as "0-115-8" whatever the preferred state.
                        atr &= ~Contact.ATTR_PREFERRED;
                    }
                    // Without a configured key for this attribute the value is read directly; with
                    // one it is taken from the serialized item.
                    if (TextUtils.getAppPropertyOr(keyPrefix + atr, "").length() <= 0) {
                        all += valueText(iItem, iField, atr, 0, dateFormat);
                    } else if (!attributedTelOnly || atr != PIMItem.ATTR_NONE) {
                        all += serialFieldText(iItem, iField, atr);
                    }
                }
                break;
            default: // fieldCount > 1

// Label for the outer loop, so a value is written once after the first set attribute bit is found.
nextValue:
                for (int index = 0; index < fieldCount; index++) {
                    int atr = iItem.getAttributes(iField, index);
                    if (hasPreferred(iItem, iField, atr)) {
                        atr &= ~Contact.ATTR_PREFERRED;
                    }
                    if (attributedTelOnly && atr == PIMItem.ATTR_NONE) {
                        continue;
                    }
                    if (TextUtils.getAppPropertyOr(keyPrefix + atr, "").length() > 0) {
                        // configured attributes are taken from the serialized item, once per attribute
                        if (serialKeys.indexOf(keyPrefix + atr + ",") == -1) {
                            all += serialFieldText(iItem, iField, atr);
                            serialKeys += keyPrefix + atr + ",";
                        }
                    } else if (atr != PIMItem.ATTR_NONE) {
                        // Scans all 32 bits of the attribute; as soon as any bit is set the value
                        // is written and the next index starts, so the loop only tests for a
                        // nonzero attribute.
                        for (long i = 1; i < 0x100000000L; i <<= 1) {
                            if ((atr & i) != 0) {
                                all += valueText(iItem, iField, atr, index, dateFormat);
                                continue nextValue;
                            }
                        }
                    } else {
                        all += valueText(iItem, iField, atr, index, dateFormat);
                    }
                }
            }
        } catch (Exception e) {
        }
        return all;
    }

    /**
     * Writes the values of a field / attribute from the serialized PIM-item
     * Note: serialization uses "UTF-8"
     * @param  iItem
     * @param  iField field number
     * @param  iAtr attribute
     * @return text of the values
     */
    private String serialFieldText(final PIMItem iItem, final int iField, final int iAtr) {
        StringBuffer temp = new StringBuffer();
        int itemType = listTypeOf(iItem);
        String value = "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                PIM objPIM = PIM.getInstance();
                // Get the list of supported formats
                String[] fmts = objPIM.supportedSerialFormats(itemType);
                if (fmts != null && fmts.length > 0) {
                    objPIM.toSerialFormat(iItem, out, "UTF-8", fmts[0]);
                    value = new String(out.toByteArray(), "UTF-8").trim();
                }
            } finally {
                out.close();
            }
            if (value.length() > 0) {
                // The configured tag for "type-field-attribute" picks the serialized lines to
                // keep; an empty tag yields no lines.
                String tag = TextUtils.getAppPropertyOr(itemType + "-" + iField + "-" + iAtr, "");
                String group = TextUtils.getAppPropertyOr("VCARD-TEL-ATTRS",
                        "HOME;WORK;CELL;CAR;PAGER;VOICE;FAX;VIDEO;VOIP;POC;SWIS;ISDN;INTERNET;X509;PGP");
                if (tag.length() > 0) {
                    Vector lines = TextUtils.split(value, "\r\n");
                    for (int index = 0; index < lines.size(); index++) {
                        String line = (String) lines.elementAt(index);
                        if (iField == Contact.TEL) {
                            // Preferred markers are removed first so a preferred number still
                            // matches its tag and passes the attribute check below.
                            line = TextUtils.remove(TextUtils.remove(line, ";PREF").trim(), ";TYPE=PREF").trim();
                        }
                        if (line.indexOf(tag) > -1) {
                            // What remains of the property name after removing the tag shows
                            // further parameters; more than two characters left means extra
                            // attributes may be present.
                            String extract = TextUtils.remove(TextUtils.beforeChar(line, ':').toUpperCase(), tag);
                            String lineValue = TextUtils.afterChar(line, ':');
                            if (extract.length() > 2 && iField == Contact.TEL) {
                                // skip lines with further telephone attributes
                                char[] separator = {';'};
                                int hits = TextUtils.countChars(group, separator);
                                for (int i = 0; i < hits; i++) {
                                    // A TEL line whose remaining parameters name any other type
                                    // from the group is skipped, so only numbers with exactly this
                                    // attribute are taken.
                                    if (extract.indexOf(TextUtils.splitNth(group, separator, i).trim()) != -1) {
                                        lineValue = null;
                                        break;
                                    }
                                }
                            }
                            if (lineValue != null) {
                                switch (iItem.getPIMList().getFieldDataType(iField)) {
                                case PIMItem.DATE:
                                    // Serial dates are reformatted; birthdays use format 3, all
                                    // other dates format 5.
                                    lineValue = TextUtils.formatDateByMode(TextUtils.parseVcardDate(lineValue),
                                            (itemType == PIM.CONTACT_LIST && iField == Contact.BIRTHDAY) ? 3 : 5);
                                    break;
                                default:
                                    break;
                                }
                                temp.append(iField).append(':').append(iAtr).append('=').append(lineValue).append("\r\n");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TextUtils.log("extField(" + iField + "): " + e);
        }
        return temp.toString();
    }

    /**
     * Moves the entries of temp into values, in the order of the given attributes first
     * @param  values
     * @param  temp
     * @param  order
     */
    private void orderByAttributes(Vector values, Vector temp, int[] order) {
        for (int i1 = 0; i1 < order.length; i1++) {
            for (int i2 = 0; i2 < temp.size(); i2++) {
                String value = (String) temp.elementAt(i2);
                // The key before '=' is the attribute; for each wanted attribute only its first
                // match moves over, in the order of the array.
                int attr = TextUtils.parseIntSafe(TextUtils.beforeChar(value, '='));
                if (order[i1] == attr) {
                    values.addElement(value);
                    temp.removeElementAt(i2);
                    break;
                }
            }
        }
        // Entries with attributes not in the order list follow in their original order.
        for (int i1 = 0; i1 < temp.size(); i1++) {
            values.addElement(temp.elementAt(i1));
        }
    }

    /**
     * Adds the values of a field of the vitem to a PIM-item
     * @param iList
     * @param iItem
     * @param iField field number
     * @param iVitem
     * @param filter character filter, -1 for none
     * @param maxLength maximum length, -1 for none
     * @param action 2: replace existing values; otherwise add
     * @return true, if a value was set
     */
    private boolean applyField(final ListInfo iList, final PIMItem iItem, final int iField,
            final VItem iVitem, final int filter, final int maxLength, int action) {
        boolean changed = false;
        try {
            int fieldType = iItem.getPIMList().getFieldDataType(iField);
            if (PIMItem.STRING_ARRAY == fieldType) {
                boolean isContact = iItem instanceof Contact;
                // Default array attribute lists: ",0,512,8," for contact addresses and the first
                // extended field, ",0," for others; a configured "type-field" string overrides
                // them.
                String list = TextUtils.getAppPropertyOr(iList.type + "-" + iField,
                        fieldOverride(iList.type, iField, "," +
                        (isContact && (iField == Contact.ADDR || iField == PIMItem.EXTENDED_FIELD_MIN_VALUE)
                        ? "0,512,8" : "0") + ","));
                // Strips the outer commas, e.g. ",0,512,8," becomes "0,512,8" with three tokens.
                String attrList = list.substring(1, list.length() - 1);
                char[] separator = {','};
                int attrCount = TextUtils.countChars(attrList, separator) + 1;
                for (int j = 0; j < attrCount; j++) {
                    int attr = TextUtils.parseIntSafe(TextUtils.splitNth(attrList, separator, j));
                    // With several attributes the vitem key includes the attribute, e.g.
                    // "100-512"; with one it is just the field number.
                    String line = iVitem.getValues("" + iField + (attrCount > 1 ? "-" + attr : ""));
                    Vector values = TextUtils.split(line, "\r\n");
                    int len = values.size();
                    int[] fields = new int[len];
                    if (len > 0) {
                        // arrange array elements by index-number
                        for (int i = 0; i < len; i++) {
                            fields[i] = TextUtils.parseIntSafe(TextUtils.beforeChar((String) values.elementAt(i), '='));
                        }
                        values = TextUtils.sortWithValues(fields, values, false);
                        // Slot 0 holds the field number and an empty value, so fields and temp
                        // have one entry more than values, as putStringArray expects.
                        fields = new int[++len];
                        String[] temp = new String[len];
                        boolean skip = true;
                        for (int i = 0; i < len; i++) {
                            if (i == 0) {
                                fields[0] = iField;
                                temp[0] = "";
                            } else {
                                String value = (String) values.elementAt(i - 1);
                                int index = TextUtils.parseIntSafe(TextUtils.getKeyPart(value));
                                temp[i] = TextUtils.getValuePart(value);
                                temp[i] = filter != -1 ? filterChars(temp[i], filter) : temp[i];
                                temp[i] = truncate(temp[i], maxLength);
                                // A blank or single-space array writes nothing, but the existing
                                // value is still removed below.
                                if (temp[i] != null && temp[i].length() > 0 && !" ".equals(temp[i])) {
                                    skip = false;
                                }
                                fields[i] = index;
                            }
                        }
                        // The old array with this attribute is removed first, since putStringArray
                        // always adds a new value.
                        removeFieldValue(iItem, iField, attr);
                        // rebuild FN while writing NAME
                        if (HandsetCanvas.resetFormattedName && isContact && iField == Contact.NAME &&
                                supportsField(iList, Contact.FORMATTED_NAME) &&
                                !TextUtils.getAppPropertyBoolOr("USE_FN_N", false)) {
                            removeFieldValue(iItem, Contact.FORMATTED_NAME, PIMItem.ATTR_NONE);
                            int index = temp.length;
                            // FN is built as element 2, a space, then element 1; e.g. elements
                            // "Smith" and "John" give "John Smith".
                            putString(iList, iItem, Contact.FORMATTED_NAME, PIMItem.ATTR_NONE,
                                    (index > 2 && temp[2] != null ? temp[2] + " " : "") +
                                    (index > 1 && temp[1] != null ? temp[1] : ""), action);
                        }
                        changed = skip ? changed : putStringArray(iList, iItem, fields, attr, temp);
                    }
                }
            } else {
                Vector values = TextUtils.split(iVitem.getValues("" + iField), "\r\n");
                int len = values.size();
                int count = iItem.countValues(iField);
                int[] fields = new int[len];
                if (len > 0) {
                    // Some devices store values in a fixed attribute order, so they are arranged
                    // by attribute instead of being sorted by key.
                    if (HandsetCanvas.orderedTel || HandsetCanvas.platform.startsWith("EJP")) {
                        Vector temp = new Vector();
                        orderByAttributes(temp, values,
                                !HandsetCanvas.platform.startsWith("JP-6") && !HandsetCanvas.platform.startsWith("EJP")
                                ? new int[]{Contact.ATTR_MOBILE, Contact.ATTR_HOME, Contact.ATTR_WORK,
                                    Contact.ATTR_FAX, Contact.ATTR_OTHER}
                                : new int[]{Contact.ATTR_HOME, Contact.ATTR_WORK, Contact.ATTR_MOBILE,
                                    Contact.ATTR_FAX, Contact.ATTR_OTHER});
                        values = temp;
                    } else {
                        // arrange tags by index-number
                        for (int i = 0; i < len; i++) {
                            fields[i] = TextUtils.parseIntSafe(TextUtils.beforeChar((String) values.elementAt(i), '='));
                        }
                        values = TextUtils.sortWithValues(fields, values, false);
                    }
                }
                // Existing multi-values are cleared so repeated syncs do not append duplicates;
                // replace mode then turns to add, since nothing is left to replace.
                // Several incoming values clear the field too, so none overwrites an earlier one.
                if (len > 0 && count > 1 || len > 1) {
                    // prevent repeating multi-value-fields
                    removeAllValues(iItem, iField);
                    if (action == 2) action = 1;
                }
                for (int i = 0; i < len; i++) {
                    String line = (String) values.elementAt(i);
                    int index = TextUtils.parseIntSafe(TextUtils.beforeChar(line, '='));
                    String value = TextUtils.afterChar(line, '=');
                    switch (fieldType) {
                    case PIMItem.STRING: // 4
                        // Each value is filtered and cut before writing; a failed value does not
                        // undo earlier ones, and changed stays true once set.
                        changed = putString(iList, iItem, iField, index,
                                truncate(filterChars(value, filter), maxLength), action) || changed;
                        break;
                    case PIMItem.INT: // 3
                        changed = putInt(iList, iItem, iField, index, value, action) || changed;
                        break;
                    case PIMItem.BOOLEAN: // 1
                        changed = putBoolean(iList, iItem, iField, index, value, action) || changed;
                        break;
                    default:
                        throw new PIMException("Unsupported field type arrived");
                    }
                }
            }
        } catch (Exception e) {
        }
        return changed;
    }

    /**
     * Returns the serialized PIMItem with given encoding
     * @param   item
     * @param   enc
     * @return  a String containing a complete PIMItem
     */
    public final String toSerial(final PIMItem item, final String enc) throws PIMException {
        String output = "";
        try {
            // Create a buffer for the serial stream
            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            try {
                int itemType = PIM.CONTACT_LIST;
                if (item instanceof Event) {
                    itemType = PIM.EVENT_LIST;
                } else if (item instanceof ToDo) {
                    itemType = PIM.TODO_LIST;
                }
                PIM objPIM = PIM.getInstance();
                // Get the list of supported formats
                String[] fmts = objPIM.supportedSerialFormats(itemType);
                if (fmts == null || fmts.length <= 0) {
                    throw new PIMException("Serialization not supported");
                }
                objPIM.toSerialFormat(item, outBuffer, enc, fmts[0]);
                // A newline is appended after the serial text.
                output = new String(outBuffer.toByteArray(), enc) + "\n";
            } finally {
                outBuffer.close();
            }
        } catch (Exception e) {
            throw new PIMException("deserialize(): " + e.getMessage());
        }
        return output;
    }

    /**
     * Transforms the serial format to PIMItem objects
     * @param   data serialized items
     * @return  the recovered items, null for no data
     */
    private PIMItem[] fromSerial(final String data) throws PIMException {
        PIMItem[] itemData = null;
        // Inputs of ten characters or fewer are treated as no data and give null.
        if (data != null && data.length() > 10) {
            try {
                // Create a stream from the data
                ByteArrayInputStream inBuffer = new ByteArrayInputStream(data.getBytes("UTF-8"));
                try {
                    // Parse the serial stream
                    itemData = PIM.getInstance().fromSerialFormat(inBuffer, "UTF-8");
                } finally {
                    inBuffer.close();
                }
            } catch (Exception e) {
                throw new PIMException("serialize(): " + e.getMessage());
            }
        }
        return itemData;
    }

    /**
     * Commit changes; new contacts may be serialized and re-imported before
     * @param iList
     * @param pimList
     * @param iItem PIM-Item to commit
     * @param action 1 for newly created items
     * @return the committed PIM-Item
     */
    private PIMItem commitItem(ListInfo iList, PIMList pimList, PIMItem iItem, int action) throws PIMException {
        try {
            try {
                // The configured ITEM_DELAY pauses before each commit; an interrupt is ignored.
                if (PimSync.itemDelay > 0) Thread.sleep(PimSync.itemDelay);
            } catch (Exception e) {
            }
            // On devices flagged to reserialize, new contacts are round-tripped through the serial
            // form and imported before commit.
            if (HandsetCanvas.reserialize && action == 1 && iItem instanceof Contact) {
                PIMItem[] items = fromSerial(toSerial(iItem, "UTF-8"));
                if (items[0] != null && items.length > 0) {
                    iItem = items[0];
                    if (iItem instanceof Contact) {
                        iItem = ((ContactList) pimList).importContact((Contact) iItem);
                    }
                } else {
                    throw new PIMException("* Item not de/serialized");
                }
            }
            iItem.commit();
        } catch (PIMException e) {
            throw e;
        }
        return iItem;
    }

    /**
     * Find the index of the value with the given attribute
     * @param iItem PIM-Item
     * @param field field number
     * @param atr   attribute
     * @return index, -1 if not found
     */
    private static int findValueIndex(final PIMItem iItem, final int field,
            final int atr) {
        int index = 0;
        try {
            int values = iItem.countValues(field);
            if (values <= 0) {
                index = -1;
            } else if (values == 1) {
                int atr1 = iItem.getAttributes(field, 0);
                if (hasPreferred(iItem, field, atr1)) {
                    atr1 &= ~Contact.ATTR_PREFERRED;
                }
                index = (atr == atr1 ? 0 : -1);
            } else {
                boolean found = false;
                for (int i1 = 0; i1 < values && !found; i1++) {
                    try {
                        int atr1 = iItem.getAttributes(field, i1);
                        if (hasPreferred(iItem, field, atr1)) {
                            atr1 &= ~Contact.ATTR_PREFERRED;
                        }
                        // Attribute-less values match only a request for no attribute; otherwise
                        // the attribute must be equal and nonzero, the bit loop adding only the
                        // nonzero check.
                        if (atr1 == PIMItem.ATTR_NONE && atr1 == atr) {
                            index = i1;
                            found = true;
                            break;
                        }
                        for (long i = 1; i < 0x100000000L; i <<= 1) {
                            if ((atr1 & i) != 0 && (atr1 == atr)) {
                                index = i1;
                                found = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // ignore empty field
                    }
                }
                // With several values -1 is returned unless a match was found; a value whose
                // attributes cannot be read is skipped.
                index = (found ? index : -1);
            }
        } catch (Exception e) {
        }
        return index;
    }

    /**
     * Remove the field value with the given attribute
     * @param iItem PIM-Item
     * @param field field number
     * @param atr   attribute
     * @return true, if a value was removed
     */
    private static boolean removeFieldValue(final PIMItem iItem, final int field, final int atr) {
        boolean changed = false;
        try {
            int index = findValueIndex(iItem, field, atr);
            if (index != -1) {
                iItem.removeValue(field, index);
                changed = true;
            }
        } catch (Exception e) {
            /**/
        }
        return changed;
    }

    /**
     * Remove all values of a multi-value-field
     * @param iItem PIM-Item
     * @param field field number
     * @return true, if values were removed
     */
    private static boolean removeAllValues(PIMItem iItem, int field) {
        boolean changed = false;
        try {
            int values = iItem.countValues(field);
            if (values > 0) {
                // Removal runs from the last index down so earlier indexes stay valid.
                for (int i1 = values - 1; i1 > -1; i1--) {
                    iItem.removeValue(field, i1);
                    changed = true;
                }
            }
        } catch (Exception e) { 
            /**/
        }
        return changed;
    }

    /**
     * Extract string field value of a PIM-Item
     * @param list
     * @param iItem PIM-Item
     * @param field field number
     * @param atr attribute
     * @return value as String; if not successful, return empty String
     */
    public static final String fieldText(final ListInfo list, final PIMItem iItem,
            final int field, final int atr) {
        String s = "";
        try {
            if (list != null && isSupported(list, field, atr)) {
                int index = findValueIndex(iItem, field, atr);
                if (index != -1) {
                    s = iItem.getString(field, index);
                }
            }
        } catch (Exception e) { /**/ }
        // Null strings become empty, so callers can test length directly.
        return s == null ? "" : s;
    }

    /**
     * Extract date field value of a PIM-Item
     * @param iList
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @return value as long; if not successful, return 0
     */
    private static long dateValue(final ListInfo iList, final PIMItem iItem,
            final int iField, final int iAtr) {
        long l = 0;
        try {
            if (iList != null && isSupported(iList, iField, iAtr)) {
                int index = findValueIndex(iItem, iField, iAtr);
                if (index != -1) {
                    l = iItem.getDate(iField, index);
                }
            }
        } catch (Exception e) { /**/ }
        return l;
    }

    /**
     * Extract integer field value of a PIM-Item
     * @param list
     * @param iItem PIM-Item
     * @param field field number
     * @param atr attribute
     * @return value as integer; if not successful, return -1
     */
    public static final int intValue(ListInfo list, PIMItem iItem, int field, int atr) {
        int value = -1;
        try {
            if (list != null && isSupported(list, field, atr)) {
                int index = findValueIndex(iItem, field, atr);
                if (index != -1) {
                    value = iItem.getInt(field, index);
                }
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Add a boolean field value
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data "0" for false
     * @return success
     */
    private static boolean addBooleanValue(PIMItem iItem, int iField, int iAtr, String data) throws IOException {
        try {
            iItem.addBoolean(iField, iAtr, (!"0".equals(data)));
            return true;
        } catch (Exception e) {
            throw new IOException("" + e);
        }
    }

    /**
     * Set a boolean field value, replacing an existing one
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data "0" for false
     * @return success
     */
    private static boolean setBooleanValue(PIMItem iItem, int iField, int iAtr, String data) throws IOException {
        try {
            boolean b = (!"0".equals(data));
            int index = findValueIndex(iItem, iField, iAtr);
            if (index == -1) {
                iItem.addBoolean(iField, iAtr, b);
            } else {
                iItem.setBoolean(iField, index, iAtr, b);
            }
            return true;
        } catch (Exception e) {
            throw new IOException("" + e);
        }
    }

    /**
     * Set boolean field value; an empty value removes the field value
     * @param iList
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value
     * @param action 2: replace an existing value; otherwise add
     * @return success
     */
    private static boolean putBoolean(ListInfo iList, PIMItem iItem, int iField, int iAtr, String data, int action) {
        boolean changed = false;
        // Null, empty and a single space count as empty and remove the value with this attribute
        // instead of writing one.
        boolean empty = !(data != null && data.length() > 0 && !" ".equals(data));
        try {
            if (!isSupported(iList, iField, iAtr)) {
                throw new IOException("Not supported");
            }
            if (empty) {
                removeFieldValue(iItem, iField, iAtr);
            } else if (action == 2) {
                changed = setBooleanValue(iItem, iField, iAtr, data);
            } else {
                changed = addBooleanValue(iItem, iField, iAtr, data);
            }
        } catch (Exception e) {
        }
        return changed;
    }

    /**
     * Add an integer field value
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value
     * @return success
     */
    private static boolean addIntValue(PIMItem iItem, int iField, int iAtr, String data) throws IOException {
        try {
            iItem.addInt(iField, iAtr, Integer.parseInt(data));
            return true;
        } catch (Exception e) {
            throw new IOException("" + e);
        }
    }

    /**
     * Set an integer field value, replacing an existing one
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value
     * @return success
     */
    private static boolean setIntValue(PIMItem iItem, int iField, int iAtr, String data) throws IOException {
        try {
            int i = Integer.parseInt(data);
            // field may already exist
            int index = findValueIndex(iItem, iField, iAtr);
            if (index == -1) {
                iItem.addInt(iField, iAtr, i);
            } else {
                iItem.setInt(iField, index, iAtr, i);
            }
            return true;
        } catch (Exception e) {
            throw new IOException("" + e);
        }
    }

    /**
     * Set integer field value; an empty value removes the field value
     * @param iList
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value
     * @param action 2: replace an existing value; otherwise add
     * @return success
     */
    private static boolean putInt(ListInfo iList, PIMItem iItem, int iField, int iAtr, String data, int action) {
        boolean changed = false;
        boolean empty = !(data != null && data.length() > 0 && !" ".equals(data));
        try {
            if (!isSupported(iList, iField, iAtr)) {
                throw new IOException("Not supported");
            }
            if (empty) {
                removeFieldValue(iItem, iField, iAtr);
            } else if (action == 2) {
                changed = setIntValue(iItem, iField, iAtr, data);
            } else {
                changed = addIntValue(iItem, iField, iAtr, data);
            }
        } catch (Exception e) {
        }
        return changed;
    }

    /**
     * Add a date field value
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value, must be positive
     * @return success
     */
    private static boolean addDateValue(PIMItem iItem, int iField, int iAtr, long data) throws IOException {
        try {
            if (data <= 0) {
                throw new IOException("Illegal argument arrived");
            }
            iItem.addDate(iField, iAtr, data);
            return true;
        } catch (Exception e) {
            throw new IOException("" + e);
        }
    }

    /**
     * Set a date field value, replacing an existing one
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value, must be positive
     * @return success
     */
    private static boolean setDateValue(PIMItem iItem, int iField, int iAtr, long data) throws IOException {
        try {
            if (data <= 0) {
                throw new IOException("Illegal argument arrived");
            }
            // field may already exist
            int index = findValueIndex(iItem, iField, iAtr);
            if (index == -1) {
                iItem.addDate(iField, iAtr, data);
            } else {
                iItem.setDate(iField, index, iAtr, data);
            }
            return true;
        } catch (Exception e) {
            throw new IOException("" + e);
        }
    }

    /**
     * Set date field value; a value <= 0 removes the field value
     * @param iList
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value
     * @param action 2: replace an existing value; otherwise add
     * @return success
     */
    private static boolean putDate(ListInfo iList, PIMItem iItem, int iField, int iAtr, long data, int action) {
        boolean changed = false;
        try {
            if (!isSupported(iList, iField, iAtr)) {
                throw new IOException("Not supported");
            }
            // Dates of zero or less, which is what a failed parse gives, remove the existing date.
            if (data <= 0) {
                removeFieldValue(iItem, iField, iAtr);
            } else if (action == 2) {
                changed = setDateValue(iItem, iField, iAtr, data);
            } else {
                changed = addDateValue(iItem, iField, iAtr, data);
            }
        } catch (Exception e) {
        }
        return changed;
    }

    /**
     * Add a string field value
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value
     * @return success
     */
    private static boolean addStringValue(PIMItem iItem, int iField, int iAtr, String data) throws IOException {
        try {
            if (data == null) {
                throw new IOException("Illegal argument arrived");
            }
            iItem.addString(iField, iAtr, data);
            return true;
        } catch (Exception e) {
            throw new IOException("" + e);
        }
    }

    /**
     * Set a string field value, replacing an existing one
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value
     * @return success
     */
    private static boolean setStringValue(PIMItem iItem, int iField, int iAtr, String data) throws IOException {
        try {
            if (data == null) {
                throw new IOException("Illegal argument arrived");
            }
            // field may already exist
            int index = findValueIndex(iItem, iField, iAtr);
            if (index == -1) {
                iItem.addString(iField, iAtr, data);
            } else {
                iItem.setString(iField, index, iAtr, data);
            }
            return true;
        } catch (Exception e) {
            throw new IOException("" + e);
        }
    }

    /**
     * Set string field value; an empty value removes the field value
     * @param iList
     * @param iItem PIM-Item
     * @param iField field number
     * @param iAtr attribute
     * @param data field value
     * @param action 2: replace an existing value; otherwise add
     * @return success
     */
    private static boolean putString(ListInfo iList, PIMItem iItem, int iField, int iAtr,
            String data, int action) {
        boolean changed = false;
        boolean empty = !(data != null && data.length() > 0 && !" ".equals(data));
        try {
            if (!isSupported(iList, iField, iAtr)) {
                throw new IOException("Not supported");
            }
            if (empty) {
                removeFieldValue(iItem, iField, iAtr);
            } else if (action == 2) {
                changed = setStringValue(iItem, iField, iAtr, data);
            } else {
                changed = addStringValue(iItem, iField, iAtr, data);
            }
        } catch (Exception e) {
        }
        return changed;
    }

    /**
     * Add a string array field value
     * @param iList
     * @param iItem PIM-Item
     * @param iFields iFields[0]: field; others: array element indexes
     * @param iAtr attribute
     * @param data element values, data[0] unused
     * @return success
     */
    private static boolean putStringArray(ListInfo iList, PIMItem iItem, int[] iFields, int iAtr, String[] data)
            throws IOException {
        try {
            // array length
            if (iFields.length != data.length) {
                throw new IOException("Bad fields[], values[] arrived");
            }
            if (!supportsField(iList, iFields[0])) {
                throw new IOException("Field " + iFields[0] + " not supported");
            }
            // The array is sized by the list, and only supported elements with non-blank data are
            // set; other elements stay null.
            String[] values = new String[iList.pimList.stringArraySize(iFields[0])];
            for (int i1 = 1; i1 < iFields.length; i1++) {
                try {
                    if (iList.pimList.isSupportedArrayElement(iFields[0], iFields[i1])) {
                        if (data[i1] != null && data[i1].length() > 0 && !" ".equals(data[i1])) {
                            // Element indexes come from the vitem; an index out of range fails
                            // only that element.
                            values[iFields[i1]] = data[i1];
                        }
                    }
                } catch (Exception e) { /**/ }
            }
            iItem.addStringArray(iFields[0], iAtr, values);
            return true;
        } catch (Exception e) {
            throw new IOException("addStringArray " + e);
        }
    }

    /**
     * Header and main fields of a contact as text
     * @param list
     * @param item
     * @return text of the fields
     */
    private String contactFieldsText(final ListInfo list, final Contact item) {
        StringBuffer all = new StringBuffer();
        String UID = fieldText(list, item, Contact.UID, PIMItem.ATTR_NONE);
        // The UID is written with the list name when it is known and not "unknown", or whenever
        // uidMode bit 1 is off; otherwise the UI line is left empty.
        if (UID.length() > 0 && UID.indexOf("unknown") == -1 || !TextUtils.hasFlag(AppState.pimFlags, 1)) {
            all.append("UI=").append(list.title).append("|").append(UID).append("\r\n");
        } else {
            all.append("UI=").append("\r\n");
        }
        all.append(fieldEntries(item, Contact.TEL, -1));
        if (HandsetCanvas.strictPim) {
            all.append(serialFieldText(item, Contact.TEL, PIMItem.ATTR_NONE));
        }
        all.append(fieldEntries(item, Contact.EMAIL, -1));
        all.append(fieldEntries(item, Contact.NICKNAME, -1));
        all.append(fieldEntries(item, Contact.BIRTHDAY, 3));
        all.append(fieldEntries(item, Contact.ADDR, -1));
        // Field 16777216 is only read on extended-name devices that support it.
        if (HandsetCanvas.extendedNames && supportsField(list, 16777216)) {
            all.append(fieldEntries(item, 16777216, -1));
        }
        all.append(fieldEntries(item, Contact.NOTE, -1));
        all.append(fieldEntries(item, Contact.ORG, -1));
        all.append(fieldEntries(item, Contact.TITLE, -1));
        all.append(fieldEntries(item, Contact.URL, -1));
        return all.toString();
    }

    /**
     * Contact as text
     * @param list
     * @param item
     * @param action action of the item
     */
    private final StringBuffer contactText(final ListInfo list, final Contact item, final int action) {
        StringBuffer all = new StringBuffer("");
        if (HandsetCanvas.isIden) {
            // header part
            all.append("UI=").append(list.title).append("|").
                append(fieldText(list, item, Contact.UID, PIMItem.ATTR_NONE)).append("\r\n");
            // add fields
            all.append(fieldEntries(item, Contact.TEL, -1));
            String prefix = fieldText(list, item, 16777222, PIMItem.ATTR_NONE);
            if (prefix != null && prefix.length() > 0) {
                // keep the part after the last '*'
                int lastStar = prefix.lastIndexOf('*');
                // Keeps only the part after the last '*', unless '*' is the last character.
                if (lastStar > -1 && (lastStar + 1) < prefix.length()) {
                    prefix = prefix.substring(lastStar + 1);
                }
            }
            all.append(16777222).append(':').append(0).append('=').append(prefix).append("\r\n");
            all.append(fieldEntries(item, Contact.EMAIL, -1));
            String formattedName = fieldText(list, item, Contact.FORMATTED_NAME, PIMItem.ATTR_NONE);
            boolean pimGroup2Model = HandsetCanvas.isIden && 
                    TextUtils.getAppPropertyOr("IDEN_PIM_GROUP2", "i876,i877,i9").indexOf(HandsetCanvas.handsetModel) != -1;
            // The name is transcoded unless the model is in IDEN_PIM_GROUP2, where this only
            // happens for action 2.
            if (action == 2 || !pimGroup2Model) {
                try {
                    formattedName = Utf8.decode(TextUtils.encode(formattedName));
                } catch (Exception e) { /**/ }
            }
            all.append(Contact.FORMATTED_NAME).append(':').append(0).append('=').append(formattedName).append("\r\n");
            all.append(fieldEntries(item, 16777224, -1));
            int encoding = intValue(list, item, 16777225, PIMItem.ATTR_NONE);
            all.append(16777225).append(':').append(0).append('=').
                append(encoding != -1 && encoding != 4095 ? encoding + "" : "").append("\r\n");
        } else if (list.index == 0 && (!HandsetCanvas.customFields || intValue(list, item, 16777216, PIMItem.ATTR_NONE) != 1)) {
            all.append(contactFieldsText(list, item));
            if (HandsetCanvas.formattedNameOnly) {
                String fnLines = fieldEntries(item, Contact.FORMATTED_NAME, -1);
                // FN is written under both NAME element keys, 106:0 and 106:1.
                all.append(TextUtils.replace(fnLines, "105:0=", "106:0="));
                all.append(TextUtils.replace(fnLines, "105:0=", "106:1="));
            } else if (HandsetCanvas.extendedNames) {
                String nameLines = supportsField(list, Contact.NAME) ?
                    fieldEntries(item, Contact.NAME, -1) : "";
                String formattedName = fieldText(list, item, Contact.FORMATTED_NAME, PIMItem.ATTR_NONE);
                if (formattedName.length() > 0) {
                    // The formatted name is put into NAME element 1, or added as that element when
                    // NAME lacks it.
                    if (nameLines.indexOf("106:1=") != -1) {
                        nameLines = TextUtils.replace(nameLines, "106:1=", "106:1=" + formattedName);
                    } else {
                        nameLines += "106:1=" + formattedName + "\r\n";
                    }
                }
                all.append(nameLines);
            } else if (TextUtils.getAppPropertyBoolOr("USE_FN_N", false)) {
                all.append(fieldEntries(item, Contact.NAME, -1));
                all.append(fieldEntries(item, Contact.FORMATTED_NAME, -1));
            } else if (!HandsetCanvas.strictPim && 
                    supportsField(list, Contact.NAME) ||
                    HandsetCanvas.strictPim && findValueIndex(item, Contact.NAME, PIMItem.ATTR_NONE) != -1) {
                all.append(fieldEntries(item, Contact.NAME, -1));
            } else {
                all.append(fieldEntries(item, Contact.FORMATTED_NAME, -1));
            }
            if (HandsetCanvas.customFields && supportsField(list, 16777223)) {
                all.append(fieldEntries(item, 16777223, -1));
            }
        } else {
            // header part
            String UID = fieldText(list, item, Contact.UID, PIMItem.ATTR_NONE);
            if (UID.length() > 0 && UID.indexOf("unknown") == -1 
                    || !TextUtils.hasFlag(AppState.pimFlags, 1)) {
                all.append("UI=").append(list.title).append("|").append(UID).append("\r\n");
            } else {
                all.append("UI=").append("\r\n");
            }
            // add fields
            all.append(fieldEntries(item, Contact.TEL, -1));
            all.append(fieldEntries(item, Contact.EMAIL, -1));
            all.append(fieldEntries(item, HandsetCanvas.customFields ? Contact.NAME : Contact.FORMATTED_NAME, -1));
        }
        return all;
    }

    /**
     * Check, whether the start (event) or due date (to-do) is older than
     * CALENDAR_MAX_DAY_AGO days
     * @param iList
     * @param item
     * @return true if the item is out of range
     */
    public final boolean isItemOutOfRange(ListInfo iList, final PIMItem item) {
        boolean outOfRange = false;
        long start = 0;
        long outOfRangeToMillis = 0;
        try {
            // The limit is midnight of the day CALENDAR_MAX_DAY_AGO days back, default 27 on iden
            // and 62 otherwise; items without a date are never out of range.
            outOfRangeToMillis = TextUtils.normalizeTime(TextUtils.addTime(new Date().getTime(),
                    -1 * TextUtils.getAppPropertyIntOr("CALENDAR_MAX_DAY_AGO", HandsetCanvas.isIden ? 27 : 62), Calendar.DATE));
            if (item instanceof Event) {
                start = TextUtils.normalizeTime(dateValue(iList, item, Event.START, PIMItem.ATTR_NONE));
                outOfRange = (start > 0 && start < outOfRangeToMillis);
            } else if (item instanceof ToDo) {
                start = TextUtils.normalizeTime(dateValue(iList, item, ToDo.DUE, PIMItem.ATTR_NONE));
                outOfRange = (start > 0 && start < outOfRangeToMillis);
            }
        } catch (Exception e) {
            TextUtils.log("itemOutOfRange(): " + e.getMessage());
        }
        if (outOfRange) {
            TextUtils.log("start < legal: " + TextUtils.formatDateByMode(start, 3) + " < " + TextUtils.formatDateByMode(outOfRangeToMillis, 3));
        }
        return outOfRange;
    }

    /**
     * Check, whether the start (meeting) or due date (task) of a vitem is older than
     * CALENDAR_MAX_DAY_AGO days
     * @param iVitem
     * @return true if the item is out of range
     */
    public final boolean isVitemOutOfRange(VItem iVitem) {
        boolean outOfRange = false;
        long start = 0;
        long outOfRangeToMillis = 0;
        try {
            outOfRangeToMillis = TextUtils.normalizeTime(TextUtils.addTime(new Date().getTime(),
                    -1 * TextUtils.getAppPropertyIntOr("CALENDAR_MAX_DAY_AGO", HandsetCanvas.isIden ? 27 : 62), Calendar.DATE));
            if ("#=Meeting".equals(iVitem.header)) {
                start = TextUtils.parseDateToMillis(iVitem.getField(Event.START), 3);
                outOfRange = (start > 0 && start < outOfRangeToMillis);
            } else if ("#=Task".equals(iVitem.header)) {
                start = TextUtils.parseDateToMillis(iVitem.getField(ToDo.DUE), 3);
                outOfRange = (start > 0 && start < outOfRangeToMillis);
            }
        } catch (Exception e) {
            TextUtils.log("vitemOutOfRange(): " + e.getMessage());
        }
        if (outOfRange) {
            TextUtils.log(TextUtils.formatDateByMode(start, 3) + " < " + TextUtils.formatDateByMode(outOfRangeToMillis, 3));
        }
        return outOfRange;
    }

    /**
     * Factor converting the alarm value of an event to minutes,
     * read from the configured unit field
     * @param list
     * @param evt PIM-Item
     * @return factor
     */
    private int alarmUnitMinutes(ListInfo list, PIMItem evt) {
        int factor = 1;
        String units = TextUtils.getAppPropertyOr(list.type + "-" + Event.ALARM + "-UNITS", "");
        if (units.length() <= 0) {
            // Without a units setting custom-field devices store the alarm in hours (factor 60),
            // matching the division in fillEvent; other devices use minutes.
            factor = TextUtils.getAppPropertyIntOr(list.type + "-" + Event.ALARM + "-UNITS", HandsetCanvas.customFields ? 60 : 1);
        } else {
            // The units setting is "field:attribute"; its value 1..4 picks hours, days, weeks or
            // 31-day months in minutes, e.g. 2 gives 1440.
            switch (intValue(list, evt, TextUtils.parseIntSafe(TextUtils.beforeChar(units, ':')), TextUtils.parseIntSafe(TextUtils.afterChar(units, ':')))) {
            case 1:
                factor = 60;
                break;
            case 2:
                factor = 1440;
                break;
            case 3:
                factor = 10080;
                break;
            case 4:
                factor = 44640;
                break;
            }
        }
        return factor;
    }

    /**
     * Position of a device priority value in the configured list
     * @param list
     * @param deviceValue device value
     * @return position, 1 if not found
     */
    private int priorityIndex(ListInfo list, int deviceValue) {
        int index = 1;
        String units = TextUtils.getAppPropertyOr(list.type + "-" + ToDo.PRIORITY + "-UNITS", "");
        Vector attrs = TextUtils.split(units, ",");
        if (attrs != null) {
            for (int i1 = 0; i1 < attrs.size(); i1++) {
                String attr = (String) attrs.elementAt(i1);
                if (deviceValue == TextUtils.parseIntSafe(attr)) {
                    // Positions start at 0; an unknown value gives 1.
                    index = i1;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Device priority value for a position in the configured list
     * @param list
     * @param position position
     * @return device value, -1 if not available
     */
    private int priorityValue(ListInfo list, int position) {
        int deviceValue = -1;
        String units = TextUtils.getAppPropertyOr(list.type + "-" + ToDo.PRIORITY + "-UNITS", "");
        Vector attrs = TextUtils.split(units, ",");
        if (attrs != null && position > -1) {
            // Positions 0..2 are used only with more than two configured values; anything else
            // maps to the first one.
            if (attrs.size() > 2 && position <= 2) {
                deviceValue = TextUtils.parseIntSafe((String) attrs.elementAt(position));
            } else if (attrs.size() > 0) {
                deviceValue = TextUtils.parseIntSafe((String) attrs.elementAt(0));
            }
        }
        return deviceValue;
    }

    /**
     * Event as text
     * @param list
     * @param item
     */
    private final StringBuffer eventText(final ListInfo list, final Event item) {
        StringBuffer all = new StringBuffer("");
        String UID = fieldText(list, item, Event.UID, PIMItem.ATTR_NONE);
        if (UID.length() > 0 && UID.indexOf("unknown") == -1 
                || !TextUtils.hasFlag(AppState.pimFlags, 1)) {
            all.append("UI=").append(list.title).append("|").append(UID).append("\r\n");
        } else {
            all.append("UI=").append("\r\n");
        }
        all.append(fieldEntries(item, Event.START, 5));
        all.append(fieldEntries(item, Event.END, 5));
        all.append(fieldEntries(item, Event.LOCATION, -1));
        all.append(fieldEntries(item, Event.NOTE, -1));
        String summary = fieldText(list, item, Event.SUMMARY, PIMItem.ATTR_NONE);
        // remove marker sign
        if (HandsetCanvas.isIden && summary != null && summary.length() > 0 && '\u05d9' == summary.charAt(0) && 
                hasWideChars(summary.substring(1))) {
            summary = summary.substring(1);
        }
        all.append(Event.SUMMARY).append(":").
            append(PIMItem.ATTR_NONE).append("=").append(summary).append("\r\n");
        // alarm
        int alarmAttr = TextUtils.getAppPropertyIntOr(list.type + "-" + Event.ALARM + "-ATTR", PIMItem.ATTR_NONE);
        // The alarm is multiplied into minutes; a missing alarm gives -1 times the factor.
        int alarm = intValue(list, item, Event.ALARM, alarmAttr) * alarmUnitMinutes(list, item);
        all.append(Event.ALARM).append(":").append(alarmAttr).append("=").append(alarm).append("\r\n");
        return all;
    }

    /**
     * To-do as text
     * @param list
     * @param item
     */
    private final StringBuffer toDoText(final ListInfo list, final ToDo item) {
        StringBuffer all = new StringBuffer("");
        String UID = fieldText(list, item, ToDo.UID, PIMItem.ATTR_NONE);
        if (UID.length() > 0 && UID.indexOf("unknown") == -1 || 
                !TextUtils.hasFlag(AppState.pimFlags, 1)) {
            all.append("UI=").append(list.title).append("|").append(UID).append("\r\n");
        } else {
            all.append("UI=").append("\r\n");
        }
        all.append(fieldEntries(item, ToDo.COMPLETED, -1));
        all.append(fieldEntries(item, ToDo.COMPLETION_DATE, 5));
        all.append(fieldEntries(item, ToDo.DUE, 5));
        all.append(fieldEntries(item, ToDo.NOTE, -1));
        all.append(fieldEntries(item, ToDo.SUMMARY, -1));
        if (supportsField(list, ToDo.PRIORITY)) {
            all.append("105:0=").append(priorityIndex(list, intValue(list, item, ToDo.PRIORITY, PIMItem.ATTR_NONE)))
                .append("\r\n");
        }
        return all;
    }

    /**
     * Returns the supported attributes of the PIM-Item as text
     * @param  list
     * @param  item
     * @return supported items
     */
    public final String toText(ListInfo list, final PIMItem item) {
        return buildItemText(list, item, 0);
    }

    /**
     * Returns the supported attributes of the PIM-Item as text
     * @param  list
     * @param  item
     * @param  action action of the item
     * @return supported items
     */
    private final String buildItemText(ListInfo list, final PIMItem item, final int action) {
        StringBuffer all = null;
        try {
            if (item instanceof Contact) {
                all = contactText(list, (Contact) item, action);
            } else if (item instanceof Event) {
                all = eventText(list, (Event) item);
            } else if (item instanceof ToDo) {
                all = toDoText(list, (ToDo) item);
            }
        } catch (Exception e) {
            TextUtils.log("getPIMItem(): " + e + "\n");
        }
        return all != null ? all.toString() : "";
    }

    /**
     * Keep only the characters of the given type
     * 0: digits, ':' and '.'
     * 1: digits, ':' and the phone number characters +*#PpWw
     * 5: remove leading zeros
     * 6: remove commas and semicolons
     * other: unchanged
     * @param data original data
     * @param flag filter type
     * @return subject
     */
    private String filterChars(final String data, final int flag) {
        String subject = data;
        try {
            switch (flag) {
            case 0:
                subject = "";
                for (int i1 = 0; i1 < data.length(); i1++) {
                    char hit = data.charAt(i1);
                    // The range '0' to ':' includes the colon.
                    if ((hit >= '0' && hit <= ':') || hit == '.') {
                        subject += hit;
                    }
                }
                break;
            case 1: /** phone */
                subject = "";
                for (int i1 = 0; i1 < data.length(); i1++) {
                    char hit = data.charAt(i1);
                    if ((hit >= '0' && hit <= ':') || hit == '+'
                            || hit == '*' || hit == '#' ||
                            hit == 'p' || hit == 'P' || hit == 'w' || hit == 'W') {
                        subject += hit;
                    }
                }
                break;
            case 5: /** remove all leading zeros */
                subject = "";
                boolean start = true;
                for (int i1 = 0; i1 < data.length(); i1++) {
                    char hit = data.charAt(i1);
                    // Only leading zeros are dropped; e.g. "0070" becomes "70", and "000" becomes
                    // empty.
                    if (hit != '0') {
                       start = false;
                    } else if (start) {
                       continue;
                    }
                    subject += hit;
                }
                break;
            case 6: /** remove all comma and semicolon */
                subject = "";
                for (int i1 = 0; i1 < data.length(); i1++) {
                    char hit = data.charAt(i1);
                    if (hit != ',' && hit != ';') {
                        subject += hit;
                    }
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
        }
        return subject;
    }

    /**
     * Cut a string to a maximum length
     * @param field string value
     * @param maxLength max. field length, -1 for none
     * @return checked value
     */
    private String truncate(final String field, final int maxLength) {
        String temp = field;
        if (temp != null && maxLength != -1 && temp.length() > maxLength) {
            temp = temp.substring(0, maxLength);
        }
        return temp;
    }

    /**
     * Check whether a text starting with a character below 0x500 contains
     * a character from 0x500 on
     * @param text text
     * @return true, if such a character was found
     */
    private boolean hasWideChars(String text) {
        boolean found = false;
        int length = text.length();
        boolean pimGroup2Model = HandsetCanvas.isIden && 
            TextUtils.getAppPropertyOr("IDEN_PIM_GROUP2", "i876,i877,i9").indexOf(HandsetCanvas.handsetModel) != -1;
        if (pimGroup2Model == false && text != null && 
                length > 0) {
            try {
                int limit = 0x0500;
                // Only text starting below U+0500 is scanned; models in IDEN_PIM_GROUP2 always
                // give false.
                if (text.charAt(0) < limit) {
                    for (int i1 = 0; i1 < length; i1++) {
                        if (text.charAt(i1) >= limit) {
                            found = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return found;
    }

    /**
     * Fill a contact from the vitem
     * @param iItem
     * @param iVitem
     * @param listIndex list index
     * @param action action of the vitem
     */
    private final void fillContact(final PIMItem iItem, final VItem iVitem,
            final int listIndex, final int action) throws IOException {
        ListInfo list = FolderList.getDb(PIM.CONTACT_LIST, listIndex);
        if (HandsetCanvas.isIden) {
            applyField(list, iItem, Contact.TEL, iVitem, 1, 20, action);
            applyField(list, iItem, 16777222, iVitem, 5, 4, action);
            applyField(list, iItem, Contact.EMAIL, iVitem, -1, -1, action);
            String formattedName = iVitem.getField(Contact.FORMATTED_NAME);
            putString(list, iItem, Contact.FORMATTED_NAME, PIMItem.ATTR_NONE,
                    new String(Utf8.encode(truncate(formattedName, 17))), action);
            applyField(list, iItem, 16777224, iVitem, 0, 15, action);
            int reminder = TextUtils.parseIntOrDefault(iVitem.getField(16777225), -1);
            if (reminder != -1) {
                putInt(list, iItem, 16777225, PIMItem.ATTR_NONE,
                    reminder + "", action);
            }
        } else if (listIndex == 0 && 
                (!HandsetCanvas.customFields || intValue(list, iItem, 16777216, PIMItem.ATTR_NONE) != 1)) {
            applyField(list, iItem, Contact.TEL, iVitem, 1, -1, action);
            if (HandsetCanvas.customFields && supportsField(list, 16777223)) {
                applyField(list, iItem, 16777223, iVitem, -1, -1, action);
            }
            applyField(list, iItem, Contact.EMAIL, iVitem, -1, -1, action);
            if (HandsetCanvas.extendedNames) {
                // move element 1 of NAME to FORMATTED_NAME
                String formattedName = iVitem.getAttr("106", "1").trim();
                iVitem.removeAttr("106", "1");
                iVitem.setValue("105", "0", formattedName);
                if (supportsField(list, Contact.NAME)) {
                    applyField(list, iItem, Contact.NAME, iVitem, 6, -1, action);
                }
                applyField(list, iItem, Contact.FORMATTED_NAME, iVitem, 6, -1, action);
            } else if (TextUtils.getAppPropertyBoolOr("USE_FN_N", false)) {
                applyField(list, iItem, Contact.NAME, iVitem, 6, -1, action);
                applyField(list, iItem, Contact.FORMATTED_NAME, iVitem, 6, -1, action);
            } else {
                applyField(list, iItem, supportsField(list, Contact.NAME) && !HandsetCanvas.formattedNameOnly ?
                        Contact.NAME : Contact.FORMATTED_NAME, iVitem, 6, -1, action);
            }
            String nickname = iVitem.getField(Contact.NICKNAME);
            if (nickname.length() > 0) {
                putString(list, iItem, Contact.NICKNAME, PIMItem.ATTR_NONE, nickname, action);
            } else {
                removeFieldValue(iItem, Contact.NICKNAME, PIMItem.ATTR_NONE);
            }
            putDate(list, iItem, Contact.BIRTHDAY, PIMItem.ATTR_NONE,
                    TextUtils.parseDateToMillis(iVitem.getField(Contact.BIRTHDAY), 6), action);
            applyField(list, iItem, Contact.ADDR, iVitem, -1, -1, action);
            if (HandsetCanvas.extendedNames && supportsField(list, 16777216)) {
                applyField(list, iItem, 16777216, iVitem, -1, -1, action);
            }
            applyField(list, iItem, Contact.NOTE, iVitem, -1, -1, action);
            applyField(list, iItem, Contact.ORG, iVitem, -1, -1, action);
            applyField(list, iItem, Contact.TITLE, iVitem, -1, -1, action);
            applyField(list, iItem, Contact.URL, iVitem, -1, -1, action);
        } else {
            applyField(list, iItem, Contact.TEL, iVitem, 1, -1, action);
            if (HandsetCanvas.customFields) {
                applyField(list, iItem, Contact.NAME, iVitem, 6, -1, action);
            } else {
                applyField(list, iItem, Contact.FORMATTED_NAME, iVitem, 6, -1, action);
            }
        }
    }

    /**
     * Fill an event from the vitem
     * @param iItem
     * @param iVitem
     * @param listIndex list index
     * @param action action of the vitem
     */
    private final void fillEvent(final PIMItem iItem, final VItem iVitem,
            final int listIndex, final int action) throws PIMException {
        ListInfo list = FolderList.getDb(PIM.EVENT_LIST, listIndex);
        String startText = iVitem.getField(Event.START);
        String endText = iVitem.getField(Event.END);
        long start = TextUtils.parseDateToMillis(startText, 5);
        long end = TextUtils.parseDateToMillis(endText, 5);
        // Start must not be after end; strict-PIM devices also reject equal times.
        if (start > end || (HandsetCanvas.strictPim && start == end)) {
            throw new PIMException(startText + " should be before " + endText);
        }
        if (HandsetCanvas.isIden && action == 2) {
            removeFieldValue(iItem, Event.END, PIMItem.ATTR_NONE);
        }
        putDate(list, iItem, Event.START, PIMItem.ATTR_NONE, start, action);
        putDate(list, iItem, Event.END, PIMItem.ATTR_NONE, end, action);
        String summary = iVitem.getField(Event.SUMMARY);
        if (summary.length() <= 0) {
            // An empty summary becomes "Meeting".
            summary = "Meeting";
        }
        // mark summaries containing wide characters
        summary = HandsetCanvas.isIden && hasWideChars(summary) ? '\u05d9' + summary : summary;
        putString(list, iItem, Event.SUMMARY, PIMItem.ATTR_NONE, summary, action);
        applyField(list, iItem, Event.LOCATION, iVitem, -1, -1, action);
        applyField(list, iItem, Event.NOTE, iVitem, -1, -1, action);
        int alarmAttr = TextUtils.getAppPropertyIntOr(list.type + "-" + Event.ALARM + "-ATTR", PIMItem.ATTR_NONE);
        int alarm = TextUtils.parseIntSafe(iVitem.getField(Event.ALARM));
        // The old alarm is always removed first; an alarm of zero or less leaves none.
        removeFieldValue(iItem, Event.ALARM, alarmAttr);
        if (alarm > 0) {
            String units = TextUtils.getAppPropertyOr(list.type + "-" + Event.ALARM + "-UNITS", "");
            if (units.length() <= 0) {
                // Without a units setting, custom-field devices store the alarm in hours, e.g. 120
                // minutes becomes 2.
                alarm /= HandsetCanvas.customFields ? 60 : 1;
            }
            putInt(list, iItem, Event.ALARM, alarmAttr, alarm + "", action);
            if (units.length() > 0) {
                // With a units setting the alarm stays in minutes and the unit field is set to 0.
                putInt(list, iItem, TextUtils.parseIntSafe(TextUtils.beforeChar(units, ':')), TextUtils.parseIntSafe(TextUtils.afterChar(units, ':')),
                        "0", action);
            }
        }
    }

    /**
     * Fill a to-do from the vitem
     * @param iItem
     * @param iVitem
     * @param listIndex list index
     * @param action action of the vitem
     */
    private final void fillToDo(PIMItem iItem, VItem iVitem, int listIndex, int action) {
        ListInfo list = FolderList.getDb(PIM.TODO_LIST, listIndex);
        applyField(list, iItem, ToDo.COMPLETED, iVitem, -1, -1, action);
        String strDate = iVitem.getField(ToDo.COMPLETION_DATE);
        long completionDate = TextUtils.parseDateToMillis(strDate, 5);
        putDate(list, iItem, ToDo.COMPLETION_DATE, PIMItem.ATTR_NONE, completionDate, action);
        strDate = iVitem.getField(ToDo.DUE);
        long due = TextUtils.parseDateToMillis(strDate, 5);
        putDate(list, iItem, ToDo.DUE, PIMItem.ATTR_NONE, due, action);
        applyField(list, iItem, ToDo.NOTE, iVitem, -1, -1, action);
        applyField(list, iItem, ToDo.SUMMARY, iVitem, -1, -1, action);
        int position = TextUtils.parseIntSafe(iVitem.getField(ToDo.PRIORITY));
        int priority = priorityValue(list, position);
        if (priority != -1) {
            putInt(list, iItem, ToDo.PRIORITY, PIMItem.ATTR_NONE, priority + "", action);
        }
    }

    /**
     * Fill the PIM-item with the values of the vitem
     * @param item    import values into this item
     * @param vitem   export values from this item
     * @param listIndex   list index
     */
    private final void fillItem(PIMItem item, VItem vitem, int listIndex) throws IOException {
        if (item == null) {
            throw new IOException("Null PIMItem arrived");
        }
        try {
            int action = TextUtils.parseIntSafe(vitem.getValue("$A"));
            if ("#=Contact".equals(vitem.header)) {
                fillContact(item, vitem, listIndex, action);
            } else if ("#=Meeting".equals(vitem.header)) {
                fillEvent(item, vitem, listIndex, action);
            } else if ("#=Task".equals(vitem.header)) {
                fillToDo(item, vitem, listIndex, action);
            }
        } catch (Exception e) {
            throw new IOException("fillPIMItem(): " + e);
        }
    }

    /**
     * Memorizes state of the item in the list entries
     * @param list
     * @param item
     * @param vitem
     */
    private void rememberItem(ListInfo list, PIMItem item, VItem vitem) {
        // In uidMode bit 1 no state is remembered.
        if (TextUtils.hasFlag(AppState.pimFlags, 1)) {
            return;
        }
        boolean initialMemo = TextUtils.hasFlag(AppState.syncMode, 64);
        int action = TextUtils.parseIntSafe(vitem.getValue("$A"));
        String UID = FolderList.stripPrefix(vitem.getValue("UI"));
        String recordId = vitem.getValue("ID");
        String hash = initialMemo ? "" : itemText(list, item, 2);
        ItemId updatedItem = null;
        // Deletes must not reach here; entries for them are removed in runModifications.
        if (action == 3) {
            TextUtils.log("*** addTo(DELETE): wrong action occurred");
            return;
        }
        int index = 0;
        while (index < list.items.size()) {
            ItemId deviceItem = (ItemId) list.items.elementAt(index);
            if (deviceItem.path.equals(recordId)) {
                updatedItem = deviceItem;
                break;
            }
            index++;
        }
        if (updatedItem != null) {
            // With options bit 64 an existing entry is kept unchanged; a new entry is still added
            // with empty text.
            if (!initialMemo) {
                updatedItem.title = UID;
                updatedItem.hash = hash;
                updatedItem.state = 1;
                updatedItem.lastAction = (byte) action;
            }
        }
        if (updatedItem == null) {
            updatedItem = new ItemId(UID, recordId, hash, 1, (byte) 1);
            list.items.addElement(updatedItem);
        }
    }

    /**
     * Remove the vitem with the given id from the vector
     * @param id
     * @param v
     * @return the removed vitem, null if not found
     */
    private VItem takeVItem(final String id, final Vector v) {
        int size = v.size();
        for (int i1 = 0; i1 < size; ++i1) {
            VItem vitem = (VItem) v.elementAt(i1);
            if (id.equals(FolderList.stripPrefix(vitem.getValue("UI")))) {
                v.removeElementAt(i1);
                return vitem;
            }
        }
        return null;
    }

    /**
     * Apply modified / deleted items and insert new items into the PIM lists
     * @param listType list type
     * @param modVec vitems to modify or delete, one vector per list
     * @param insVec vitems to insert, one vector per list
     */
    public final void runModifications(final int listType, final Vector[] modVec, final Vector[] insVec) {
        try {
            if ((insVec == null || insVec.length <= 0) && (modVec == null || modVec.length <= 0)) {
                throw new PIMException("No data arrived");
            }
            int cntInserted = 0;
            int cntModified = 0;
            int errorCode = -1;
            VItem vitem = null;
            SyncStats stats = AppState.report != null ? AppState.report.stats : null;
            for (int listIndex = 0; (modVec != null && listIndex < modVec.length); listIndex++) {
                int size = modVec[listIndex].size();
                if (size <= 0) {
                    continue;
                }
                ListInfo list = FolderList.getDb(listType, listIndex);
                // The counts are per list, compared with this list's size below.
                cntModified = 0;
                ProgressCanvas canvas = PopupDialog.getCanvas();
                int oldState = canvas != null ? canvas.getScreen() : 0;
                // Blocking is raised only while opening the list and always restored, even when
                // opening fails.
                FolderList.setBlocking(true, canvas, oldState, listType);
                PIMList pimList;
                try {
                    pimList = openList(list);
                } finally {
                    FolderList.setBlocking(false, canvas, oldState, listType);
                }
                try {
                    Enumeration en = pimList.items();
                    while (en.hasMoreElements()) {
                        try {
                            if (FolderList.aborted) {
                                return;
                            }
                            // Stops scanning the list once every vitem of this list has been
                            // matched.
                            if (modVec[listIndex].size() <= 0) {
                                break;
                            }
                            errorCode = 0;
                            PIMItem iItem = (PIMItem) en.nextElement();
                            // Each device item is matched to a vitem by its UID; the match is
                            // removed from modVec so it is handled once.
                            String localUid = fieldText(list, iItem, FolderList.uidField(listType), PIMItem.ATTR_NONE);
                            vitem = takeVItem(localUid, modVec[listIndex]);
                            if (vitem == null) {
                                continue;
                            }
                            int action = TextUtils.parseIntSafe(vitem.getValue("$A"));
                            switch (listType) {
                            case PIM.CONTACT_LIST:
                                if (stats != null) {
                                    stats.contacts++;
                                }
                                switch (action) {
                                case 2:
                                    fillItem(iItem, vitem, list.index);
                                    rememberItem(list, commitItem(list, pimList, iItem, action), vitem);
                                    cntModified++;
                                    errorCode = -1;
                                    if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
                                        ReportForm.counts.contacts++;
                                    }
                                    break;
                                case 3:
                                    {
                                        ((ContactList) pimList).removeContact((Contact) iItem);
                                        int index = FolderList.findItemIndex(list.items, localUid);
                                        if (index != -1) {
                                            list.items.removeElementAt(index);
                                        } else {
                                            TextUtils.log("***Contact not removed from list\n");
                                        }
                                        cntModified++;
                                        errorCode = -1;
                                        if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
                                            ReportForm.counts.contacts++;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                                }
                                break;
                            case PIM.EVENT_LIST:
                                if (stats != null) {
                                    stats.events++;
                                }
                                switch (action) {
                                case 2:
                                    fillItem(iItem, vitem, list.index);
                                    rememberItem(list, commitItem(list, pimList, iItem, action), vitem);
                                    cntModified++;
                                    errorCode = -1;
                                    if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
                                        ReportForm.counts.calendarItems++;
                                    }
                                    break;
                                case 3:
                                    {
                                        ((EventList) pimList).removeEvent((Event) iItem);
                                        int index = FolderList.findItemIndex(list.items, localUid);
                                        if (index != -1) {
                                            list.items.removeElementAt(index);
                                        } else {
                                            TextUtils.log("***Event not removed from list\n");
                                        }
                                        cntModified++;
                                        errorCode = -1;
                                        if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
                                            ReportForm.counts.calendarItems++;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                                }
                                break;
                            case PIM.TODO_LIST:
                                if (stats != null) {
                                    stats.todos++;
                                }
                                switch (action) {
                                case 2:
                                    fillItem(iItem, vitem, list.index);
                                    rememberItem(list, commitItem(list, pimList, iItem, action), vitem);
                                    cntModified++;
                                    errorCode = -1;
                                    if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
                                        ReportForm.counts.calendarItems++;
                                    }
                                    break;
                                case 3:
                                    {
                                        ((ToDoList) pimList).removeToDo((ToDo) iItem);
                                        int index = FolderList.findItemIndex(list.items, localUid);
                                        if (index != -1) {
                                            list.items.removeElementAt(index);
                                        } else {
                                            TextUtils.log("***Todo not removed from list\n");
                                        }
                                        cntModified++;
                                        errorCode = -1;
                                        if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
                                            ReportForm.counts.calendarItems++;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                                }
                                break;
                            default:
                                break;
                            }
                        } catch (Exception e) {
                            // A message containing PIM_COMMIT_ERROR after its first character
                            // gives code 1; other failures report 0.
                            if (e.getMessage() != null
                                    && e.getMessage().indexOf(TextUtils.getAppPropertyOr("PIM_COMMIT_ERROR", "0x80000021")) > 0) {
                                errorCode = 1;
                            }
                            TextUtils.log("Mod4PIMrun(mod): " + e + "\n");
                        }
                        // Only failed vitems are reported, as "ID:code".
                        if (errorCode != -1) {
                            FolderList.deletedIds.addElement(vitem.getValue("ID") + ":" + errorCode);
                        }
                    }
                    if (size > 0) {
                        TextUtils.log(size + " arrived\n");
                        TextUtils.log(cntModified + " modified\n");
                    }
                    if (size != cntModified) {
                        TextUtils.log("*** not all vitems was proceeded");
                    }
                } finally {
                    // In static mode the list stays open for later use.
                    closeListIf(list, PimSync.reopenPimLists);
                }
            }
            for (int listIndex = 0; (insVec != null && listIndex < insVec.length); listIndex++) {
                int size = insVec[listIndex].size();
                if (size <= 0) {
                    continue;
                }
                ListInfo list = FolderList.getDb(listType, listIndex);
                cntInserted = 0;
                ProgressCanvas canvas = PopupDialog.getCanvas();
                int oldState = canvas != null ? canvas.getScreen() : 0;
                FolderList.setBlocking(true, canvas, oldState, listType);
                PIMList pimList;
                try {
                    pimList = openList(list);
                } finally {
                    FolderList.setBlocking(false, canvas, oldState, listType);
                }
                try {
                    for (int index = 0; index < size; index++) {
                        if (FolderList.aborted) {
                            return;
                        }
                        errorCode = 0;
                        vitem = (VItem) insVec[listIndex].elementAt(index);
                        // A length is never negative, so this check never skips an item.
                        if (vitem.getValue("ID").length() < 0) {
                            TextUtils.log("*** item without ruid arrived for inserting\n");
                            continue;
                        }
                        TextUtils.parseIntSafe(vitem.getValue("$A"));
                        try {
                            if (FolderList.aborted) {
                                return;
                            }
                            switch (listType) {
                            case PIM.CONTACT_LIST:
                                {
                                    if (stats != null) {
                                        stats.contacts++;
                                    }
                                    Contact contact = ((ContactList) pimList).createContact();
                                    fillItem(contact, vitem, list.index);
                                    PIMItem committedContact = commitItem(list, pimList, contact, 1);
                                    String UID = fieldText(list, committedContact, Contact.UID, PIMItem.ATTR_NONE);
                                    // An empty UID after commit counts as a failed insert.
                                    if (UID.length() <= 0) {
                                        throw new PIMException("* Item not commited while inserting");
                                    }
                                    // The new device UID is stored in the vitem before it is
                                    // remembered.
                                    vitem.setValue("UI", "", UID);
                                    rememberItem(list, committedContact, vitem);
                                    cntInserted++;
                                    errorCode = -1;
                                    if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
                                        ReportForm.counts.contacts++;
                                    }
                                    break;
                                }
                            case PIM.EVENT_LIST:
                                {
                                    if (stats != null) {
                                        stats.events++;
                                    }
                                    Event event = ((EventList) pimList).createEvent();
                                    fillItem(event, vitem, list.index);
                                    PIMItem committedEvent = commitItem(list, pimList, event, 1);
                                    String UID = fieldText(list, committedEvent, Event.UID, PIMItem.ATTR_NONE);
                                    if (UID.length() <= 0) {
                                        throw new PIMException("* Item not commited while inserting");
                                    }
                                    vitem.setValue("UI", "", UID);
                                    rememberItem(list, committedEvent, vitem);
                                    cntInserted++;
                                    errorCode = -1;
                                    if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
                                        ReportForm.counts.calendarItems++;
                                    }
                                    break;
                                }
                            case PIM.TODO_LIST:
                                {
                                    if (stats != null) {
                                        stats.todos++;
                                    }
                                    ToDo todo = ((ToDoList) pimList).createToDo();
                                    fillItem(todo, vitem, list.index);
                                    PIMItem committedToDo = commitItem(list, pimList, todo, 1);
                                    String UID = fieldText(list, committedToDo, ToDo.UID, PIMItem.ATTR_NONE);
                                    if (UID.length() <= 0) {
                                        throw new PIMException("* Item not commited while inserting");
                                    }
                                    vitem.setValue("UI", "", UID);
                                    rememberItem(list, committedToDo, vitem);
                                    cntInserted++;
                                    errorCode = -1;
                                    if (!TextUtils.hasFlag(AppState.syncMode, 8) && ReportForm.counts != null) {
                                        ReportForm.counts.calendarItems++;
                                    }
                                    break;
                                }
                            default:
                                break;
                            }
                        } catch (Exception e) {
                            if (e.getMessage() != null
                                    && e.getMessage().indexOf(TextUtils.getAppPropertyOr("PIM_COMMIT_ERROR", "0x80000021")) > 0) {
                                errorCode = 1;
                            }
                            TextUtils.log("Mod4PIMrun(ins): " + e + "\n");
                        }
                        if (errorCode != -1) {
                            FolderList.deletedIds.addElement(vitem.getValue("ID") + ":" + errorCode);
                        }
                    }
                } finally {
                    closeListIf(list, PimSync.reopenPimLists);
                }
                if (size > 0) {
                    TextUtils.log(size + " arrived\n");
                    TextUtils.log(cntInserted + " added\n");
                }
            }
        } catch (Exception e) {
            TextUtils.log("Mod4PIMrun.run(): " + e + "\n");
        }
    }
}
