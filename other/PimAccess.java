/*
 * Converts PIM contacts, events and to-dos into line-based text records and writes incoming text
 * records back onto PIM items. On the write path, runModifications opens each store's list through
 * openList. It matches updates and deletes to existing items through findContext, fills items
 * through fillItem and the per-type apply methods, commits them with commitItem and stores their
 * text through recordItem. On the read path, buildText picks a per-type text builder, which emits
 * each field through formatAttributes and formatField. Every method shares the list handle and
 * open flag kept in the RZ record; when reopenPimLists is set, the list is closed after each store
 * pass and reopened on the next call.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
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

//Reads and modifies items of the PIM lists
public class PimAccess {
    //Reopen the PIM lists for every operation instead of keeping them open
    public static final boolean reopenPimLists=
            MC.I("REOPEN_PIMLISTS",CI.V||CI.W_2);
    //Delay before committing an item to the PIM list; in milliseconds
    private static final int itemDelay=MC.B("ITEM_DELAY",0);

    //Constructor
    public PimAccess() {
        // Both settings are static, so the constructor only logs which list mode and item delay
        // are in force; it keeps no state of its own.
        MC.J("openPIMList() mode: "+(reopenPimLists?"open/close":"static"));
        if (itemDelay>0) MC.J("ITEM_DELAY: "+itemDelay);
    }

    /**
     * Probes whether a list of this type can be opened in this mode by opening it and closing it
     * at once. It returns true on success. A SecurityException is rethrown so the caller sees a
     * permission refusal, while any other exception is logged and yields false.
     */
    public final static boolean checkAvailability(int type, int mode) {
        boolean result=false;
        try {
            // The list is closed straight away, so the probe never holds a handle that openList
            // would later have to deal with.
            PIM.getInstance().openPIMList(type,mode).close();
            result=true;
        } catch (SecurityException se) {
            throw se;
        } catch (Exception e) {
            MC.J("checkAvialibilty(): "+e);
        }
        return result;
    }

    /**
     * Asks the list already held in lRec.C, so openList must have run for this record before any
     * support check.
     */
    private static boolean isFieldSupported(RZ lRec, int field) {
        return lRec.C.isSupportedField(field);
    }

    /**
     * Accepts a field and attribute pair when any of four tests passes, checked left to right with
     * short-circuiting. First, the string MC.C returns for the key lRec.I+"-"+field (default
     * empty) contains ","+attr+",". Second, the field number is at least 16777216. Third, the
     * attribute exceeds 1024. Fourth, the open list reports support: for the field alone when attr
     * is 0, otherwise for that attribute. For attr 8 the first test needs ",8," somewhere in that
     * string. Only the last test touches the list handle.
     */
    private static boolean isSupportedValue(RZ lRec, int field, int attr) {
        return MC.C(""+lRec.I+"-"+field,"")
                .indexOf(","+attr+",")>-1||field>=16777216||
                attr>1024||(attr==0?lRec.C.isSupportedField(field):
                lRec.C.isSupportedAttribute(field,attr));
    }

    /**
     * Returns the list held in lRec and opens it only when there is no handle, when the open flag
     * lRec.F is false, or when reopenPimLists is set. In static mode the mode in lRec.D is forced
     * to READ_WRITE, so one long-lived handle serves both reads and writes; in reopen mode the
     * caller's mode is kept.
     */
    public final PIMList openList(RZ lRec) throws PIMException {
        lRec.D=reopenPimLists?lRec.D:PIM.READ_WRITE;
        PIM pim=PIM.getInstance();
        if ((lRec.C==null)||(!lRec.F)||reopenPimLists) {
            // When lRec.Z is 0 or less, the default list of type lRec.I is opened. Otherwise the
            // name at index 1 of listPIMLists for that type is used, which needs at least two
            // lists of that type to exist.
            lRec.C=lRec.Z<=0?
                pim.openPIMList(lRec.I,lRec.D):
                pim.openPIMList(lRec.I,lRec.D,PIM.getInstance()
                .listPIMLists(lRec.I)[1]);
            // The flag is set only when a handle was obtained, so a failed open is retried on the
            // next call.
            if (lRec.C!=null) lRec.F=true;
        }
        // Callers never receive null: a missing handle is turned into a PIMException that names
        // lRec.B.
        if (lRec.C==null)
            throw new PIMException(lRec.B+" not opened");
        return lRec.C;
    }

    /**
     * Close errors are ignored. The handle and flag are always cleared so the next openList(RZ) reopens.
     */
    public final void closeList(RZ lRec) {
        try {
            // A null lRec.C makes close() throw NullPointerException, which the same empty catch
            // absorbs.
            lRec.C.close();
        } catch (Exception e) {
        }
        lRec.F=false;
        lRec.C=null;
    }

    /**
     * runModifications calls this after each store pass with reopenPimLists as the condition, so
     * in static mode the list stays open for the next openList.
     */
    public final void closeListIf(RZ lRec, boolean cond) {
        if (cond) closeList(lRec);
    }

    /**
     * Renders one value of a field as text lines of the form field:attr=value plus CRLF, choosing
     * the getter from the data type the item's own list reports. Any failure, including an
     * unsupported type, is caught and returns what was built so far: empty for single-value types,
     * possibly a partial set of lines for string arrays.
     */
    private String formatField(PIMItem item, int field, int attr, int valindx,
            int dateformat) {
        String s="";
        try {
            PIMList pl=item.getPIMList();
            int t=pl.getFieldDataType(field);
            switch (t) {
                // Booleans are written as 1 or 0.
                case PIMItem.BOOLEAN:
                    s=field+":"+attr+"="+
                            (item.getBoolean(field,valindx)?"1":"0")+"\r\n";
                    break;
                case PIMItem.DATE:
                    // The date is formatted by MC.I with the caller's code; the text builders pass
                    // 2 for event and to-do dates and 3 for birthdays.
                    long ld=item.getDate(field,valindx);
                    s=field+":"+attr+"="+
                            MC.I(ld,dateformat)+"\r\n";
                    break;
                case PIMItem.INT:
                    s=field+":"+attr+"="+
                            item.getInt(field,valindx)+"\r\n";
                    break;
                case PIMItem.STRING:
                    // A null string becomes an empty value rather than the text null.
                    s=item.getString(field,valindx);
                    s=field+":"+attr+"="+
                            (s==null?"":s)+"\r\n";
                    break;
                // Each supported array element becomes its own line keyed by element index rather
                // than attribute. For a contact and field number 100 the attribute is appended to
                // the field as field-attr, so attribute 8 at element 3 reads 100-8:3=value. Null
                // elements give empty values.
                case PIMItem.STRING_ARRAY:
                    String sa[]=item.getStringArray(field,valindx);
                    String attrAdd=(item instanceof Contact&&field==100)?
                        "-"+attr:"";
                    if (sa!=null) //Get elements; use field descriptions
                        for (int i=0; i<sa.length; i++)
                            if (pl.isSupportedArrayElement(field,i))
                                s+=field+attrAdd+":"+i+"="
                                        +(sa[i]!=null?sa[i]:"")+"\r\n";
                    break;
                default:
                    throw new PIMException(
                            "Field type "+t+" not supported yet");
            }
        } catch (Exception e) {
        }
        return s;
    }

    // Convert PIM Item to text item
    public final String itemText(RZ lRec, PIMItem item,
            int dateformat) {
        // Passes the built text through MC.A before returning it; toText returns buildText's
        // result without that step and with format 0.
        return MC.A(buildText(lRec,item,dateformat));
    }

    /**
     * True only for a Contact whose preferred index for the field is not -1; other item types and
     * any exception give false.
     */
    private static boolean hasPreferred(PIMItem item, int field) {
        boolean result=false;
        if (item instanceof Contact)
            try {
                result=((Contact) item).getPreferredIndex(field)>-1;
            } catch (Exception e) {
            }
        return result;
    }

    /**
     * Emits every value of the field through formatField, with the preferred flag masked out of
     * the attribute when the contact has a preferred value for that field. A null item is turned
     * into an exception that the catch absorbs, so the result is empty, as it is for a field with
     * no values.
     */
    private String formatAttributes(PIMItem item, int field, int dateformat) {
        String s="";
        try {
            if (item==null)
                throw new PIMException("Null item arrived");
            int count=item.countValues(field);
            if (count<=0) return s;
            // A single value is emitted whatever its attribute, including 0.
            if (count==1) {
                int attval=item.getAttributes(field,0);
                //Drop the preferred flag
                if (hasPreferred(item,field)) attval &=~Contact.ATTR_PREFERRED;
                s+=formatField(item,field,attval,0,dateformat);
            } else
                for (int i=0; i<count; i++) {
                    int attval=item.getAttributes(field,i);
                    //Drop the preferred flag
                    if (hasPreferred(item,field))
                        attval &=~Contact.ATTR_PREFERRED;
                    // Because attval is nonzero here, one of the 32 tested bits is set, so the
                    // loop calls formatField once with the whole attval and then breaks. For
                    // example, attval 10 stops at mask 2 and emits one line with attribute 10.
                    if (attval!=0) {
                        for (long mask=1; mask<0x100000000L; mask=mask<<1)
                            if ((attval&mask)!=0) {
                                s+=formatField(item,field,attval,i,dateformat);
                                break;
                            }
                    } else
                        s+=formatField(item,field,attval,i,dateformat);
                }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Moves lines from src into dst in the sequence given by order. For each order entry it takes
     * the first src line whose key, obtained through MC.I from the part at '=', equals that entry,
     * and removes that line from src. Lines left over are appended afterwards in their original
     * order. Example: order {A,B} and src lines keyed B, C, A give A, B, C. src keeps only the
     * unmatched lines afterwards.
     */
    private void reorderFields(Vector dst, Vector src, int order[]) {
        String val;
        int indx;
        for (int i=0; i<order.length; i++)
            for (int j=0; j<src.size(); j++) {
                val=(String) src.elementAt(j);
                indx=MC.I(MC.I(val,'='));
                if (order[i]==indx) {
                    dst.addElement(val);
                    src.removeElementAt(j);
                    break;
                }
            }
        for (int j=0; j<src.size(); j++)
            dst.addElement(src.elementAt(j));
    }

    /**
     * Writes the incoming lines for one field from tc onto the item. transcoding selects a
     * filterString mode (-1 for none) and restriction a maximum length (-1 for none). String-array
     * fields are rebuilt per attribute, and result holds the outcome of the last attribute that
     * had a non-blank value. For other fields, result is true when any line was stored. All
     * exceptions are swallowed and leave the result as it stood.
     */
    private boolean applyField(RZ lRec, PIMItem item, int field,
            TC tc, int transcoding, int restriction,
            int action) {
        boolean result=false;
        try {
            int t=item.getPIMList().getFieldDataType(field);
            if (PIMItem.STRING_ARRAY==t) { //Special process
                boolean post3=item instanceof Contact;
                // The attribute list comes from MC.C under lRec.I-field. Its default is
                // ",0,512,8," for a contact address field and ",0," otherwise. The outer commas
                // are stripped before the entries are read one by one into attarr.
                String s1=MC.C(""+lRec.I+"-"+field,
                        ","+(post3&&field==Contact.ADDR?
                    "0,512,8":"0")+",");
                s1=s1.substring(1,s1.length()-1);
                int attarr[]=new int[MC.I(s1,new char[] {','})+1];
                for (int k=0; k<attarr.length; k++) {
                    attarr[k]=MC.I(MC.I(s1,new char[] {','},k));
                    // With several attributes the text key is field-attr, matching what
                    // formatField writes for field 100; with one attribute it is just the field
                    // number.
                    Vector v=MC.I(
                            tc.Z(""+field+(
                            attarr.length>1?"-"+attarr[k]:"")),
                            "\r\n"); //All values of this field and attribute
                    int attsize=v.size();
                    int index[]=new int[attsize];
                    if (attsize>0) {
                        for (int i=0; i<attsize; i++)
                            index[i]=MC.I(MC.I((String) v
                                    .elementAt(i),'='));
                        v=MC.I(index,v,false);
                        // Slot 0 of index and values is reserved for the field number with an
                        // empty value, so both arrays hold one more entry than there are lines.
                        // addStringArrayValues reads fields[0] as the field and fields[1..] as
                        // element indices.
                        attsize++;
                        index=new int[attsize];
                        String values[]=new String[attsize];
                        String sitem;
                        String sarg;
                        // nn stays true while every value is null, empty or a single space. An
                        // all-blank set still clears the old value below but adds nothing.
                        boolean nn=true;
                        for (int i=0; i<attsize; i++)
                            if (i==0) {
                                index[0]=field;
                                values[0]="";
                            } else {
                                sitem=(String) v.elementAt(i-1);
                                sarg=MC.D(sitem);
                                if (transcoding!=-1)
                                    sarg=filterString(sarg,transcoding);
                                index[i]=MC.I(MC.B(sitem));
                                values[i]=truncate(sarg,restriction);
                                if (values[i]!=null&&values[i].length()>0&&
                                        !" ".equals(values[i])) nn=false;
                            }
                        // The old value with this attribute is removed before adding, so
                        // re-sending an array replaces it rather than adding a second copy.
                        removeValue(item,field,attarr[k]);
                        //Also build the formatted name from the name values
                        if (CI.z&&post3&&field==Contact.NAME&&
                                isFieldSupported(lRec,Contact.FORMATTED_NAME)&&
                                !MC.I("USE_FN_N",false)) {
                            removeValue(item,Contact.FORMATTED_NAME,0);
                            int l=values.length;
                            applyStringField(lRec,item,Contact.FORMATTED_NAME,
                                    0,(l>2&&values[2]!=null?
                                values[2]+" ":"")+
                                        (l>1&&values[1]!=null?
                                    values[1]:""),1);
                        }
                        if (!nn)
                            result=addStringArrayValues(
                                    lRec,item,index,attarr[k],values);
                    }//if attsize>0
                }
            } else {
                // v holds every incoming line for this field, and count is how many values the
                // item already stores; both feed the clearing rule below.
                Vector v=MC.I(tc.Z(""+field),"\r\n");
                int vsize=v.size();
                int count=item.countValues(field);
                int index[]=new int[vsize];
                if (vsize>0) {
                    // Under CI.b the lines are reordered so the mobile, home, work, fax and other
                    // attributes come first in that order. Otherwise each line's key is collected
                    // into index and the lines are reordered by MC.I using those keys.
                    if (CI.b) {
                        Vector dst=new Vector();
                        int order0[]=new int[] {Contact.ATTR_MOBILE,
                                    Contact.ATTR_HOME,Contact.ATTR_WORK,
                                    Contact.ATTR_FAX,Contact.ATTR_OTHER};
                        reorderFields(dst,v,order0);
                        v=dst;
                    } else {
                        for (int i=0; i<vsize; i++) {
                            String sarg=(String) v.elementAt(i);
                            index[i]=MC.I(MC.I(sarg,'='));
                        }
                        v=MC.I(index,v,false);
                    }
                }
                // When incoming values exist and the item already holds two or more, every stored
                // value is cleared first. The update action is then turned into add: after the
                // first added value, an update would find that value by its attribute and
                // overwrite it, so several incoming lines with the same attribute would collapse
                // into one.
                // The same is done when two or more values arrive.
                if (vsize>0&&count>1||vsize>1) {
                    removeExtraValues(item,field);
                    if (action==2) action=1;
                }
                // Each line is split at '=' into an attribute and a value. Strings are filtered
                // and truncated before storing, while booleans and ints pass through unchanged.
                // Each typed call sits to the left of ||result, so it always runs and one failed
                // line does not stop the later ones.
                for (int i=0; i<vsize; i++) {
                    String sarg=(String) v.elementAt(i);
                    int attr=MC.I(MC.I(sarg,'='));
                    sarg=MC.Z(sarg,'=');
                    switch (t) {
                        case PIMItem.BOOLEAN:
                            result=applyBooleanField(lRec,item,field,
                                    attr,sarg,action)||result;
                            break;
                        case PIMItem.INT:
                            result=applyIntField(lRec,item,field,
                                    attr,sarg,action)||result;
                            break;
                        case PIMItem.STRING:
                            sarg=filterString(sarg,transcoding);
                            sarg=truncate(sarg,restriction);
                            result=applyStringField(lRec,item,field,
                                    attr,sarg,action)||result;
                            break;
                        // Any other data type throws, which ends the remaining lines for this
                        // field through the outer catch.
                        default:
                            throw new PIMException(
                                    "Unsupported field type arrived");
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Commits the item and returns its UID read back with attribute 0. On any failure a new item
     * (one without a UID before the commit) is removed from the open list before the error is
     * rethrown; a stored item whose update fails is kept.
     */
    private String commitItem(RZ lRec, PIMItem item, int field)
            throws PIMException {
        boolean isNew=fieldText(lRec,item,field,0).length()==0;
        try {
            // The delay applies only under CI.U with a positive ITEM_DELAY; an interrupted sleep
            // is ignored and the commit still happens.
            if (CI.U)
                try {
                    if (itemDelay>0) Thread.sleep(itemDelay);
                } catch (Exception e) {
                }
            item.commit();
            // The UID is read back after commit because a new item only gets its identifier once
            // committed; runModifications stores it as the record's key.
            return fieldText(lRec,item,field,0);
        } catch (Exception e) {
            // Removal uses the list in lRec.C, so the handle must still be open here. An exception
            // thrown by the removal propagates in place of the commit error.
            PIMList t=lRec.C;
            if (isNew) {
                if (item instanceof Contact)
                    ((ContactList) t)
                            .removeContact((Contact) item);
                else if (item instanceof Event)
                    ((EventList) t)
                            .removeEvent((Event) item);
                else if (item instanceof ToDo)
                    ((ToDoList) t)
                            .removeToDo((ToDo) item);
            }
            // Only the message of the original exception survives; a null message becomes the text
            // null.
            throw new PIMException(""+e.getMessage());
        }
    }

    /**
     * Finds the index of the value whose attribute, with the preferred flag masked off, equals
     * attr exactly, or -1 when none does. A single value matches only on equality; with several
     * values the first exact match wins. Example: values with attributes 8, 16 and 0 give index 1
     * for attr 16, index 2 for attr 0, and -1 for attr 4.
     */
    private static int findValueIndex(PIMItem item, int field, int attr) {
        int indx=0;
        try {
            int count=item.countValues(field);
            if (count<=0)
                indx=-1;
            else if (count==1) {
                int attval=item.getAttributes(field,0);
                //Обработка предпочтительного
                if (hasPreferred(item,field))
                    attval &=~Contact.ATTR_PREFERRED;
                indx=attr==attval?0:-1;
            } else {
                boolean found=false;
                for (int i=0; i<count&&!found; i++)
                    try {
                        int attval=item.getAttributes(field,i);
                        //Обработка предпочтительного
                        if (hasPreferred(item,field))
                            attval &=~Contact.ATTR_PREFERRED;
                        // A zero attribute matches only a requested 0. For a nonzero attribute the
                        // bit loop reaches a set bit and then still requires the whole attribute
                        // to equal attr, so partly overlapping bits never match.
                        if (attval==0&&attval==attr) {
                            indx=i;
                            found=true;
                            break;
                        } else
                            for (long mask=1; mask<0x100000000L; mask=mask<<1)
                                if (((attval&mask)!=0)&&attval==attr) {
                                    indx=i;
                                    found=true;
                                    break;
                                }
                    } catch (Exception exc) {
                    }
                if (!found) indx=-1;
            }
        } catch (Exception e) {
        }
        return indx;
    }

    /**
     * Removes at most one value, the first whose attribute equals attr exactly, and reports
     * whether it did; values with other attributes stay.
     */
    private static boolean removeValue(PIMItem item, int field, int attr) {
        boolean result=false;
        try {
            int i=findValueIndex(item,field,attr);
            if (i!=-1) {
                item.removeValue(field,i);
                result=true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Removes every value of the field, working from the last index down so the lower indices stay
     * valid during removal; true when at least one value was removed.
     */
    private static boolean removeExtraValues(PIMItem item, int field) {
        boolean result=false;
        try {
            int count=item.countValues(field);
            if (count>0)
                for (int i=count-1; i>-1; i--) {
                    item.removeValue(field,i);
                    result=true;
                }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the string value whose attribute equals attr. It returns empty text when the pair is
     * unsupported, the value is absent or null, or reading fails. With a null lRec the support
     * check is skipped and the item is read directly.
     */
    public final static String fieldText(RZ lRec, PIMItem item,
            int field, int attr) {
        String val="";
        boolean fsupported=true;
        try {
            if (lRec!=null)
                fsupported=isSupportedValue(lRec,field,attr);
            if (fsupported) {
                int i=findValueIndex(item,field,attr);
                if (i!=-1) val=item.getString(field,i);
            }
        } catch (Exception e) {
        }
        return val!=null?val:"";
    }

    /**
     * Same lookup as fieldText, for dates. It returns 0 when absent, unsupported or failing, which
     * isItemOutOfRange treats as not set.
     */
    private static long getDateValue(RZ lRec, PIMItem item,
            int field, int attr) {
        long val=0;
        boolean fsupported=true;
        try {
            if (lRec!=null)
                fsupported=isSupportedValue(lRec,field,attr);
            if (fsupported) {
                int i=findValueIndex(item,field,attr);
                if (i!=-1) val=item.getDate(field,i);
            }
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Returns -1 when the value is absent, unsupported or unreadable. Callers such as contactText
     * and getUnitIndex treat -1 as no value.
     */
    private static int getIntValue(RZ lRec, PIMItem item, int field, int attr) {
        int val=-1;
        boolean fsupported=true;
        try {
            if (lRec!=null)
                fsupported=isSupportedValue(lRec,field,attr);
            if (fsupported) {
                int i=findValueIndex(item,field,attr);
                if (i!=-1) val=item.getInt(field,i);
            }
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Any text other than "0" becomes true, so "1" and "yes" both store true. Failures are
     * rethrown as IOException, which applyBooleanField absorbs.
     */
    private static boolean addBooleanValue(PIMItem item, int field,
            int attr, String sd)
            throws IOException {
        boolean val=false;
        try {
            boolean d="0".equals(sd)?false:true;
            item.addBoolean(field,attr,d);
            val=true;
        } catch (Exception e) {
            throw new IOException(""+e);
        }
        return val;
    }

    /**
     * Overwrites the value whose attribute equals attr, or adds one when none matches, so repeated
     * updates with the same attribute keep a single value.
     */
    private static boolean updateBooleanValue(PIMItem item, int field,
            int attr, String sd)
            throws IOException {
        boolean val=false;
        try {
            boolean d="0".equals(sd)?false:true;
            int i=findValueIndex(item,field,attr);
            if (i==-1)
                item.addBoolean(field,attr,d);
            else
                item.setBoolean(
                        field,i,attr,d);
            val=true;
        } catch (Exception e) {
            throw new IOException(""+e);
        }
        return val;
    }

    /**
     * Chooses among remove, update and add. Null, empty text or a single space removes the value
     * with this attribute; action 2 updates; any other action adds. It returns true only when a
     * value was written, so a removal or an unsupported pair returns false.
     */
    private static boolean applyBooleanField(RZ lRec, PIMItem item,
            int field, int attr, String sd, int action) {
        boolean val=false;
        boolean del=!(sd!=null&&sd.length()>0&&!" ".equals(sd));
        try {
            if (!isSupportedValue(lRec,field,attr))
                throw new IOException("Not supported");
            if (del)
                removeValue(item,field,attr);
            else
            if (action==2)
                val=updateBooleanValue(item,field,attr,sd);
            else
                val=addBooleanValue(item,field,attr,sd);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Text that is not an integer makes parseInt fail; the failure is reported as IOException and
     * ends as false in applyIntField.
     */
    private static boolean addIntValue(PIMItem item, int field,
            int attr, String sd)
            throws IOException {
        boolean val=false;
        try {
            int d=Integer.parseInt(sd);
            item.addInt(field,attr,d);
            val=true;
        } catch (Exception e) {
            throw new IOException(""+e);
        }
        return val;
    }

    /**
     * Like updateBooleanValue for ints. The text is parsed before the lookup, so bad text never
     * alters the item.
     */
    private static boolean updateIntValue(PIMItem item, int field,
            int attr, String sd)
            throws IOException {
        boolean val=false;
        try {
            int d=Integer.parseInt(sd);
            int i=findValueIndex(item,field,attr);
            if (i==-1)
                item.addInt(field,attr,d);
            else
                item.setInt(field,i,
                        attr,d);
            val=true;
        } catch (Exception e) {
            throw new IOException(""+e);
        }
        return val;
    }

    /**
     * Same remove, update or add choice as applyBooleanField, for int values. For example, "15"
     * with action 2 sets the existing value with this attribute to 15, or adds it when there is
     * none.
     */
    private static boolean applyIntField(RZ lRec, PIMItem item,
            int field, int attr, String sd, int action) {
        boolean val=false;
        boolean del=!(sd!=null&&sd.length()>0&&!" ".equals(sd));
        try {
            if (!isSupportedValue(lRec,field,attr))
                throw new IOException("Not supported");
            if (del)
                removeValue(item,field,attr);
            else
            if (action==2)
                val=updateIntValue(item,field,attr,sd);
            else
                val=addIntValue(item,field,attr,sd);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Only positive millisecond values are stored, so the -1 that parseDateMillis returns on
     * failure is rejected here.
     */
    private static boolean addDateValue(PIMItem item, int field,
            int attr, long sd)
            throws IOException {
        boolean val=false;
        try {
            if (sd<=0)
                throw new IOException("Illegal argument arrived");
            item.addDate(field,attr,sd);
            val=true;
        } catch (Exception e) {
            throw new IOException(""+e);
        }
        return val;
    }

    /**
     * Checks the value before the lookup, then overwrites the value with a matching attribute or
     * adds a new one.
     */
    private static boolean updateDateValue(PIMItem item, int field,
            int attr, long sd)
            throws IOException {
        boolean val=false;
        try {
            if (sd<=0)
                throw new IOException("Illegal argument arrived");
            int i=findValueIndex(item,field,attr);
            if (i==-1)
                item.addDate(field,attr,sd);
            else
                item.setDate(field,i,
                        attr,sd);
            val=true;
        } catch (Exception e) {
            throw new IOException(""+e);
        }
        return val;
    }

    /**
     * A date of 0 or less removes the value with this attribute instead of storing it. An empty or
     * unparsable incoming date therefore clears the field when the pair is supported.
     */
    private static boolean applyDateField(RZ lRec, PIMItem item,
            int field, int attr, long sd, int action) {
        boolean val=false;
        try {
            if (!isSupportedValue(lRec,field,attr))
                throw new IOException("Not supported");
            if (sd<=0)
                removeValue(item,field,attr);
            else
            if (action==2)
                val=updateDateValue(item,field,attr,sd);
            else
                val=addDateValue(item,field,attr,sd);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Null is refused with IOException. Empty text reaches here only from callers that skip
     * applyStringField's blank check.
     */
    private static boolean addStringValue(PIMItem item, int field,
            int attr, String sd)
            throws IOException {
        boolean val=false;
        try {
            if (sd==null)
                throw new IOException("Illegal argument arrived");
            item.addString(field,attr,sd);
            val=true;
        } catch (Exception e) {
            throw new IOException(""+e);
        }
        return val;
    }

    /**
     * Same pattern as updateIntValue for strings: a null is refused before the lookup, so the item
     * is left untouched.
     */
    private static boolean updateStringValue(PIMItem item, int field,
            int attr, String sd)
            throws IOException {
        boolean val=false;
        try {
            if (sd==null)
                throw new IOException("Illegal argument arrived");
            int i=findValueIndex(item,field,attr);
            if (i==-1)
                item.addString(field,attr,sd);
            else
                item.setString(
                        field,i,attr,sd);
            val=true;
        } catch (Exception e) {
            throw new IOException(""+e);
        }
        return val;
    }

    /**
     * Blank text (null, empty or a single space) removes the value with this attribute; action 2
     * updates; any other action adds.
     */
    private static boolean applyStringField(RZ lRec, PIMItem item,
            int field, int attr, String sd, int action) {
        boolean val=false;
        boolean del=!(sd!=null&&sd.length()>0&&!" ".equals(sd));
        try {
            if (!isSupportedValue(lRec,field,attr))
                throw new IOException("Not supported");
            if (del)
                removeValue(item,field,attr);
            else
            if (action==2)
                val=updateStringValue(item,field,attr,sd);
            else
                val=addStringValue(item,field,attr,sd);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Builds a new array sized by stringArraySize for fields[0] and fills element fields[i] with
     * values[i] for each i from 1. Unsupported elements and blank values are skipped, so those
     * elements stay null. Example: fields {F,1,3} with values {"","A","B"} put "A" at element 1
     * and "B" at element 3. A per-element failure, such as an index past the array, skips only
     * that element.
     */
    private static boolean addStringArrayValues(RZ lRec, PIMItem item,
            int fields[], int attr, String values[])
            throws IOException {
        boolean added=false;
        try {
            if (fields.length!=values.length)
                throw new IOException("Bad fields[], values[] arrived");
            if (!isFieldSupported(lRec,fields[0]))
                throw new IOException("Field "+fields[0]+" not supported");
            String sd[]=new String[lRec.C
                    .stringArraySize(fields[0])];
            for (int i=1; i<fields.length; i++)
                try {
                    if (lRec.C
                            .isSupportedArrayElement(fields[0],fields[i]))
                        if (values[i]!=null&&values[i].length()>0&&
                                !" ".equals(values[i]))
                            sd[fields[i]]=values[i];
                } catch (Exception e) {
                }
            item.addStringArray(fields[0],attr,sd);
            added=true;
        } catch (Exception e) {
            throw new IOException("addStringArray "+e);
        }
        return added;
    }

    /**
     * Starts the full contact text with a UI line that joins lRec.B and the contact's UID with
     * '|'. It then adds telephone, e-mail, nickname, birthday (format 3), address, note,
     * organisation, title and URL values in that fixed order.
     */
    private String contactHeader(RZ lRec, Contact contact) {
        StringBuffer sBuf=new StringBuffer();
        //UI label to link RZ strategy
        sBuf.append("UI="+lRec.B+"|"+
                fieldText(lRec,contact,Contact.UID,0)+"\r\n");
        sBuf.append(formatAttributes(contact,Contact.TEL,-1));
        sBuf.append(formatAttributes(contact,Contact.EMAIL,-1));
        sBuf.append(formatAttributes(contact,Contact.NICKNAME,-1));
        sBuf.append(formatAttributes(contact,Contact.BIRTHDAY,3));
        sBuf.append(formatAttributes(contact,Contact.ADDR,-1));
        sBuf.append(formatAttributes(contact,Contact.NOTE,-1));
        sBuf.append(
                formatAttributes(contact,Contact.ORG,-1));
        sBuf.append(formatAttributes(contact,Contact.TITLE,-1));
        sBuf.append(formatAttributes(contact,Contact.URL,-1));
        return sBuf.toString();
    }

    /**
     * Chooses one of three layouts. CI.W_2 gives a reduced set with custom fields. A nonzero
     * lRec.Z, or CI.i with int field 16777216 holding 1, gives a short set of UI, telephone,
     * e-mail and one name field. Otherwise the full header is written plus name fields.
     * applyContact writes back through matching branches.
     */
    private final StringBuffer contactText(RZ lRec, Contact contact,
            int dateformat) {
        StringBuffer sBuf=new StringBuffer("");
        if (CI.W_2) { //Decrease Contact to minimum
            //UI label to link RZ strategy
            sBuf.append("UI="+lRec.B+"|"+
                    fieldText(lRec,contact,Contact.UID,0)+"\r\n");
            sBuf.append(formatAttributes(contact,Contact.TEL,-1));
            // Only the text after the last '*' is kept, and only when something follows it:
            // "12*345" becomes "345", while "12*" stays whole.
            String sarg=fieldText(lRec,contact,16777222,0);
            //Keep only the part after the last '*'
            if (sarg!=null&&sarg.length()>0)
                if (sarg.lastIndexOf('*')>-1&&
                        sarg.lastIndexOf('*')+1<sarg.length())
                    sarg=sarg.substring(sarg.lastIndexOf('*')+1);
            sBuf.append(16777222+":"+0+"="+sarg+"\r\n");
            sBuf.append(formatAttributes(contact,Contact.EMAIL,-1));
            sarg=fieldText(lRec,contact,Contact.FORMATTED_NAME,0);
            // The formatted name goes through MC.I on its bytes when dateformat is 2 or when ((R)
            // CI.T).B() is false; if that fails, the original text is kept.
            if (dateformat==2||!((R) CI.T).B())
                try {
                    sarg=MC.I(sarg.getBytes());
                } catch (Exception e) {
                }
            sBuf.append(Contact.FORMATTED_NAME+":"+0+"="+sarg+"\r\n");
            sBuf.append(formatAttributes(contact,16777224,-1));
            // Both -1, meaning absent, and 4095 are written as an empty value.
            int ival=getIntValue(lRec,contact,16777225,0);
            sBuf.append(16777225+":"+0+"="+
                    (ival==-1?"":ival==4095?"":
                ""+ival)+"\r\n");
        } else if ((lRec.Z!=0)||(CI.i&&
                getIntValue(lRec,contact,16777216,0)==1)) {
            //Decrease Contact to minimum
            sBuf
                    .append("UI="+lRec.B+"|"+
                    fieldText(lRec,contact,Contact.UID,0)+"\r\n");
            sBuf.append(formatAttributes(contact,Contact.TEL,-1));
            sBuf.append(formatAttributes(contact,Contact.EMAIL,-1));
            // CI.i picks the structured name field; otherwise the formatted name is used.
            sBuf.append(formatAttributes(contact,
                    CI.i?Contact.NAME:Contact.FORMATTED_NAME,-1));
        } else {
            sBuf.append(contactHeader(lRec,contact));
            // USE_FN_N writes both name fields. Otherwise the structured name is written if the
            // list supports it, or under CI.U if the contact actually holds one. The formatted
            // name is the fallback.
            if (MC.I("USE_FN_N",false)) {//Use both N and FN fields
                sBuf.append(formatAttributes(contact,Contact.NAME,-1));
                sBuf.append(formatAttributes(contact,Contact.FORMATTED_NAME,-1));
            } else
            if ((!CI.U&&isFieldSupported(lRec,Contact.NAME))
            ||(CI.U&&findValueIndex(contact,Contact.NAME,0)!=-1))
                sBuf.append(formatAttributes(contact,Contact.NAME,-1));
            else
                sBuf.append(formatAttributes(contact,Contact.FORMATTED_NAME,-1));
            if (CI.i)
                sBuf.append(formatAttributes(contact,16777223,-1));
        }
        return sBuf;
    }

    /**
     * Moves a date string starting with yyyyMMdd back by CALENDAR_MAX_DAY_AGO days (default 27
     * under CI.W_2, otherwise 62) and returns it as yyyyMMdd0000. Input of eight characters or
     * fewer, and input that fails parsing, is returned unchanged.
     */
    public final String cutoffDate(String startTime) {
        String mdate=startTime;
        if (mdate!=null&&mdate.length()>8) {
            try {
                int year=MC.I(mdate.substring(0,4));
                int month=MC.I(mdate.substring(4,6));
                int day=MC.I(mdate.substring(6,8));
                // If the day minus the offset stays positive, only the day changes: day 70-style
                // overflow cannot happen, so day 30 with offset 27 simply becomes day 3 of the
                // same month.
                int diff=day-
                        MC.B("CALENDAR_MAX_DAY_AGO",CI.W_2?27:62);
                if (diff>0)
                    day=diff;
                else {
                    // Each pass steps back one month, wrapping from month 1 to month 12 of the
                    // year before, and adds MC.B(year,month) to diff until it is positive. If MC.B
                    // gives 28 for month 2 and 31 for month 1, then day 10 of month 3 with offset
                    // 62 runs -52, -24, 7 and ends at day 7 of month 1.
                    while (diff<=0) {
                        if (month>1)
                            month--;
                        else {
                            year--;
                            month=12;
                        }
                        int days=MC.B(year,month);
                        diff+=days;
                        day=diff;
                    }
                }
                // Month and day are zero-padded to two digits so the fixed substring positions
                // read by parseDateMillis format 2 still line up.
                String smonth=""+month;
                String sday=""+day;
                if (smonth.length()<2) smonth='0'+smonth;
                if (sday.length()<2) sday='0'+sday;
                mdate=""+year+smonth+sday+"0000";
            } catch (Exception e) {
            }
        }
        return mdate;
    }

    /**
     * True only for an event start or task due date that is set and earlier than the cutoff from
     * cutoffDate. If the cutoff fails to parse it is -1, and nothing counts.
     */
    public final boolean isItemOutOfRange(RZ lRec, PIMItem item) {
        boolean flag=false;
        try {
            // The current time is formatted with code 2, moved back by cutoffDate and parsed again
            // with format 2, so the cutoff falls at 00:00 local time.
            long lnow=parseDateMillis(2,
                    cutoffDate(MC.I(new Date().getTime(),2)));
            if (item instanceof Event) {
                long ldate=getDateValue(lRec,item,Event.START,0);
                flag=ldate>0&&ldate<lnow;
            } else if (item instanceof ToDo) {
                long ldate=getDateValue(lRec,item,ToDo.DUE,0);
                flag=ldate>0&&ldate<lnow;
            }
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * Applies the same cutoff test to incoming text records. tc.Z picks the type, and the start or
     * due text is parsed with format 2. Records of any other type, and dates that fail to parse
     * (-1), are never out of range.
     */
    public final boolean isVitemOutOfRange(TC tc) {
        boolean flag=false;
        try {
            long lnow=parseDateMillis(2,
                    cutoffDate(MC.I(new Date().getTime(),2)));
            if ("#=Meeting".equals(tc.Z)) {
                long ldate=parseDateMillis(2,tc.I(Event.START));
                flag=ldate>0&&ldate<lnow;
            } else if ("#=Task".equals(tc.Z)) {
                long ldate=parseDateMillis(2,tc.I(ToDo.DUE));
                flag=ldate>0&&ldate<lnow;
            }
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * Minutes per alarm unit, read from the int field named by "<list id>-ALARM-UNITS" as
     * "field:attr". Code 1 gives 60, code 2 gives 1440, code 3 gives 10080, code 4 gives 44640 (31
     * days), and anything else gives 1. When the key is empty it returns 60 on custom-field
     * devices (CI.i), which store the alarm in hours, else 1.
     */
    private int getUnitMinutes(RZ lRec, PIMItem event) {
        int fres=1;
        String fstr=MC.C(""+lRec.I+"-"+Event.ALARM+"-UNITS","");
        if (fstr.length()<=0)
            fres=MC.B(
                    ""+lRec.I+"-"+Event.ALARM+"-UNITS",CI.i?60:1);
        else {
            // The text before ':' in fstr names the int field and the text after it names the
            // attribute. An absent value reads as -1 and falls to the default factor of 1.
            int fattr=MC.I(MC.I(fstr,':'));
            int dunit=getIntValue(lRec,event,fattr,MC.I(MC.Z(fstr,':')));
            switch (dunit) {
                case 1:
                    fres=60;
                    break;
                case 2:
                    fres=24*60;
                    break;
                case 3:
                    fres=7*24*60;
                    break;
                case 4:
                    fres=31*24*60;
                    break;
                default:
                    fres=1;
            }
        }
        return fres;
    }

    /**
     * Maps a stored priority to its position in the list MC.I builds from the string under
     * lRec.I-PRIORITY-UNITS. A value not in the list, or an empty list, gives 1. If the list
     * yields "1", "5", "9", the value 9 gives 2.
     */
    private int getUnitIndex(RZ lRec, int value) {
        int index=1;
        String fstr=MC.C(""+lRec.I+"-"+ToDo.PRIORITY+"-UNITS",
                "");
        Vector fElements=MC.I(fstr,",");
        if (fElements!=null) {
            for (int i=0; i<fElements.size(); i++)
                if (value==MC.I((String) fElements.elementAt(i)))
                    return i;
        }
        return index;
    }

    /**
     * Turns an incoming position back into a stored priority. With more than two elements,
     * positions 0 to 2 pick that element; otherwise, or for a higher position, the first element
     * is used. A negative position or no list gives -1, which makes applyToDo skip the priority.
     */
    private int getUnitValue(RZ lRec, int indx) {
        int value=-1;
        String fstr=MC.C(""+lRec.I+"-"+ToDo.PRIORITY+"-UNITS",
                "");
        Vector fElements=MC.I(fstr,",");
        if (fElements!=null&&indx>-1)
            if (fElements.size()>2&&indx<=2)
                value=MC.I((String) fElements.elementAt(indx));
            else if (fElements.size()>0)
                value=MC.I((String) fElements.elementAt(0));
        return value;
    }

    /**
     * Writes the UI line, start and end in date format 2, location, note, the summary line and one
     * alarm line keyed by the configured alarm attribute.
     */
    private final StringBuffer eventText(RZ lRec, Event event) {
        StringBuffer sBuf=new StringBuffer("");
        //UI label to link RZ strategy
        sBuf.append("UI="+lRec.B+"|"+
                fieldText(lRec,event,Event.UID,0)+"\r\n");
        sBuf.append(formatAttributes(event,Event.START,2));
        sBuf.append(formatAttributes(event,Event.END,2));
        sBuf.append(formatAttributes(event,Event.LOCATION,-1));
        sBuf.append(formatAttributes(event,Event.NOTE,-1));
        String sarg=fieldText(lRec,event,Event.SUMMARY,0);
        //Strip the marker added when the summary was stored
        if (CI.W_2&&sarg!=null&&sarg.length()>0&&
                ('\u05D9'==sarg.charAt(0))&&hasHighChars(sarg.substring(1)))
            sarg=sarg.substring(1);
        sBuf.append(Event.SUMMARY+":"+0+"="+sarg+"\r\n");
        // The alarm attribute comes from MC.B under lRec.I-ALARM-ATTR (default 0). The stored
        // amount is multiplied by getUnitMinutes, so a stored 2 with unit code 2 is written as
        // 2880.
        int indx=MC.B(""+lRec.I+"-"+Event.ALARM+"-ATTR",0);
        int ival=getIntValue(lRec,event,Event.ALARM,indx)
                *getUnitMinutes(lRec,event);
        sBuf.append(Event.ALARM+":"+indx+"="+ival+"\r\n");
        return sBuf;
    }

    /**
     * The priority is written as a position from getUnitIndex rather than the raw value, only when
     * the list supports the field, and with no line break after it.
     */
    private final StringBuffer todoText(RZ lRec, ToDo todo) {
        StringBuffer sBuf=new StringBuffer("");
        //UI label to link RZ strategy
        sBuf.append("UI="+lRec.B+"|"+
                fieldText(lRec,todo,ToDo.UID,0)+"\r\n");
        sBuf.append(formatAttributes(todo,ToDo.COMPLETED,-1));
        sBuf.append(formatAttributes(todo,ToDo.COMPLETION_DATE,2));
        sBuf.append(formatAttributes(todo,ToDo.DUE,2));
        sBuf.append(formatAttributes(todo,ToDo.NOTE,-1));
        sBuf.append(formatAttributes(todo,ToDo.SUMMARY,-1));
        if (isFieldSupported(lRec,ToDo.PRIORITY))
            sBuf.append("105:0="+
                    getUnitIndex(lRec,getIntValue(lRec,todo,ToDo.PRIORITY,
                    0)));
        return sBuf;
    }

    /**
     * Format code 0 matters only to contactText's reduced layout, where the formatted name is not
     * put through MC.I when ((R) CI.T).B() is true.
     */
    public final String toText(RZ lRec, PIMItem item) {
        return buildText(lRec,item,0);
    }

    /**
     * Dispatches on the item's runtime type. An item of another type yields empty text, and an
     * exception while building is logged and also yields empty text.
     */
    private final String buildText(RZ lRec, PIMItem item,
            int fdateformat) {
        StringBuffer sBuf=null;
        try {
            if (item instanceof Contact)
                sBuf=contactText(lRec,(Contact) item,fdateformat);
            else if (item instanceof Event)
                sBuf=eventText(lRec,(Event) item);
            else if (item instanceof ToDo)
                sBuf=todoText(lRec,(ToDo) item);
        } catch (Exception e) {
            MC.J("getPIMItem(): "+e
                    +"\n");
        }
        return sBuf!=null?sBuf.toString():"";
    }

    // Leave only specified chars
    private String filterString(String dest, int mask0) {
        // Mode 0 keeps digits, ':' and '.'. Mode 1 keeps digits, ':', '+', '*', '#' and p, P, w,
        // W. Mode 5 drops leading zeros only. Mode 6 removes ',' and ';'. Any other mode returns
        // the text unchanged. Examples: mode 5 turns "00420" into "420", and mode 1 turns "+1 (55)
        // 01" into "+15501". A null input gives empty text in modes 0, 1, 5 and 6.
        String sarg=dest;
        try {
            switch (mask0) {
                case 0:
                    sarg="";
                    for (int i=0; i<dest.length(); i++) {
                        char ch=dest.charAt(i);
                        // The range '0' to ':' includes ':' because it directly follows '9' in
                        // character order.
                        if (ch>='0'&&ch<=':'||ch=='.') sarg+=ch;
                    }
                    break;
                case 1:
                    sarg="";
                    for (int i=0; i<dest.length(); i++) {
                        char ch=dest.charAt(i);
                        if ((ch>='0'&&ch<=':')||ch=='+'||ch=='*'||ch=='#'||
                                ch=='p'||ch=='P'||ch=='w'||ch=='W') sarg+=ch;
                    }
                    break;
                case 5: {
                        sarg="";
                        boolean first0=true;
                        for (int i=0; i<dest.length(); i++) {
                            char ch=dest.charAt(i);
                            // first0 turns false at the first non-zero character, so zeros after
                            // that point are kept: "0102" becomes "102".
                            if (ch!='0')
                                first0=false;
                            else if (first0) continue;
                            sarg+=ch;
                        }
                    }
                    break;
                case 6:
                    sarg="";
                    for (int i=0; i<dest.length(); i++) {
                        char ch=dest.charAt(i);
                        if (!(ch==','||ch==';')) sarg+=ch;
                    }
                    break;
            }
        } catch (Exception e) {
        }
        return sarg;
    }

    /**
     * Parses yyyyMMddHHmm (format 2), or yyyyMMdd at midnight (3) or at 02:00 (6), in the default
     * time zone into epoch milliseconds. Text that is null, too short or not numeric gives -1. Any
     * other format code returns the current time, because the calendar starts at now.
     */
    private long parseDateMillis(int df, String dateStr) {
        long result=-1;
        Calendar calendar=Calendar.getInstance(TimeZone.getDefault());
        try {
            switch (df) {
                case 2: //Date and time
                    calendar.set(Calendar.YEAR,
                            Integer.parseInt(dateStr.substring(0,4)));
                    calendar.set(Calendar.MONTH,
                            Integer.parseInt(dateStr.substring(4,6))-1);
                    calendar.set(Calendar.DAY_OF_MONTH,
                            Integer.parseInt(dateStr.substring(6,8)));
                    calendar.set(Calendar.HOUR_OF_DAY,
                            Integer.parseInt(dateStr.substring(8,10)));
                    calendar
                            .set(Calendar.MINUTE,Integer
                            .parseInt(dateStr.substring(10,12)));
                    // Under CI.W_2, seconds and milliseconds keep the current clock values instead
                    // of being zeroed, so two parses of the same text can give different results.
                    if (!CI.W_2) {
                        calendar.set(Calendar.SECOND,0);
                        calendar.set(Calendar.MILLISECOND,0);
                    }
                    break;
                case 3: //Date at midnight
                    calendar.set(Calendar.YEAR,
                            Integer.parseInt(dateStr.substring(0,4)));
                    calendar.set(Calendar.MONTH,
                            Integer.parseInt(dateStr.substring(4,6))-1);
                    calendar.set(Calendar.DAY_OF_MONTH,
                            Integer.parseInt(dateStr.substring(6,8)));
                    calendar.set(Calendar.HOUR_OF_DAY,0);
                    calendar.set(Calendar.MINUTE,0);
                    if (!CI.W_2) {
                        calendar.set(Calendar.SECOND,0);
                        calendar.set(Calendar.MILLISECOND,0);
                    }
                    break;
                case 6: //Date at 02:00
                    calendar.set(Calendar.YEAR,
                            Integer.parseInt(dateStr.substring(0,4)));
                    calendar.set(Calendar.MONTH,
                            Integer.parseInt(dateStr.substring(4,6))-1);
                    calendar.set(Calendar.DAY_OF_MONTH,
                            Integer.parseInt(dateStr.substring(6,8)));
                    // Format 6 always zeroes seconds and milliseconds, so birthdays parsed this
                    // way are exact to the minute on every device.
                    calendar.set(Calendar.HOUR_OF_DAY,2);
                    calendar.set(Calendar.MINUTE,0);
                    calendar.set(Calendar.SECOND,0);
                    calendar.set(Calendar.MILLISECOND,0);
                    break;
            }
            result=calendar.getTime()
                    .getTime();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Cuts text to at most maxlen characters; null text or a maxlen of -1 passes through. A limit
     * of 20 turns a 25-digit number into its first 20 digits.
     */
    private String truncate(String sarg, int maxlen) {
        String result=sarg;
        if (result!=null&&maxlen!=-1)
            if (result.length()>maxlen)
                result=result.substring(0,maxlen);
        return result;
    }

    /**
     * True only when ((R) CI.T).B() is false, the text is non-empty, its first character is below
     * 0x500, and some later character is at or above 0x500. Text that already starts at or above
     * 0x500 gives false.
     */
    private boolean hasHighChars(String str) {
        boolean result=false;
        int len=str.length();
        if (!((R) CI.T).B()&&str!=null&&
                len>0)
            try {
                if (str.charAt(0)<0x500)
                    for (int i=0; i<len; i++)
                        if (str.charAt(i)>=0x500) return true;
            } catch (Exception e) {
            }
        return result;
    }

    /**
     * Writes an incoming contact onto the item using the list record for storeid. It returns
     * whether the key fields were stored, and fillItem treats false as bad content. The three
     * branches mirror contactText's layouts, so fields that are written can be read back.
     */
    private final boolean applyContact(PIMItem item, TC tc, int storeid,
            int action) {
        boolean result=false;
        boolean ncond=false;
        RZ lRec=WI.I(1,storeid);

        if (CI.W_2) { //Decrease contact to minimum
            // Telephone lines are filtered to dial characters and cut to 20 characters; field
            // 16777222 loses its leading zeros and is cut to 4 characters.
            ncond=result=applyField(lRec,item,Contact.TEL,tc,1,20,action);
            ncond=result=applyField(lRec,item,16777222,
                    tc,5,4,action)||result||ncond;
            ncond=result=applyField(lRec,item,Contact.EMAIL,tc,-1,-1,action)||
                    result||ncond;
            if (ncond) {
                // The formatted name is cut to 17 characters and passed through LC.I before
                // storing. result becomes true only when the name and an earlier field were both
                // stored.
                ncond=result=applyStringField(lRec,item,Contact.FORMATTED_NAME,0,
                        new String(LC.I(truncate(tc.I(Contact.FORMATTED_NAME),
                        17))),action)&&result;
                applyField(lRec,item,16777224,tc,0,15,action);
                // Field 16777225 is written only when MC.I turns the incoming text into something
                // other than -1.
                int ival=MC.I(tc.I(16777225),
                        -1);
                if (ival!=-1)
                    applyIntField(lRec,item,16777225,
                            0,""+ival,action);
            }
        } else if (storeid==0&&(!CI.i||action!=2||
                getIntValue(lRec,item,16777216,0)!=1)) {
            ncond=result=applyField(lRec,item,Contact.TEL,tc,1,-1,action);
            if (CI.i)
                ncond=result=applyField(lRec,item,16777223,
                        tc,-1,-1,action)||
                        ncond;
            ncond=result=applyField(lRec,item,Contact.EMAIL,tc,-1,
                    -1,action)||
                    ncond;
            // Everything except telephone, the custom field and e-mail is written only when at
            // least one of those was stored.
            if (ncond) {
                if (MC.I("USE_FN_N",false)) {
                    ncond=result=applyField(lRec,item,Contact.NAME,
                            tc,6,-1,action)||
                            ncond;
                    ncond=result=applyField(lRec,item,Contact.FORMATTED_NAME,tc,
                            6,-1,action)||
                            ncond;
                } else
                    ncond=result=applyField(lRec,item,
                            isFieldSupported(lRec,Contact.NAME)?
                        Contact.NAME:Contact.FORMATTED_NAME,
                            tc,6,-1,action)&&
                            ncond;
                // An empty nickname removes the stored one rather than being skipped.
                String sarg=tc.I(Contact.NICKNAME);
                if (sarg.length()>0) {
                    applyStringField(lRec,item,Contact.NICKNAME,0,sarg,action);
                } else
                    removeValue(item,Contact.NICKNAME,0);
                // The birthday is parsed with format 6 (02:00 local). An empty or bad date gives
                // -1, which removes the stored birthday.
                applyDateField(lRec,item,Contact.BIRTHDAY,
                        0,
                        parseDateMillis(6,
                        tc.I(Contact.BIRTHDAY)),action);
                applyField(lRec,item,Contact.ADDR,tc,-1,-1,action);
                applyField(lRec,item,Contact.NOTE,tc,-1,-1,action);
                applyField(lRec,item,Contact.ORG,tc,-1,-1,action);
                applyField(lRec,item,Contact.TITLE,tc,-1,-1,action);
                applyField(lRec,item,Contact.URL,tc,-1,-1,action);
            }
        } else {
            ncond=result=applyField(lRec,item,Contact.TEL,tc,1,-1,action);
            if (CI.i)
                applyField(lRec,item,Contact.NAME,tc,6,
                        -1,action);
            else
                ncond=result=applyField(lRec,item,Contact.FORMATTED_NAME,tc,
                        6,-1,action)||
                        result;
        }
        return result;
    }

    /**
     * Validates the time span before touching the item. An end before the start, or an equal end
     * under CI.U, throws TI. Unparsable dates become -1 and so can pass this check while later
     * removing the stored date.
     */
    private final boolean applyEvent(PIMItem item, TC tc, int storeid,
            int action)
            throws TI {
        boolean ncond=false;
        boolean result=false;
        RZ lRec=WI.I(2,storeid);
        String beginDateStr=tc.I(Event.START);
        String endDateStr=tc.I(Event.END);
        long beginDate=parseDateMillis(2,beginDateStr);
        long endDate=parseDateMillis(2,
                endDateStr);
        if ((beginDate>endDate)||(CI.U&&beginDate==endDate))
            throw new TI(beginDateStr+" should be before "
                    +endDateStr);
        // Under CI.W_2 an update first removes the old end value, so the end is added afresh.
        if (CI.W_2&&action==2)
            removeValue(item,Event.END,0);
        // ncond and result are true only when both start and end were stored; the other fields are
        // written only in that case.
        ncond=result=applyDateField(lRec,item,Event.START,0,beginDate,
                action);
        ncond=result=applyDateField(lRec,item,Event.END,0,endDate,
                action)&&ncond;
        if (ncond) {
            String sarg=tc.I(Event.SUMMARY);
            // An empty summary is stored as "Meeting".
            if (sarg.length()<=0) sarg="Meeting";
            // Text that passes hasHighChars gets the marker character prepended, and eventText
            // strips it again when reading back.
            if (CI.W_2&&hasHighChars(sarg)) sarg='\u05D9'+sarg;
            ncond=applyStringField(lRec,item,Event.SUMMARY,0,sarg,
                    action);
            // Only under CI.i or CI.U does a failed summary make the whole event count as failed.
            if (CI.i||CI.U) result=ncond&&result;
            applyField(lRec,item,Event.LOCATION,tc,-1,-1,action);
            applyField(lRec,item,Event.NOTE,tc,-1,-1,action);
            int indx=MC.B(""+lRec.I+"-"+Event.ALARM+
                    "-ATTR",0);
            // The old alarm with the configured attribute is always removed. A positive amount is
            // written again: divided by 60 under CI.i when no unit field is configured (120
            // becomes 2). When a unit field is configured, that field is also written with "0".
            int ival=MC.I(tc.I(Event.ALARM));
            removeValue(item,Event.ALARM,indx);
            if (ival>0) {
                String fstr=MC.C(""+lRec.I+"-"+Event.ALARM+
                        "-UNITS","");
                if (fstr.length()<=0)
                    ival=ival/(CI.i?60:1);
                applyIntField(lRec,item,Event.ALARM,indx,""+ival,action);
                if (fstr.length()>0) {
                    applyIntField(lRec,item,MC.I(MC.I(fstr,':')),
                            MC.I(MC.Z(fstr,':')),"0",
                            action);
                }
            }
        }
        return result;
    }

    /**
     * Returns whether completed, note or summary was stored; dates and priority do not affect the
     * result. Missing or unparsable dates remove the existing completion and due values.
     */
    private final boolean applyToDo(PIMItem item, TC tc, int storeid,
            int action) {
        boolean result=false;
        boolean ncond=false;
        RZ lRec=WI.I(3,storeid);
        ncond=result=applyField(lRec,item,ToDo.COMPLETED,tc,-1,-1,action);
        applyDateField(lRec,item,ToDo.COMPLETION_DATE,0,
                parseDateMillis(2,
                tc.I(ToDo.COMPLETION_DATE)),
                action);
        applyDateField(lRec,item,ToDo.DUE,0,
                parseDateMillis(2,tc
                .I(
                ToDo.DUE)),action);
        ncond=result=applyField(lRec,item,ToDo.NOTE,tc,-1,-1,action)||
                ncond;
        ncond=result=applyField(lRec,item,ToDo.SUMMARY,tc,-1,-1,action)||
                result||ncond;
        // The incoming priority is a position that getUnitValue maps back to a stored value; -1
        // means no value and skips the write.
        int ival=getUnitValue(lRec,MC.I(tc.I(ToDo.PRIORITY)));
        if (ival!=-1)
            applyIntField(lRec,item,ToDo.PRIORITY,0,""+ival,
                    action);
        return ncond;
    }

    /**
     * Reads the action from the $A entry and dispatches on the record type in tc.Z. Any failure,
     * including the TI thrown for bad content, comes back as IOException with the message
     * prefixed.
     */
    private final void fillItem(PIMItem item, TC tc, int storeid)
            throws IOException {
        if (item==null)
            throw new IOException("Null PIMItem arrived");
        try {
            // A record type other than the three checked falls through every test and leaves the
            // item unchanged without error.
            int action=MC.I(tc.I("$A"));
            if ("#=Contact".equals(tc.Z))
                    if (!applyContact(item,tc,storeid,action))
                        throw new TI("Bad item's content arrived");
            if ("#=Meeting".equals(tc.Z))
                    if (!applyEvent(item,tc,storeid,action))
                        throw new TI("Bad item's content arrived");
            if ("#=Task".equals(tc.Z))
                    if (!applyToDo(item,tc,storeid,action))
                        throw new TI("Bad item's content arrived");
        } catch (Exception e) {
            throw new IOException(
                    "fillPIMItem(): "+e);
        }
    }

    /**
     * Stores the item's text, built with date format 2, against the record ID in lRec.J. An
     * existing entry with the same ID in its Z field gets the new key, text and action, with D set
     * to 1. Otherwise a new WC is appended. Action 3 is only logged, because runModifications
     * removes deleted entries from lRec.J itself.
     */
    private void recordItem(RZ lRec, PIMItem item, TC tc) {
        String stamp=itemText(lRec,item,2);
        int action=MC.I(tc.I("$A"));
        String key=WI.I(tc.I("UI"));
        String rrecord=tc.I("ID");
        WC lItem=null;
        if (action==3)
            MC.J("*** addTo(DELETE): wrong action occurred");
        else {
            for (int i=0; i<lRec.J.size(); i++) {
                lItem=(WC) lRec.J.elementAt(i);
                if (lItem.Z.equals(rrecord)) {
                    lItem.I=key;
                    lItem.C=stamp;
                    lItem.D=1;
                    lItem.F=action;
                    break;
                } else
                    lItem=null;
            }
            if (lItem==null) {
                lItem=new WC(key,rrecord,stamp,1,
                        (byte) 1);
                lRec.J.addElement(lItem);
            }
        }
    }

    /**
     * Returns and removes the first record in mds whose UI entry, passed through WI.I, equals key;
     * null when none matches. Removal means each record is matched at most once, and the caller
     * can stop once the vector is empty.
     */
    private TC findContext(String key, Vector mds) {
        TC tc;
        String tkey;
        for (int e=0, no=mds.size(); e<no; e++) {
            tc=(TC) mds.elementAt(e);
            tkey=tc.I("UI");
            if (key.equals(WI.I(tkey))) {
                mds.removeElementAt(e);
                return tc;
            }
        }
        return null;
    }

    /**
     * Applies updates and deletes from modified, and new records from adds, for one store type:
     * case 1 contacts, 2 events, 3 to-dos. Both arrays are indexed by store number and both must
     * be non-null when either has entries. Any record not fully handled has its ID added to WI.F.
     * All errors end in the log; nothing is thrown to the caller.
     */
    public final void runModifications(int storeType, Vector modified[],
            Vector adds[]) {
        //Modified
        try {
            if (adds!=null&&adds.length>0||modified!=null&&modified.length>0) {
                PIMItem item;
                Enumeration pcor;
                PIMList contactList;
                RZ lRec;
                String sarg;
                int fInd;

                int added, modif;
                added=modif=0;
                boolean unproceed=false;
                TC tc=null;
                // stats is taken from JZ.I() when one exists, and its per-type counters are raised
                // for every matched or created record.
                DZ stats=JZ
                        .I() != null? ((JZ
                        .I()).A):null;
                for (int i=0; i<modified.length; i++) {
                    int sz=modified[i].size();
                    if (sz>0) {
                        lRec=WI.I(storeType,i);
                        contactList=openList(lRec);
                        try {
                            // Updates and deletes walk each item of the list. Every item's key,
                            // read with the field WI.Z(storeType) gives, is looked up among the
                            // remaining records, and the walk stops early once all records are
                            // consumed.
                            pcor=contactList.items();
                            while (pcor.hasMoreElements()) {
                                try {
                                    // When WI.I is set, the whole method returns. The finally
                                    // block still runs, so the list is closed in reopen mode.
                                    if (WI.I) return;
                                    if (modified[i].size()<=0) break;
                                    // unproceed is set before any work, so an exception or an
                                    // action other than 2 or 3 leaves it true and the record's ID
                                    // is reported through WI.F.
                                    unproceed=true;
                                    item=(PIMItem) pcor.nextElement();
                                    sarg=fieldText(lRec,item,
                                            WI.Z(storeType),0);
                                    tc=findContext(sarg,modified[i]);
                                    // An item with no matching record is skipped by continue,
                                    // which also skips the WI.F report below.
                                    if (tc==null) continue;
                                    switch (storeType) {
                                        case 1: //Contacts
                                            if (stats!=null) stats.I++;
                                            switch (MC.I(tc.I("$A"))) {
                                                case 2: //Update
                                                    // An update writes, commits and then records the new
                                                    // text. A failure at any step skips the counters and
                                                    // leaves the record reported as unprocessed.
                                                    fillItem(item,tc,lRec.Z);
                                                    commitItem(lRec,item,
                                                            Contact.UID);
                                                    recordItem(lRec,item,
                                                            tc);
                                                    unproceed=false;
                                                    modif++;
                                                    if (MC.I(HZ.V,
                                                            32)) {
                                                        if (LZ.C!=
                                                                null)
                                                            LZ.C.I++;
                                                    }
                                                    break;
                                                // A delete removes the item from the list and its
                                                // entry from lRec.J by key; no commit is called for
                                                // a removal.
                                                case 3: //Delete
                                                    ((ContactList) contactList)
                                                            .removeContact((Contact) item);
                                                    fInd=WI.I(lRec.J,
                                                            sarg);
                                                    if (fInd!=-1)
                                                        lRec.J
                                                                .removeElementAt(fInd);
                                                    else
                                                        MC.J("***Contact not removed from list\n");
                                                    unproceed=false;
                                                    modif++;
                                            }
                                            break;
                                        case 2: //Events
                                            if (stats!=null) stats.C++;
                                            switch (MC.I(tc.I("$A"))) {
                                                case 2: //Update
                                                    fillItem(item,tc,lRec.Z);
                                                    commitItem(lRec,item,
                                                            Event.UID);
                                                    recordItem(lRec,item,
                                                            tc);
                                                    unproceed=false;
                                                    modif++;
                                                    if (MC
                                                            .I(HZ.V,
                                                            32)) {
                                                        if (LZ.C!=
                                                                null)
                                                            LZ.C.Z++;
                                                    }
                                                    break;
                                                case 3: //Delete
                                                    ((EventList) contactList)
                                                            .removeEvent((Event) item);
                                                    fInd=WI.I(lRec.J,
                                                            sarg);
                                                    if (fInd!=-1)
                                                        lRec.J
                                                                .removeElementAt(fInd);
                                                    else
                                                        MC.J("***Event not removed from list\n");
                                                    unproceed=false;
                                                    modif++;
                                            }
                                            break;
                                        case 3: //ToDos
                                            if (stats!=null) stats.D++;
                                            switch (MC.I(tc.I("$A"))) {
                                                case 2: //Update
                                                    fillItem(item,tc,lRec.Z);
                                                    commitItem(lRec,item,
                                                            ToDo.UID);
                                                    recordItem(lRec,item,
                                                            tc);
                                                    unproceed=false;
                                                    modif++;
                                                    if (MC.I(HZ.V,
                                                            32)) {
                                                        if (LZ.C!=
                                                                null)
                                                            LZ.C.Z++;
                                                    }
                                                    break;
                                                case 3: //Delete
                                                    ((ToDoList) contactList)
                                                            .removeToDo((ToDo) item);
                                                    fInd=WI.I(lRec.J,
                                                            sarg);
                                                    if (fInd!=-1)
                                                        lRec.J
                                                                .removeElementAt(fInd);
                                                    else
                                                        MC.J("***Todo not removed from list\n");
                                                    unproceed=false;
                                                    modif++;
                                            }
                                    }
                                } catch (Exception e) {
                                    // TI exceptions are not logged, but the record is still
                                    // reported when unproceed is true.
                                    if (!(e instanceof TI))
                                        MC.J("Mod4PIMrun(mod): "+
                                                e+"\n");
                                }
                                if (unproceed) WI.F.addElement(tc.I("ID"));
                            }
                            if (sz>0) {
                                MC.J(""+sz+" arrived\n");
                                MC.J(""+modif+" modified\n");
                            }
                            if (sz!=modif)
                                MC.J("*** not all vitems was proceeded");
                        } finally {
                            // Only reopen mode closes the list here; static mode keeps the handle
                            // for the next pass.
                            closeListIf(lRec,reopenPimLists);
                        }
                    }
                }
                //New
                for (int i=0; i<adds.length; i++) {
                    int sz=adds[i].size();
                    if (sz>0) {
                        lRec=WI.I(storeType,i);
                        contactList=openList(lRec);
                        try {
                            for (int j=0; j<sz; j++) {
                                if (WI.I) return;
                                tc=(TC) adds[i]
                                        .elementAt(j);
                                unproceed=true;
                                // A new record without an ID is only logged and is not reported
                                // through WI.F.
                                if (tc.I("ID").length()<=0)
                                    MC.J("*** item without ruid arrived for inserting\n");
                                else {
                                    MC.I(tc.I("$A"));
                                    try {
                                        if (WI.I) return;
                                        switch (storeType) {
                                            case 1: //Contacts
                                                if (stats!=null) stats.I++;
                                                // A new item is created in the open list, filled and
                                                // committed. The UID that commitItem reads back is
                                                // passed to tc.I with the UI key, and recordItem
                                                // then reads UI as the entry's key.
                                                Contact contact=
                                                        ((ContactList) contactList)
                                                        .createContact();
                                                fillItem(contact,tc,lRec.Z);
                                                sarg=commitItem(lRec,
                                                        contact,
                                                        Contact.UID);
                                                tc.I("UI",""
                                                        ,sarg);
                                                recordItem(lRec,contact,
                                                        tc);
                                                unproceed=false;
                                                added++;
                                                if (MC
                                                        .I(HZ.V,
                                                        32)) {
                                                    if (LZ.C!=
                                                            null)
                                                        LZ.C.I++;
                                                }
                                                break;
                                            case 2: //Events
                                                if (stats!=null) stats.C++;
                                                Event event=
                                                        ((EventList) contactList)
                                                        .createEvent();
                                                fillItem(event,tc,lRec.Z);
                                                sarg=commitItem(lRec,
                                                        event,
                                                        Event.UID);
                                                tc.I("UI",""
                                                        ,sarg);
                                                recordItem(lRec,event,
                                                        tc);
                                                unproceed=false;
                                                added++;
                                                if (MC
                                                        .I(HZ.V,
                                                        32)) {
                                                    if (LZ.C!=
                                                            null)
                                                        LZ.C.Z++;
                                                }
                                                break;
                                            case 3: //ToDos
                                                if (stats!=null) stats.D++;
                                                ToDo todo=
                                                        ((ToDoList) contactList)
                                                        .createToDo();
                                                fillItem(todo,tc,lRec.Z);
                                                sarg=commitItem(lRec,
                                                        todo,ToDo.UID);
                                                tc.I("UI",""
                                                        ,sarg);
                                                recordItem(lRec,todo,
                                                        tc);
                                                unproceed=false;
                                                added++;
                                                if (MC
                                                        .I(HZ.V,
                                                        32)) {
                                                    if (LZ.C!=
                                                            null)
                                                        LZ.C.Z++;
                                                }
                                        }
                                    } catch (Exception e) {
                                        // As in the update loop, TI errors go unlogged, and the ID
                                        // of any record not created is added to WI.F.
                                        if (!(e instanceof TI))
                                            MC.J("Mod4PIMrun(ins): "+
                                                    e+"\n");
                                    }
                                    if (unproceed)
                                        WI.F.addElement(tc.I("ID"));
                                }
                            }
                        } finally {
                            closeListIf(lRec,reopenPimLists);
                        }

                        // The counts are logged after the finally block, so they appear even
                        // though the list may already be closed.
                        if (sz>0) {
                            MC.J(""+sz+" arrived\n");
                            MC.J(""+added+" added\n");
                        }
                    }
                }
            } else
                throw new PIMException("No data arrived");
        } catch (Exception e) {
            MC.J("Mod4PIMrun.run(): "+e+"\n");
        }
    }
}
