/**
 * Five fixed attributes keyed ID, UI, $D, $A and IF. A new instance starts with empty strings,
 * action 0 and flags 1.
 */
public abstract class PropertyBase
{
    /**
     * Written as the first line of toString, before the five attribute lines. It starts as null
     * until a subclass sets it.
     */
    public String header; 
    
    private String id;
    private String uiState; 
    private String dataState;
    
    // default internal counters
    int action;
    int flags;
    
    private final VItemListParser owner; 
    
    public PropertyBase(VItemListParser caller)
    {
        owner = caller;
        
        id = "";
        uiState = "";
        dataState = "";
        action = 0;
        flags = 1;
    }
    
    public String getValue(String name)
    {   
        String val = null;
        // The concatenation turns a null name into the text "null" instead of failing.
        // Upper-casing makes lookup case-insensitive, so getValue("id") equals getValue("ID").
        // Unknown names return null.
        String key = new String("" + name);

        // return base data
        key = key.toUpperCase();
        
        if(key.equals("ID"))
            val =  id;
        else if(key.equals("UI"))
            val =  uiState; 
        else if(key.equals("$D"))
            val = dataState; 
        else if(key.equals("$A"))
        	val = String.valueOf(action);
        else if(key.equals("IF"))
            val = String.valueOf(flags);
            
        return val;
    }
    
    public abstract String getValues(String name);
    
    public abstract String getField(int i);
    
    protected final boolean setValue(String name, String value)
    {
        // The two-argument form passes an empty companion.
        return setValue(name, "", value);
    }
    
    /**
     * Matching here is case-sensitive, so "id" is not recognised. $A and IF go through
     * Integer.parseInt and throw NumberFormatException on non-numeric text. A false result tells a
     * subclass that the name is not one of the five fixed attributes.
     */
    protected boolean setValue(String name, String companion, String value)
    {
        boolean status = true;
        
        // set attribute
        if(name.equals("ID"))
            id = value;
        else if(name.equals("UI"))
            uiState = value;
        else if(name.equals("$D"))
            dataState = value;
        else if(name.equals("$A"))
        	action = Integer.parseInt(value);
        else if(name.equals("IF"))
            flags = Integer.parseInt(value);
        else
            status = false; // not found
        
        return status;
    }
    
    public String toString()
    {
        // The output is the header, then $D, $A, ID, UI and IF as "KEY=value" lines ending in
        // CRLF. A fresh instance gives "$D=", "$A=0", "ID=", "UI=", "IF=1". getValue is dispatched
        // to any subclass override.
        StringBuffer data = new StringBuffer("");
        
        data.append(header + "\r\n");
        data.append("$D" + "=" + getValue("$d") + "\r\n");
        data.append("$A" + "=" + getValue("$a") + "\r\n");
        data.append("ID" + "=" + getValue("id") + "\r\n");
        data.append("UI" + "=" + getValue("ui") + "\r\n");
        data.append("IF" + "=" + getValue("if") + "\r\n");
        
        return data.toString();
    }
}
