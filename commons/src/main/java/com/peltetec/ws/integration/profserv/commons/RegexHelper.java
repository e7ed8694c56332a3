/*
 * Escapes a fixed set of characters with backslashes and replaces every literal occurrence of one
 * string in another. replaceAll matches plain text with indexOf rather than a regular expression,
 * and replaceVariable only puts a null guard in front of it.
 */
package com.peltetec.ws.integration.profserv.commons;

import java.util.ArrayList;
import java.util.List;

public class RegexHelper {

  /**
   * Compares each character, as a one-character string, with the list and prefixes a backslash on
   * a match, so "a.b$" becomes "a\.b\$".
   */
  public static String escapeSpecialChars (String pattern) {
    List specialChars = new ArrayList();
    specialChars.add("$");
    specialChars.add("{");
    specialChars.add("}");
    specialChars.add("@");
    specialChars.add("&");
    specialChars.add("/");
    specialChars.add("?");
    specialChars.add("*");
    specialChars.add(".");
    specialChars.add("[");
    specialChars.add("]");
    specialChars.add("(");
    specialChars.add(")");
    specialChars.add("^");
    specialChars.add("|");
    
    char[] chars = pattern.toCharArray();
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < chars.length; i++) {
      char[] tmpChar = new char[1];
      tmpChar[0] = chars[i];
      if (specialChars.contains(new String(tmpChar))) {
        result.append("\\");
      }
      result.append(tmpChar[0]);
    }
    return result.toString();
  }
  
  public static String replaceVariable(String message, String toReplace, String replaceWith)
  {
  	// A null search or replacement string returns the message untouched instead of reaching
  	// replaceAll.
  	if (toReplace == null || replaceWith == null) {
  		return message;
  	} else {
  		return replaceAll(message, toReplace, replaceWith);
  	}
  	
  }
  
  /**
   * Each hit is replaced in the buffer and the search restarts at the end of the inserted text:
   * for "aa", "a", "ab" the buffer becomes "aba", then "abab", and the search from index 4 ends
   * the loop.
   */
  public static String replaceAll(String string, String regex, String value){
	    StringBuffer sb= new StringBuffer(string);
	    int ind= string.indexOf(regex);
	    int size= regex.length();
	    while (ind!= -1) {
	      sb.replace(ind, ind + size, value);
	      // continue searching after the inserted value
	      ind= sb.indexOf(regex, ind + value.length());
	    }
	    return sb.toString();
	  }  
}
