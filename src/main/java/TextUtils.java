import java.io.IOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TextUtils provides utility static methods common for mobile devices applications.
 */
public final class TextUtils {
    
    /**
     * Return whether specified source int flags has specified "flag" flags 
     * set to true (comparing bits). 
     *
     * @param source целый исходный набор флагов.
     * @param flag набор флагов.
     * 
     * @return true, if the source set of flags contains flags set from the
     *          second set. False otherwise.
     */
    public static final boolean hasFlag(int source, int flag) {
        return ((source & flag) == flag);
    }
    
    public static final String formatTemplate(String template, Object[] params) {
        String result = template;
        
        if (params != null && params.length > 0) {
            int pos = -1;
            for (int i=0; i<params.length; i++) {
                String placeholder = "{" + i + "}";
                while ((pos=result.indexOf(placeholder)) != -1) {
                    result = 
                        result.substring(0, pos) + 
                        params[i] + 
                        result.substring(pos+placeholder.length());
                }
            }
        }
        return result;
    }
    
    /**
     * Return minimal integer from two int values.
     *
     * @param i первое целое число.
     * @param j второе целое число.
     *
     * @return the smaller of the two values.
     */
    public static final int min(int i, int j) {
        return j > i ? i : j;
    }    
    
    /**
     * Return maximal integer from two int values.
     *
     * @param i первое целое число.
     * @param j второе целое число.
     *
     * @return the greater of the two values.
     */
    public static final int max(int i, int j) {
        return j > i ? j : i;
    }
    
    
    /**
     *
     * Return the copy of the "src" String with all occurences of "search" string 
     * replaced with char "replace". After every replacement the search starts 
     * again from the beginning of the string.
     * 
     * @param src The source string.
     * @param search The string to find all occurences.
     * @param replace The char to replace the found string.
     * 
     * @return The modified string, or "src" itself if "src" or "search" is null 
     *          or "search" is empty.
     */
    public static final String replaceWithChar(String src, String search, char replace) {
        String  result = src;
        
        if (null != src && null != search && search.length() > 0) {
            int index = result.indexOf(search);
            while (index > -1)  {
                result = result.substring(0, index) + replace + result.substring(index + search.length());
                // Search again from the start
                index = result.indexOf(search);  
            }
        }

        return result;
    }
    
    /**
     * Try to parse integer from the "src" string and return default value 
     * if exception will be thrown.
     *
     * @param src The source string to be converted to the integer.
     * @param defaultResult int value to be returned in the case if 
     *              string conversion to the integer fails for any reasons.
     * @return Integer, parsed from the indicated string OR defaultResult. This 
     *              method does not throw any exception.
     */
    public static final int parseIntOrDefault(String src, int defaultResult) {
        int result = defaultResult;
        
        try {
            result = Integer.parseInt(src.trim());
        } catch (Exception e) {
        }
        
        return result;
    }
    
    /**
     * Try to parse integer from the "src" string and return 0 as 
     * default value if exception will be thrown.
     *
     * @param src The source string to be converted to the integer.
     *
     * @return Integer, parsed from the indicated string OR 0. This method does 
     *          not throw any exception.
     */
    public static final int parseIntSafe(String src) {
        return parseIntOrDefault(src, 0);
    }
    
   
    /**
     * Try to parse long from the "src" string and return 0 as default 
     * value if exception will be thrown.
     *
     * @param src The source string to be converted to the long.
     *
     * @return Long, parsed from the indicated string OR 0. This method does not
     *          throw any internal exception.
     */
    public static final long parseLongSafe(String src) {
        long result = 0;
        
        try {
            result = Long.parseLong(src.trim());
        } catch (Exception e) {
        }
        
        return result;
    }
    
    public static final int hexDigitValue(char hexChar){
        int res = 0;
        if (hexChar >= '0' && hexChar <= '9'){
            res = hexChar - '0';
        }else if (hexChar >= 'A' && hexChar <= 'F'){
            res = 10 + (hexChar - 'A');
        }
        return res;
    }
    
    public static final long parseHexLong(String strHex){
        long res = 0;
        try {
            for (int i = strHex.length() - 1, shift = 0; i >= 0; --i, ++shift)
                res |= (long)hexDigitValue(strHex.charAt(i)) << (shift * 4); 
        } catch (Exception ex){
            res = 0;
        }
        return res;
    }
    
    public static final String toHexString(long l) {
        byte[] b = new byte[16];
        long tmp = l;
        int i = 15;
        for (; tmp != 0 || i == 15; i--, tmp >>>= 4)
            if (((byte)(tmp & 0xF)) > 9)
                b[i] = (byte)(((byte)(tmp & 0xF)) + ((byte)'A') - 10);
            else
                b[i] = (byte)(((byte)(tmp & 0xF)) + ((byte)'0'));
        String res = "";
        for (int j = b.length - 1; j > i; j--)
            res = (char)b[j] + res;
        return res;
    }    
    /**
     * Method to get the part of the string before the "=" sign. 
     * The string format is like "a=b", in this case the result 
     * will be the "a" string. If the src does not contain the "=" sing, 
     * the method will return the source of "src" parameter.
     * 
     * @param src - The source string that should be in the format "a=b".
     * 
     * @return The substring from the indexOf(0) to the indexOf("="), if the 
     *          indicated string has not '=' sing, the method will return the
     *          result equal to "src" parameter. Note, that the found 
     *          substring is trimmed.
     */
    public static final String getKeyPart(String src) {
        if (null == src) {
            src = "";
        }
        int index = src.indexOf('=');
        return (index != -1) ? (src.substring(0, index).trim()) : src;
    }
    
    public static final String beforeChar(String src, char separator) {
        if (null == src) {
            src = "";
        }
        int index = src.indexOf(separator);
        return (index != -1) ? (src.substring(0, index).trim()) : src;
    }
    
