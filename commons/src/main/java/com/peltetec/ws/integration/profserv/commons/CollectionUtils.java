/*
 * Turns Java arrays and maps into JavaScript literal source text, and converts between
 * comma-separated strings and Java arrays, lists and maps. The Integer[] overloads unbox into
 * int[] and delegate, and the overloads without a variable name pass null, which drops the
 * assignment prefix and the trailing semicolon. The CSV readers tokenize with StringTokenizer, so
 * empty fields between commas vanish, while the writers join values with commas and, for maps,
 * "key=value" pairs. Every method is static and none keeps state.
 */
package com.peltetec.ws.integration.profserv.commons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class CollectionUtils {
	
    /**
     * Copies each element into an int array via intValue and delegates, so a null element throws
     * NullPointerException before any text is built.
     */
    public static String getJSArray(Integer[] vals) {
    	int[] pInts = new int[vals.length];
    	for (int x=0;x<pInts.length; x++){
    		pInts[x] = vals[x].intValue();
    	}
    	return getJSArray(pInts);
    }
    /**
     * Same unboxing as above, then the named int[] overload wraps the literal as "var name = [ ...
     * ];".
     */
    public static String getJSArray(Integer[] vals, String varName) {
    	int[] pInts = new int[vals.length];
    	for (int x=0;x<pInts.length; x++){
    		pInts[x] = vals[x].intValue();
    	}
    	return getJSArray(pInts, varName);
    }    
	
	/**
	 * Builds an object literal with single-quoted keys and double-quoted values, one entry per
	 * tab-indented line, in the map's key iteration order: {a=1} with name "m" gives "var m =
	 * {\n\t'a' : \"1\"\n}\n", with no semicolon. A null value is written as null inside the
	 * quotes.
	 */
	public static String getJSMap(Map<String,String> map, String varName){
		StringBuilder jsArray = new StringBuilder();
		
		if(varName != null)
			jsArray.append("var ").append(varName).append(" = ");
		
		jsArray.append("{");
		
		// The flag puts a comma before every entry except the first, so no comma trails the last
		// entry.
		boolean first = true;
		
		for(String key : map.keySet()){
		  if(!first)
			  jsArray.append(",");
		  else
			  first = false;
		  
		  jsArray.append("\n");  
		  
		  String val = map.get(key);
		  jsArray.append("\t");
		  jsArray.append("'").append(key).append("'");
		  jsArray.append(" : ");
		  jsArray.append("\"").append(val).append("\"");
		}
		
		jsArray.append("\n}\n");

		return jsArray.toString();		
	}	
	
	public static String getJSArray(int[] vals) {
		return getJSArray(vals, null);
	}
	
    /**
     * Joins the numbers with commas inside "[ " and " ]": {1, 2} with name "a" gives "var a = [
     * 1,2 ];", and an empty array gives "[  ]".
     */
    public static String getJSArray(int[] vals, String varName) {
    	StringBuilder jsArray = new StringBuilder();
    	
    	if (varName != null)
    		jsArray.append("var ").append(varName).append(" = ");
    	
        jsArray.append("[ ");
        
        boolean first = true;
        
        for (int val : vals) {
          if (!first)
        	  jsArray.append(",");	
          else
        	  first = false;
          jsArray.append(val);
        }
        
        jsArray.append(" ]");
        
        // The semicolon is added only when a name was given; the unnamed form is a bare
        // expression.
        if (varName != null)
        	jsArray.append(";");
        
        return jsArray.toString();
    }
    
    public static String getJSArray(String[] vals) {
    	return getJSArray(vals, null);
    }
	
    /**
     * The prefix here has no "var", so {"a","b"} with name "x" gives "x = [ 'a','b' ];".
     */
    public static String getJSArray(String[] vals, String varName)
    {
    	StringBuilder jsArray = new StringBuilder();
    	
    	if (varName != null)
    		jsArray.append(varName).append(" = ");
    	
        jsArray.append("[ ");
        
        boolean first = true;
        
        for (String val: vals) {
          if (!first)
        	  jsArray.append(",");	
          else
        	  first = false;
          // Each value is placed between single quotes as is; a null element appears as 'null'.
          jsArray.append("'").append(val).append("'");
        }
        
        jsArray.append(" ]");
        
        if (varName != null)
        	jsArray.append(";");
        
        return jsArray.toString();
    }

    /**
     * Uses element 0 of each row as key and element 1 as value, so a later row with the same key
     * replaces an earlier one, and a row shorter than two elements throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Map arrayToMap(Object[][] arrayMap){
      Map retMap = new HashMap();

      for(Object[] mapPair : arrayMap) {
        retMap.put(mapPair[0], mapPair[1]);
      }
      return retMap;
    }
	/**
	 * Builds a map of the same class through its no-argument constructor, then maps each value
	 * back to its key; when two keys share a value, the one iterated last wins. A map class that
	 * can't be instantiated that way surfaces as a RuntimeException wrapping the cause.
	 */
	public static Map reverseMap(Map map)
	{
	    Set keys = map.keySet();
	    Iterator it = keys.iterator();

	    Map retMap = null;
	    
	    try {
		    retMap = (Map)map.getClass().newInstance();
	    
			while (it.hasNext()) {
				Object key = it.next();
				retMap.put(map.get(key), key);
			}
			return retMap;
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Can't create map!", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("Can't create map!", e);
		}
	}

    /**
     * Splits on commas, then each piece on "="; pieces that don't yield exactly two tokens are
     * skipped, so "a=1,b,c=2=3" gives {a=1}. Tokens aren't trimmed, null input gives an empty map,
     * and the LinkedHashMap keeps first-seen key order.
     */
    public static Map csvToMap(String listString)
    {
        Map retMap = new LinkedHashMap();
        if(listString != null) {
            StringTokenizer tok = new StringTokenizer(listString, ",");
            while (tok.hasMoreTokens())
            {
                String pair = tok.nextToken();
                StringTokenizer pairTok = new StringTokenizer(pair, "=");
                if(pairTok.countTokens() != 2) {
                    continue;
                }
                String key = pairTok.nextToken();
                String val = pairTok.nextToken();
                retMap.put(key  ,val);

            }
        }
        return retMap;
    }
    
    /**
     * Writes "key=value" pairs joined by commas in key iteration order, e.g. {a=1, b=2} gives
     * "a=1,b=2"; keys and values are cast to String, so other types throw ClassCastException, and
     * an empty map gives "".
     */
    public static String mapToCsv(Map map) {
        Collection keys = map.keySet();
        Iterator it = keys.iterator();
        String str =  "";
        while (it.hasNext())
        {
            // After the first pair, str always holds at least "=", so this check only suppresses
            // the comma before the first pair.
            if(!"".equals(str)) {
              str += ",";
            }
            String key = (String)it.next();
            String value = (String)map.get(key);
            str += key + "=" + value;
        }
        return str;

    }	
    
    /**
     * Copies into an ArrayList because Arrays.asList is fixed-size, so the returned list can grow
     * and shrink.
     */
    public static List csvToList(String listString)
    {
    	return new ArrayList(Arrays.asList(csvToArray(listString)));
    }
    
	/**
	 * The token count sizes the array before reading; StringTokenizer skips empty fields but keeps
	 * blank ones, so "a,,b" gives {"a","b"} while "a, ,b" gives {"a","","b"} after trimming. Null
	 * gives an empty array.
	 */
	public static String[] csvToArray(String listString)
	{
		if (listString == null)
			return new String[0];
		
		StringTokenizer tok = new StringTokenizer(listString, ",");
		
		int c = tok.countTokens();
		
		String[] retStr = new String[c];
		
		for (int x = 0; x<retStr.length; x++)
			retStr[x] = tok.nextToken().trim();
		
		return retStr;
	}    

    /**
     * Converts each element with toString in iteration order, so a null element throws
     * NullPointerException, then joins the results via arrayToCsv.
     */
    public static String listToCsv(Collection list)
    {
    	String[] listAsString = new String[list.size()];
    	
    	Iterator it = list.iterator();
    	int x = 0;
    	while(it.hasNext())
    		listAsString[x++] = it.next().toString();
    	
        return arrayToCsv(listAsString);
    }
    
    public static String arrayToCsv(String[] array)
    {
    	return arrayToCsv(array, false);
    }

    /**
     * Skips null entries; prettySpacing adds a space after each comma, so {"a","b"} gives "a, b"
     * instead of "a,b".
     */
    public static String arrayToCsv(String[] array, boolean prettySpacing)
    {
        String retStr = "";

        for(int x=0; x<array.length; x++)
        {
        	if (array[x] != null)
        		retStr += array[x] + (x < array.length-1 ? ("," + (prettySpacing ? " " : "")) : "");
        }

        return retStr;
    }    

}