    /**
     * Method to get the part of the string after the first "=" sign. 
     * The string format is like "a=b". If the "src" does not contain the 
     * "=" sing, the method will return the source string.
     * 
     * @param src The source string that should be in the format "a=b", the 
     *          result will be the "b" substring.
     * 
     * @return The trimmed substring from the indexOf("=")+1 to the end. 
     *          If the indicated string has not '=' sing, the method will 
     *          return "src" (an empty string if "src" is null).
     */
    public static final String getValuePart(String src) {
        if (null == src) {
            src = "";
        }
        int index = src.indexOf('=');
        return index != -1 ? src.substring(index + 1).trim() : src;
    }

    /**
     * <p>Method to get substring after the specified char. 
     * This method can be useful for parsing strings with specified delimiter chars.</p>
     * 
     * <p>For example, the input string has the following format:
     * "aa/bb", and the "/" delimiter is expected, afterChar(string, '/') will 
     * return the "bb" string, thus to get the "aa" string it is enough to use beforeChar(string, '/').</p> 
     *
     * @param src  The source string that should separated with specified "ch" char.
     * @param ch   The delimiter char.
     *
     * @return The trimmed substring from the indexOf(ch)+1 to the end. If the indicated 
     *      string has not "ch" sing, the method will return "src" (an empty 
     *      string if "src" is null).
     */
    public static final String afterChar(String src, char ch) {
        if (null == src) {
            src = "";
        }
        int index = src.indexOf(ch);
        return index != -1 ? src.substring(index + 1).trim() : src;
    }
    
    public static final String afterCharOrDefault(String src, String strForEmpty, char ch) {
        if (null == src) {
            src = "";
        }
        int index = src.indexOf(ch);
        return index != -1 ? src.substring(index + 1).trim() : strForEmpty;
    }
    
    
    /**
     * Takes the value part of a "key=value" string, splits it by the 0x03 char 
     * and returns the part with the specified index.
     *
     * @param src string to get parameter value
     * @param index value index in the string
     * 
     * @return the part with the specified index, "src" if it is null or empty, 
     *          or an empty string if the index is out of range.
     */
    public static final String getSegment(String src, int index) {
        String param = src;
        try {
            if(null != param && param.length() > 0) {
                char[] separator = { '\u0003' };
                src = getValuePart(src);
                param = splitNth(src, separator, index);
            }
        } catch (IOException e) {
            param = "";
        }
        return param;
    }    
    
    /**
     * Method to trim any spaces chars at the beginning of the specified string.
     *
     * @param str the set of chars to remove spaces from.
     * @return str the string with the removed spaces at the beginning of the string.
     */
    public static final String trimLeading(String str) {
        if(null == str) {
            return "";
        }
        
        int len = str.length();
        int st = 0;
        
        while ((st < len) && (str.charAt(st) <= ' '))  {
            st++;
        }
        if (st > 0) {
            str = str.substring(st);
        }

        return str;
    }   
    
    public static final boolean isHebrew(char ch) {
        return ch >= 'א' && ch <= 'ת';
    }
    
    /**
     * 	Returns true, if the char is an Arabic letter (0621-063A or 0641-064A).
     *
     * 	@param ch char to check
     */
    public static final boolean isArabic(char ch) {
        return (ch >= 'ء' && ch <= 'غ') || (ch >= 'ف' && ch <= 'ي');
    }    
    
    /**
     * Return true if the string contains Hebrew or Arabic chars.
     *
     * @param   str     source string thus if the string contains only english 
     *          symbols the method will return false.
     * 
     * @return  true if the source string contains arabic or hebrew chars.
     *          Return false otherwise.
     */
    public static final boolean hasBidiChars(String str) {
        boolean res = false;
        int count = null != str ? str.length() : -1;
        int search = 0;
        
        if(count > 0) {
            search = 0;
            while (search < count) {
                if (isHebrew(str.charAt(search)) || isArabic(str.charAt(search))) {
                    return true;
                }
                search++;
            }
        }
        
        return res;
    }
    
    private static Vector splitLines(String  text) {
        Vector lines = new Vector();
        
        if (null != text) {
            try{
                int l        = text.length();
                int curPos = 0;
                int startRow   = 0;

                if (l > 0) {
                    do {
                        char c = text.charAt(curPos);
                        if (c == '\r' || c == '\n') {
                            String line = text.substring(startRow, curPos).trim();
                            if (line.length() > 0) {
                                lines.addElement(line);
                            }
                            
                            do {
                                c = text.charAt(curPos);

                                if (c == '\r' || c == '\n') {
                                    curPos++;
                                } else {
                                    break;
                                }
                                if (curPos >= l) {
                                    break;
                                }
                            } while (true);

                            startRow = curPos;
                        }
                        curPos++;
                    } while (curPos < l);

                    if (startRow < l) {
                        lines.addElement(text.substring(startRow));
                    }
                }
                
				} catch (Exception e)
				{}
        }
        
			return lines;
    }    
    
		/**
		 Splits string into words
		 */
    private static Vector splitWords (String  text) {
        Vector words = new Vector();

        if (null != text) {
            try {
			      	int l        = text.length();
			        int curPos = 0;
							int startRow = 0;

			        for (; curPos < l; curPos++) {
			          char c = text.charAt (curPos);
			          if (c == ' ') {
			            String word = trimLeading (text.substring (startRow, curPos + 1));
			              if (word.length() > 0) {
			                words.addElement (word);
			            }
			            startRow = curPos + 1;
			          }
			        }

							if (startRow < l) {
			          words.addElement (text.substring (startRow));
			        }
							
							curPos = words.size ();
			        words.setElementAt (((String) (words.elementAt (curPos - 1))).trim() + " ", curPos - 1);
							
			    } catch (Exception e)
    			{}
        }
        return words;
    }
		 
		/**
		 
		 Wraps the text into lines that fit into the given width.
		 
		 */
    public static final Vector wrapText(String text, Font f, int w) {
        Vector result = new Vector();

        if((null != text) &&
                (text.length() > 0) &&
                (null != f) &&
                (w > 0)) {
            
            try {
                if(text.trim().length() <= 0) {
                    result.addElement(text);
                } else {
                    Vector lines = splitLines(text);
                    String  line      = "";

										int l = lines.size();
									
                    for (int i = 0; i < l; i++) {
                        String sLine = (String) (lines.elementAt(i));
                        if (f.stringWidth(sLine) <= w) {
                            sLine = trimLeading(sLine);
                            if (sLine.length() > 0) {
                            	result.addElement(sLine);
                            }
                        }
                        else {
                            Vector  words = splitWords(sLine);
                            line  = "";

														int k = words.size();
														for (int j = 0; j < k; j++) {
                                String word = (String) (words.elementAt(j));
                                if (f.stringWidth(line + word) < w) {
                                    line = line + word;
                                }
                                else {
                                    line = trimLeading(line);

                                    if (line.length() > 0) {
                                    		result.addElement(line);
                                }

                                line = word;
                            }
                        }

                        line = trimLeading(line);
                        if (line.length() > 0) {
                        	result.addElement(line);
                        }
                    }
                }
                }
            } catch (Exception e) {
            }
        }

        return result;
    }    
    
    
    /**
     * Return count of chars of the String.
     *
     * @param src The source string to get all chars and compare with "chars" param.
     * @param chars The set of chars to count in the src string. 
     * 
     * @return count The count of chars of the "src" String that are equal to 
     *          any of the "chars". Null "src" or "chars" give 0. This method 
     *          does not throw any exception.
     */
    public static final int countChars(String src, char[] chars) {
        int result = 0;

        try {
            int keysCnt = null != chars ? chars.length : 0;
            int symbCnt = null != src ? src.length() : 0;
            
            for(int i = 0; i < keysCnt; i++) {
                for(int j = 0; j < symbCnt; j++) {
                    if(src.charAt(j) == chars[i]) {
                        result++;
                    }
                }
            }
        } catch (Exception ex) {}
        
        return result;
    }        
    

    /**
     * 	Gets parameter N from "src" which can be divided with various char keys.
     *
     *	@param src source string from which a parameter should be got
     *	@param chars separator chars of the source string
     * @param n number of parameter which should be got
     */
    public static final String splitNth(String src, char[] chars, int n) throws IOException {
        String  param  = "";
        int         end    = -1;
        int         segment   = -1;

        try {
            int         separatorCount      = chars.length;

            do {
                if (src.length() <= 0) {
                    return "";
                }

                if (separatorCount > 1) {
                    end = -1;
                    for (int i = 0; i < separatorCount; i++) {
                        int at = src.indexOf(chars[i]);
                        if (at != -1 && (end == -1 || at < end)) {
                            end = at;
                        }
                    }
                } else {
                    end = src.indexOf(chars[0]);
                }

                if ((end == -1) && (src.length() > 0)) {
                    if ((segment != -1) && (segment + 1 != n)) {
                        throw new IOException();
                    }

                    return src.trim();
                }

                segment++;
                param = src.substring(0, end).trim();
                src = src.substring(end + 1);

                if ((segment == n) && (segment != -1)) {
                    break;
                }
            } while (true);

        } catch (Exception e) {
            throw new IOException("Index out of range");
        }

        return param;
    }    
    
    /**
	 * Parse an input string with the specified separator 
	 * and return the result as Vector. It will return 2 strings as example if the 
	 * source format is like "1|2".
	 * 
	 * @param src The source string.
	 * @param separator The string used to separate the string.
	 *  
	 * @return The vector filled with the splitted strings. If the source string 
	 * 			has not separator chars, the vector will be filled with one element
	 * 			 or will be empty if source string is empty.
	 */
	public static final Vector split(String src, String separator) {
		Vector items = new Vector();
		try {
			int offset = 0;

			while (src.indexOf(separator, offset) != -1) {
				int end = src.indexOf(separator, offset);
				String item = src.substring(offset, end);

				items.addElement(item);

				offset = end + separator.length();
			}

			if (offset < src.length()) {
				String item = src.substring(offset);
				items.addElement(item);
			}
		} catch (Exception e) {}

		return items;
	}    
    
    public static final void log(String msg) {
        if (null == AppState.log) {
            AppState.log = new LogForm();
        }
        
        // Log as system output
        AppState.log.appendLine(msg);
        System.out.println(msg);
    }

    public static final String randomHexInt() {
        long seed   = new java.util.Date().getTime();
        java.util.Random rand = new java.util.Random(seed);
        int          res    = rand.nextInt();
        if(res < 0) {
            res = -res;
        }
        return Integer.toHexString(res).toUpperCase();
    }
    
    public static final String randomHex32() {
        long seed   = new java.util.Date().getTime();
        java.util.Random rand = new java.util.Random(seed);
        
        long res    = rand.nextLong();

        // Set new seed value, that will reset the object
        long memSize = Runtime.getRuntime().freeMemory();
        rand.setSeed(memSize);
        long next = rand.nextLong();
        
        String res1 = Integer.toHexString((int)res);
        String res2 = Integer.toHexString((int)(res>>>32));
        String res3 = Integer.toHexString((int)next);
        String res4 = Integer.toHexString((int)(next>>>32));
        
        String str = "";
        
        for(int i=8-res1.length(); i>0; i--) {
            str += "0";
        }
        str += res1;

        for(int i=8-res2.length(); i>0; i--) {
            str += "0";
        }
        str += res2;

        for(int i=8-res3.length(); i>0; i--) {
            str += "0";
        }
        str += res3;

        for(int i=8-res4.length(); i>0; i--) {
            str += "0";
        }
        str += res4;
        
        return str.toUpperCase();
    }
    
    /**
     * Sorts the int keys (ascending, or descending if "descending" is true) 
     * together with objects that are moved the same way as the keys.
     *
     * @param keys the keys to sort
     * @param objects objects to move along with the keys (<b>may be null</b>)
     * @param descending whether to sort in descending order
     *
     * @return the objects ordered by the keys (if <b>objects</b> != null), otherwise the sorted keys as Integer values
     */
    public static final Vector sortWithValues(int[] keys, Vector objects, boolean descending){
        Vector sortedObjects = new Vector();
        Vector sortedKeys = new Vector();
        int keyCount = keys.length;
        for (int i = 0; i < keyCount; ++i){
            Object val = objects == null ? null : objects.elementAt(i);
            boolean inserted = false;
            int sz = sortedKeys.size();
            for (int j = 0; j < sz; ++j){
                int sortedKey = ((Integer)sortedKeys.elementAt(j)).intValue();
                if ( (!descending && (keys[i] < sortedKey)) ||
                     (descending && (keys[i] > sortedKey)) )
                {
                    sortedKeys.insertElementAt(new Integer(keys[i]), j);
                    if (val != null)
                        sortedObjects.insertElementAt(val, j);
                    inserted = true;
                    break;
                }
            }
            if (!inserted){ // no insertion point found: append to the end
                sortedKeys.addElement(new Integer(keys[i]));
                if (val != null)
                    sortedObjects.addElement(val);
            }
        }
        return objects == null ? sortedKeys : sortedObjects;
    }
       
    /**
     * 	Parses a date string to milliseconds. Supported modes:
     *	<ul>
     *  	<li>2: yyyymmddhhmmss
     *  	<li>3: yyyymmdd
     *  	<li>4: hhmmss
     *	</ul>
     *
     * @return The long date value, or -1 for other modes or invalid input. 
     *	This method does not throw any internal exception.
     */
    public static final long parseDateToMillis(String dateVal, int dateFullFormat) {
        long res = -1;
        TimeZone z = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(z);
        
        int y = -1;
        int m = -1;
        int d = -1;
        int h = -1;
        int mi = -1;
        int sec = -1;
                
        try {
            switch(dateFullFormat) {
                case 5: 	// yyyymmddhhmm00, as formatDateByMode writes it
                case 2: {	// yyyymmddhhmmss
                    y =  Integer.parseInt(dateVal.substring(0, 4));
                    m =  Integer.parseInt(dateVal.substring(4, 6)) - 1;
                    d =  Integer.parseInt(dateVal.substring(6, 8));
                    h =  Integer.parseInt(dateVal.substring(8, 10));
                    mi =  Integer.parseInt(dateVal.substring(10, 12));
                    sec =  Integer.parseInt(dateVal.substring(12, 14));
                    
                    cal.set(Calendar.YEAR, y);             // year
                    cal.set(Calendar.MONTH, m);            // month
                    cal.set(Calendar.DATE, d);             // day of month
                    cal.set(Calendar.HOUR_OF_DAY, h);      // hour of day
                    cal.set(Calendar.MINUTE, mi);          // minute
                    cal.set(Calendar.SECOND, sec);         // second of minute
                    cal.set(Calendar.MILLISECOND, 0);      // milliseconds            

                    res = cal.getTime().getTime();
                    break;
                }
                case 6: 	// yyyymmdd of a birthday
                case 3: {	// yyyymmdd
                    y =  Integer.parseInt(dateVal.substring(0, 4));
                    m =  Integer.parseInt(dateVal.substring(4, 6)) - 1;
                    d =  Integer.parseInt(dateVal.substring(6, 8));
                    
                    cal.set(Calendar.YEAR, y);             // year
                    cal.set(Calendar.MONTH, m);            // month
                    cal.set(Calendar.DATE, d);             // day of month
                    cal.set(Calendar.HOUR_OF_DAY, 0);      // hour of day
                    cal.set(Calendar.MINUTE, 0);          // minute
                    cal.set(Calendar.SECOND, 0);         // second of minute
                    cal.set(Calendar.MILLISECOND, 0);      // milliseconds            

                    res = cal.getTime().getTime();
                    break;
                }
                case 4: {	// hhmmss
                    cal.setTime(new Date(0));
                    h =  Integer.parseInt(dateVal.substring(0, 2));
                    mi =  Integer.parseInt(dateVal.substring(2, 4));
                    sec =  Integer.parseInt(dateVal.substring(4, 6));
                    
                    cal.set(Calendar.HOUR_OF_DAY, h);      // hour of day
                    cal.set(Calendar.MINUTE, mi);          // minute
                    cal.set(Calendar.SECOND, sec);         // second of minute
                    
                    res = cal.getTime().getTime();
                }
            }
        } catch (Exception e) {}
        
        return res;
    }
    
    
    /**
     * 	Method to format date and time in millisec_format
     *
     *  @param dateValue the date:time value in millisecs, formatted in 
     *          the default time zone
     * 	@param dateFullFormat the type of representation of date and time, 	can be 
     *          the following values:
     *	<ul>
     *  	<li>5: yyyymmddhhmm00
     *  	<li>2: yyyymmddhhmm
     *  	<li>4: hhmm
     *  	<li>any other: yyyymmdd
     * </ul>
     *
     *  @return String formatted date and time according to the requested format 
     *          of date and time representation.
     */
    public static final String formatDateByMode (long dateValue, int dateFullFormat) {
        String res = "";
        TimeZone z = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(z);
        cal.setTime(new Date(dateValue));
        
        switch(dateFullFormat) {
            case 5:
                res = formatYearMonthDay(cal.get(Calendar.YEAR), 
                    cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE))
                    + formatHourMinute(cal.get(Calendar.HOUR_OF_DAY), 	// hour of day
                    cal.get(Calendar.MINUTE))							+ "00";		// second of minute
                break;
            case 2:
                res = formatYearMonthDay(cal.get(Calendar.YEAR), 
                    cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE))
                    + formatHourMinute(cal.get(Calendar.HOUR_OF_DAY), 	// hour of day
                    cal.get(Calendar.MINUTE));							// minute
                break;
            case 4: // String
                res = formatHourMinute(cal.get(Calendar.HOUR_OF_DAY), 	// hour of day
                    cal.get(Calendar.MINUTE));
                break;
            default: // String
                res = formatYearMonthDay(cal.get(Calendar.YEAR), 
                    cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE));
                break;
        }
        
        return res;
    }
    
    public static final String formatYearMonthDay(int y, int mon, int d) {
        return "" + y + 
                (mon > 9 ? String.valueOf(mon) : ('0'+String.valueOf(mon))) +
                (d > 9 ? String.valueOf(d) : ('0'+String.valueOf(d)));
    }
    
    public static final String formatHourMinute(int hours, int minutes) {
        return (hours > 9 ? String.valueOf(hours) : ('0'+String.valueOf(hours))) +
                (minutes > 9 ? String.valueOf(minutes) : ('0'+String.valueOf(minutes)));
    }
    
    /**
	 * 	Formats the date as DD.MM.YY/HH:MM.
	 */
	public static final String formatDateTime(long dateVal) {
		String date = "";
        TimeZone z = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(z);
        cal.setTime(new Date(dateVal));

        int part = cal.get(Calendar.DATE);
		if (part < 10) {
			date = date + '0';
		}
		date = date + String.valueOf(part) + '.';
        
        part = cal.get(Calendar.MONTH) + 1;
		if (part < 10) {
			date = date + '0';
		}
		date = date + String.valueOf(part) + '.';
        
		String year = String.valueOf(cal.get(Calendar.YEAR));
		date = date + (year.length() >= 4 ? year.substring(year.length() - 2) : year) + '/';
        
		part = cal.get(Calendar.HOUR);
		if (cal.get(Calendar.AM_PM) == Calendar.PM && part != 12) {
			part += 12;
		} else if (cal.get(Calendar.AM_PM) == Calendar.AM && part == 12) {
			part = 0;
		}
        
		if (part < 10) {
			date = date + '0';
		}
		date = date + String.valueOf(part) + ':';

		if (cal.get(Calendar.MINUTE) < 10) {
			date = date + '0';
		}
		date = date + String.valueOf(cal.get(Calendar.MINUTE));

		return date;
	}	
    
    /**
     * 	Returns the number of days in the month (1-12) of the given year, 
     * 	or -1 for an invalid month.
     */
    public static final int daysInMonth(int year, int month) {
        int days = -1;
        switch (month) {
            case 1: {
                days = 31;
                break;
            }
            case 2: {
                days = ((year % 4 == 0) && 
                    (!(year % 100 == 0) || (year % 400 == 0))) ? 29 : 28;
                break;
            }
            case 3: {
                days = 31;
                break;
            }
            case 4: {
                days = 30;
                break;
            }
            case 5: {
                days = 31;
                break;
            }
            case 6: {
                days = 30;
                break;
            }
            case 7: {
                days = 31;
                break;
            }
            case 8: {
                days = 31;
                break;
            }
            case 9: {
                days = 30;
                break;
            }
            case 10: {
                days = 31;
                break;
            }
            case 11: {
                days = 30;
                break;
            }
            case 12: {
                days = 31;
                break;
            }
        }
        return days;
    }    
    
    public static final String reorderBidi(String src, /* 1 - rtl, 0 - ltr*/ byte baseLevel) {

        String result = src;
        if(null != src && src.length() > 0) {
            try {
                byte[] embeddings = new byte[src.length()];
                char[] chars = src.toCharArray();
                BidiAlgorithm bidi = new BidiAlgorithm(embeddings, baseLevel, chars);
                int[] order = bidi.getReordering(new int[]{embeddings.length});
                char[] charsReordered = new char[src.length()];
                for (int i=0; i < src.length(); i++ ) {
                    charsReordered[i] = chars[order[i]];
                }
                result = new String(charsReordered);
            } catch (Exception ex) {
                // nop
            }
        }
        return result;
    }

    /**
     * 	Method to reorder the string by the bidi algorithm.
     * 	The base direction is taken from the first char only.
     *
     */
    public static final String toVisualBidi (String src) {
        String result = src;
        try {
            result = reorderBidi(src, 
                null != src &&  isHebrew(src.charAt(0)) ? (byte) 1 : (byte) 0);
         } catch (Exception ex) {
            log("setBidi(): " + ex);
        }
            
        return result;
    }
    
    /**
	 * 	Method to compute order for bidi runs; fills "tokens" with the 
	 * 	reordered chars in visual order.
	 */
    
    public static final void computeBidiRuns(String text, Vector tokens) {
        try {
            int l = null != text ? text.length() : 0;
            if (l > 0) {
                // bidi
                byte[] embeddings = new byte[text.length()];
                byte baseLevel = (isHebrew(text.charAt(0)) ? (byte) 1 : (byte) 0);
                char[] chars = text.toCharArray();
                BidiAlgorithm bidi = new BidiAlgorithm(embeddings, baseLevel, chars);
                int[] order = bidi.getReordering(new int[]{embeddings.length});
                byte[] levels = bidi.getLevels();
                tokens.removeAllElements();
                Vector charTokens = new Vector();
                for (int i = 0; i < l; i++ ) {
                    charTokens.addElement(
                        new EditChar(chars[order[i]], order[i], i, levels[order[i]]));
                }
                int sz = charTokens.size();
                for (int logical = 0; logical < sz; ++logical){
                    for (int i = 0; i < sz; ++i) {
                        EditChar tok = (EditChar)charTokens.elementAt(i);
                        if (tok.logicalIndex == logical)
                        {
                            tokens.addElement(tok);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
		}		
	}	
    
    
    public static final String getSystemPropertyOr(String key, String orValue) {
        String res = orValue;
        try {
            String val = System.getProperty(key);
            if(null != val && val.length() > 0) {
                res = val;
            }
        } catch (Exception ex) {
            // to orValue
        }
        return res;
    }
    
    
    public static final String getAppPropertyOr(String key, String orValue) {
        String res = orValue;
        try {
            if(null == AppState.midlet) {
                throw new Exception("The midlet instance not created");
            }
            
            String val = AppState.midlet.getAppProperty(key);
            if(null != val && val.length() > 0) {
                res = val;
            }
        } catch (Exception ex) {
            // to orValue
        }
        return res;
    }
    
    public static final int getAppPropertyIntOr(String key, int orValue) {
        int res = orValue;
        
        try {
            if(null == AppState.midlet) {
                throw new Exception("The midlet instance not created");
            }
            
            String val = AppState.midlet.getAppProperty(key);
            if(null != val && val.length() > 0) {
                res = parseIntSafe(val);
            }
        } catch (Exception ex) {
            // to orValue
        }
        return res;
    }    
    public static final boolean getAppPropertyBoolOr(String key, boolean orValue) {
        boolean res = orValue;
        
        try {
            if(null == AppState.midlet) {
                throw new Exception("The midlet instance not created");
            }
            
            String val = AppState.midlet.getAppProperty(key);
            if(null != val && val.length() > 0) {
                res = (parseIntSafe(val) != 0);
            }
        } catch (Exception ex) {
            // to orValue
        }
        return res;
    }    
    public static final String hashString(String str)
    {
        int h = 0;
        
        try {
            for(int pos = 0; pos < str.length(); ++pos)
            {
                h = (h << 4) + str.charAt(pos);
                int g = h & 0xf000000;
                if(g != 0) h ^= g >> 24;
                h &= ~g;
            }
        } 
        catch( Exception ex) {
        }
        
        return Integer.toString(h);
    }    
    
    public static final int unsignedByte(byte b) {
        return b < 0 ? (b + 256) : b;
    }

    /**
     * Utility function to remove from the vector the names that 
     * FileFinder.exists() rejects.
     * 
     * @param vector The vector to be processed.
     *
     */
    public static final void removeInvalidEntries(Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            String name = (String) vector.elementAt(i);

            if (!FileFinder.exists(name)) {
                vector.removeElementAt(i);

                i--;
            }
        }
    }    

    /** Throws thrown, a checked exception too, from a method that declares none: throw rethrow(e). */
    public static final <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** The folder paths, each ending with '/', with duplicates removed (first place kept). */
    public static final Vector normalizePaths(Vector paths) {
        Vector result = new Vector();
        for (int i = 0; i < paths.size(); i++) {
            String path = (String) paths.elementAt(i);
            path = path.endsWith("/") ? path : path + "/";
            if (!result.contains(path)) {
                result.addElement(path);
            }
        }
        return result;
    }
    
    /**
     * Utility function to serialize string vector into a string
     * of "size,name" items separated by "|".
     * 
     * @param vector The vector to be processed.
     *
     */
    
    public static final String serializeList(Vector vector) {
        
        if (null == vector)
            return "";

        String list = "";

        for (int i = 0; i < vector.size(); i++) {
            String name = (String) vector.elementAt(i);

            long sz = FileFinder.getFileSize(name);

            if (list.length() > 0)
                list = list + "|" + sz + ',' + name;
            else
                list = list + sz + ',' + name;
        }

        return list;
    }    
    
    /**
     * 	Formats a byte count as B, KB or MB.
     *
     *	@param size the byte count
     *	@param noSpace true to omit the space before the unit
     *
     * @return the formatted size string
     */
    
    public static final String formatSize(int size, boolean noSpace) {
        String sizeName = "";
        String sign = "";
        String tenths = "";

        if (size < 0) {
            sign = "-";
            size = -size;
        }

        if (size / 1024 / 1024 > 0) {
            tenths = (size % (1024 * 1024) * 10 / (1024 * 1024) > 0) ? "" + (size % (1024 * 1024) * 10 / (1024 * 1024)) : "";

            if (tenths.length() >= 1) {
                tenths = "." + tenths.substring(0, 1);
            }

            size = size / (1024 * 1024);
            sizeName = tenths + (noSpace ? "" : " ") + "MB";
        } else if (size / 1024 > 0) {
            tenths = (size % 1024 * 10 / 1024 > 0) ? "" + (size % 1024 * 10 / 1024) : "";

            if (tenths.length() >= 1) {
                tenths = "." + tenths.substring(0, 1);
            }

            size = size / 1024;
            sizeName = tenths + (noSpace ? "" : " ") + "KB";
        } else {
            sizeName = (noSpace ? "" : " ") + "B";
        }

        return (sign + size + sizeName);
    }
    
    /**
     * 	Converts UTF-8 bytes to a Java string and trims it.
     *
     *	@param bytes input bytes encoded with UTF-8
     * @return the decoded and trimmed string
     *
     * @exception UTFDataFormatException if the value is an invalid UTF-8 sequence
     * @exception UnsupportedEncodingException UTF-8 encoding is not supported
     */
    public static final String decodeUtf8(byte[] bytes) 
        throws UTFDataFormatException, UnsupportedEncodingException {
        String result = null;
        
        if(HandsetCanvas.isIden) {
            result = Utf8.decode(bytes);
        } else {
            result = new String(bytes, "UTF-8");
        }
        
        result = result.trim();
        
        return result;
    }
    
    
    /**
     * This method calculates the amount of total and free memory in the phone, 
     * formats this data so it becomes ready for output to the user
     *
     * @return string that holds formatted data of current total and free memory
     */
    /** Closes a stream or connection, ignoring a null one and any failure. */
    public static final void closeQuietly(Object o) {
        try {
            if (o instanceof java.io.InputStream) {
                ((java.io.InputStream) o).close();
            } else if (o instanceof java.io.OutputStream) {
                ((java.io.OutputStream) o).close();
            } else if (o instanceof javax.microedition.io.Connection) {
                ((javax.microedition.io.Connection) o).close();
            }
        } catch (Exception e) {
        }
    }

    /** Replaces every occurrence of from in s by to. */
    public static final String replace(String s, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for (int j = s.indexOf(from); j != -1 && from.length() > 0; j = s.indexOf(from, i)) {
            sb.append(s.substring(i, j)).append(to);
            i = j + from.length();
        }
        return sb.append(s.substring(i)).toString();
    }

    /** Deletes every occurrence of sub from s. */
    public static final String remove(String s, String sub) {
        return replace(s, sub, "");
    }

    /** Adds amount units of the Calendar field (DATE, HOUR_OF_DAY, MINUTE, SECOND) to a time. */
    public static final long addTime(long time, int amount, int field) {
        long unit = field == Calendar.DATE ? 86400000L : field == Calendar.HOUR_OF_DAY ? 3600000L
                : field == Calendar.MINUTE ? 60000L : 1000L;
        return time + amount * unit;
    }

    /** Midnight (local time) of the day of a time; 0 and less stay as they are (no date). */
    public static final long normalizeTime(long time) {
        if (time <= 0) {
            return time;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(new Date(time));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    /** vCard date "yyyyMMdd", "yyyy-MM-dd" or "yyyyMMddTHHmmss[Z]" in milliseconds, -1 if unreadable. */
    public static final long parseVcardDate(String s) {
        String d = remove(remove(remove(s.trim(), "-"), ":"), "T");
        boolean utc = d.endsWith("Z");
        if (utc) {
            d = d.substring(0, d.length() - 1);
        }
        long time = d.length() >= 14 ? parseDateToMillis(d, 2) : parseDateToMillis(d, 3);
        return utc && time > 0 ? time + TimeZone.getDefault().getRawOffset() : time;
    }

    /** The chars of s as bytes (low 8 bits each), e.g. an iDEN name that holds UTF-8 bytes. */
    public static final byte[] encode(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        return bytes;
    }

    public static final String memoryInfo() {
        String message = "Total Memory: " + 
            Long.toString(Runtime.getRuntime().totalMemory() / 1024) + "Kb";
        message += "\nFree Memory: " + 
            Long.toString(Runtime.getRuntime().freeMemory() / 1024) + "Kb\n";
        return message;
    }
    
    /** True when both refer to the same object (or both are null). */
    public static final boolean isSame(Object a, Object b) {
        return a == b;
    }

    /** A rectangle outline, or a filled one, in the given colour. */
    public static final void drawBox(Graphics g, int x, int y, int w, int h, int rgb, boolean fill) {
        g.setColor(rgb);
        if (fill) {
            g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    /** A dotted line in the given colour. */
    public static final void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
        g.setStrokeStyle(Graphics.SOLID);
    }

    public static final void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(0xFFFFFF);
    }
    public static final void drawStackedLines(Graphics g, int x1, int y1, int x2, int y2, int[] rgb) {

        if(rgb.length > 1) {
            for(int i=rgb.length-1; i>-1; i--) {
                drawColoredLine(g, x1, y1 - i, x2, y2 - i, rgb[i]);
            }
        } else {
            drawColoredLine(g, x1, y1, x2, y2, rgb[0]);        
        }
    }

    public static final Image resizeImage(Image imgFrom, int scale) throws IOException {
        Image imgTo = null;
        
        if (null == imgFrom) {
            throw new IOException("Invalid image retreived");
        }

        int w = imgFrom.getWidth();
        int h = imgFrom.getHeight();
        
        int rgb[] = new int[ w * h ];
        
        try{
            imgFrom.getRGB(rgb, 0, w, 0, 0, w, h);
            // Scale the image by specified int value: positive multiplies, negative divides
            int sw = scale > 0 ? (w * scale) : (w / Math.abs(scale));
            int sh = scale > 0 ? (h * scale) : (h / Math.abs(scale));

            // The image scaled horizontally only
            int[] scaledRows = new int[ sw * h ];

            int[] result = new int[ sw * sh ];

            if(sw < w) {
                for (int i = 0; i < h; i++) {
                    int sourcePos = i * w;
                    int scaledPos = i * sw;
                    int colourCount = sw;
                    int value = 0;
                    int sumRed = 0, sumGreen = 0, sumBlue = 0, sumAlfa = 0;
                    int colourAlfa = 0, colourRed = 0, colourGreen = 0, colourBlue = 0;

                    for (int j = 0; j < sw; j++) {
                        // Setup the total for each colour component
                        int total = w;

                        if (value != 0) {
                            sumAlfa = colourAlfa * value;
                            sumRed = colourRed * value;
                            sumGreen = colourGreen * value;
                            sumBlue = colourBlue * value;
                            total -= value;
                        } else {
                            sumAlfa = 0;
                            sumRed = 0;
                            sumGreen = 0;
                            sumBlue = 0;
                        }
                        // Loop through each pixel from the source image until we have reached the total
                        while (0 < total) {
                        // Extract the colour for this pixel
                            colourAlfa = (rgb[sourcePos] >> 24) & 0xFF;
                            colourRed = (rgb[sourcePos] >> 16) & 0xFF;
                            colourGreen = (rgb[sourcePos] >> 8) & 0xFF;
                            colourBlue = (rgb[sourcePos++]) & 0xFF;
                            // Update the running totals for each component
                            if (total > colourCount) {
                                sumAlfa += colourAlfa * colourCount;
                                sumRed += colourRed * colourCount;
                                sumGreen += colourGreen * colourCount;
                                sumBlue += colourBlue * colourCount;
                                total -= colourCount;
                                colourCount = sw;
                            } else {
                                sumAlfa += colourAlfa * total;
                                sumRed += colourRed * total;
                                sumGreen += colourGreen * total;
                                sumBlue += colourBlue * total;
                                value = colourCount - total;
                                total = 0;
                            }
                        }
                        // store the final value for this pixel into the dest
                        scaledRows[scaledPos++] = ((sumAlfa / w) << 24) |((sumRed / w) << 16) | ((sumGreen / w) << 8) | (sumBlue / w);
                    }
                }
            }
            else{
                int colourCount = w;
                for (int i = 0; i < h; i++) {
                    int sourcePos = i * w;
                    int scaledPos = i * sw;
                    int value = 0;
                    int colourAlfa = 0,
                    colourRed= 0, colourBlue = 0, colourGreen = 0;

                    for (int j = 0; j < sw; j++) {
                        int sumRed = 0,
                        sumBlue = 0,
                        sumGreen = 0,
                        sumAlfa = 0;
                        // Determine the total for each colour component
                        if (value >= colourCount) {
                            sumAlfa = colourAlfa * colourCount;
                            sumRed = colourRed * colourCount;
                            sumBlue = colourBlue * colourCount;
                            sumGreen = colourGreen * colourCount;

                            value -= colourCount;
                        } else {
                        // Initialise the running total with the rest of the previous colour
                            if (0 != value) {
                                sumAlfa = colourAlfa * value;
                                sumRed = colourRed * value;
                                sumBlue = colourBlue * value;
                                sumGreen = colourGreen * value;
                            }
                            
                            colourAlfa = (rgb[sourcePos]>>24)&0xff;
                            colourRed = (rgb[sourcePos]>>16)&0xff;
                            colourGreen = (rgb[sourcePos]>>8)&0xff;
                            colourBlue = (rgb[sourcePos++])&0xff;

                            int count = colourCount - value;
                            // Update the variables with the totals calculated so far with the running totals
                            sumAlfa += colourAlfa * count;
                            sumRed += colourRed * count;
                            sumBlue += colourBlue * count;
                            sumGreen += colourGreen * count;
                            value = sw - count;
                        }
                        // Store the final value for this pixel into the dest
                        scaledRows[scaledPos++] = ((sumAlfa / w) << 24) |
                            ((sumRed / w) << 16) | ((sumGreen / w) << 8) | (sumBlue / w);
                    }
                }
            }

            if (sh < h) {
                int colourCount = sh;
                
                for (int i = 0; i < sw; i++) {
                    int scaledPos = i, resultPos = i;
                    int value = 0, colourAlfa = 0,
                        colourRed = 0, colourGreen = 0, colourBlue = 0;

                    for (int j = 0; j < sh; j++) {
                        int total = h;
                        int sumRed = 0, sumBlue = 0, sumGreen = 0, sumAlfa = 0;

                        if (value != 0) {
                            sumAlfa = colourAlfa;
                            sumRed = colourRed * value;
                            sumGreen = colourGreen * value;

                            sumBlue = colourBlue * value;
                            total -= value;
                        }
                        // Loop through each pixel from the source column until we have reached the total
                        while (0 < total) {
                        // Extract the colour for this pixel
                            colourAlfa = scaledRows[scaledPos] & 0xFF000000;
                            colourRed = (scaledRows[scaledPos] >> 16) & 0xFF;
                            colourGreen = (scaledRows[scaledPos] >> 8) & 0xFF;
                            colourBlue = scaledRows[scaledPos] & 0xFF;
                            scaledPos += sw;
                            // Update the running totals for each component
                            if (total > colourCount) {
                                sumAlfa += colourAlfa;
                                sumRed += colourRed * colourCount;
                                sumGreen += colourGreen * colourCount;
                                sumBlue += colourBlue * colourCount;
                                total -= colourCount;
                            } else {
                                sumAlfa += colourAlfa;
                                sumRed += colourRed * total;
                                sumGreen += colourGreen * total;
                                sumBlue += colourBlue * total;
                                value = colourCount - total;
                                total = 0;
                            }
                        }

                        // Store the final value for this pixel into the dest
                        if (0 != sumAlfa) {
                            result[resultPos] = 0xFF000000 | ((sumRed / h) << 16)
                                | ((sumGreen / h) << 8) | (sumBlue / h);
                        }else {
                            result[resultPos] = 0;
                        }

                        resultPos += sw;
                    }
                }
            }
            else{
                int colourCount = h;

                for (int i = 0; i < sw; i++) {
                    int scaledPos = i, resultPos = i;
                    int value = 0, colourAlfa = 0,
                        colourRed = 0, colourGreen = 0, colourBlue = 0;

                    for (int j = 0; j < sh; j++) {
                        int sumRed = 0, sumBlue = 0, sumGreen = 0, sumAlfa = 0;

                        if (value >= colourCount) {
                            sumAlfa = colourAlfa;
                            sumRed = colourRed * colourCount;
                            sumGreen = colourGreen * colourCount;
                            sumBlue = colourBlue * colourCount;

                            value -= colourCount;
                        } else {
                        // Initialise the running total with the rest of the previous colour
                            if (0 != value) {
                                sumAlfa = colourAlfa;
                                sumRed = colourRed * value;
                                sumBlue = colourBlue * value;
                                sumGreen = colourGreen * value;
                            }

                            colourAlfa = scaledRows[scaledPos] & 0xFF000000;
                            colourRed = (scaledRows[scaledPos] >> 16) & 0xFF;
                            colourGreen = (scaledRows[scaledPos] >> 8) & 0xFF;
                            colourBlue = scaledRows[scaledPos] & 0xFF;

                            scaledPos += sw;
                            int count = colourCount - value;
                            // Update the variables with the totals calculated so far with the running totals
                            sumAlfa += colourAlfa;
                            sumRed += colourRed * count;
                            sumGreen += colourGreen * count;
                            sumBlue += colourBlue * count;
                            value = sh - count;
                        }
                        // Store the final value for this pixel into the dest
                        if (0 != sumAlfa) {
                            result[resultPos] = 0xFF000000 |
                                ((sumRed / h) << 16) | ((sumGreen / h) << 8) | (sumBlue / h);
                        } else {
                            result[resultPos] = 0;
                        }

                        resultPos += sw;
                    }
                }
            }

            imgTo = Image.createRGBImage(result, sw, sh, true);
        }catch(Exception ex) {
            throw new IOException("resizeImage() " + ex);
        }
        return imgTo;
    }

    
    public static final Image loadIcon(String sPath) {
    	Image retImg = null;
        try
        {
            retImg = Image.createImage(sPath);
            // Double the size of the edit icons unless icon scaling is skipped
            if( ((sPath.equals("/icons/0edit.png")) ||
                (sPath.equals("/icons/1edit.png")) ||
                (sPath.equals("/icons/2edit.png")) ||
                (sPath.equals("/icons/3edit.png")) ||
                (sPath.equals("/icons/4edit.png")) ||
                (sPath.equals("/icons/5edit.png")) ||
                (sPath.equals("/icons/6edit.png")) ||
                (sPath.equals("/icons/7edit.png")) ||
                (sPath.equals("/icons/8edit.png")) ||
                (sPath.equals("/icons/9edit.png")) ||
                (sPath.equals("/icons/diez.png")) ||
                (sPath.equals("/icons/diez_iden.png"))) &&
                (!AppState.skipIconScaling)
            ) {
                retImg = resizeImage( retImg, 2 );
            }
        }
        catch (Exception ex)
        {
        }

        // Return decoded image
        return retImg;
    }
}
