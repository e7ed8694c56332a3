package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.log4j.Category;

/**
 * Provides escaping functionality for Html, JavaScript
 * and Url strings.
 */
public class WSEscape {
    private static final Category log = Category.getInstance(WSEscape.class.getName());
  private static char[] LT_SEQ = "&lt;".toCharArray();
  private static char[] GT_SEQ = "&gt;".toCharArray();
  private static char[] AMP_SEQ = "&amp;".toCharArray();
  private static char[] QUOT_SEQ = "&quot;".toCharArray();
  private static char[] APOS_SEQ = "&apos;".toCharArray();

  /**
   * These are the characters allowed besides letters and digits. Character.isLetterOrDigit also
   * accepts non-ASCII letters.
   */
  private static final String legalFilenameChars = "._-";
  private static final String newFile = "newfile";

  public static String escapeSQL(String s) {
    int i;
    // Returns the input unchanged when it is null or has no single quote.
    if( s == null || (i=s.indexOf('\''))<0 ) {
      return s;
    }
    StringBuffer buff = new StringBuffer(s);
    // Walks backwards from the last quote, so the earlier indices in the buffer stay valid after
    // each insertion. "it's" becomes "it''s".
    i = s.lastIndexOf('\'');
    while( i>=0 ) {
      buff.replace( i, i+1, "''" );
      i = s.lastIndexOf('\'', i-1);
    }
    return buff.toString();
  }

  /**
   * Escapes HTML Strings
   *
   * @return Returns a string that can be passed into HTML output.
   */
  public static String escapeHtml(String str) {
    return escapeHtml(str, 0);
  }

  /**
   * Escapes HTML Strings. If <code>breakAt</code> not 0
   * then inserts a word break after <code>breakAt</code> symbols
   * if there is no space within.
   *
   * @return Returns a string that can be passed into HTML output.
   */
  public static String escapeHtml(String str, int breakAt) {
    if (str == null) {
      return "";
    }

    int nonBreakableSequenceLength = 0;

    final StringBuffer buf = new StringBuffer();

    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      buf.append(escapeHtml(ch));
      if (breakAt != 0) {
        if (ch == ' ') {
          nonBreakableSequenceLength = 0;
        } else if ((++nonBreakableSequenceLength) > breakAt) {
          buf.append("<wbr>");
          nonBreakableSequenceLength = 0;
        }
      }
    }
    return buf.toString();
  }

  /**
   * Single quotes are left as they are, unlike in escapeXml.
   */
  public static char[] escapeHtml(char ch) {
    switch (ch) {
      case '<':
        return LT_SEQ;
      case '>':
        return GT_SEQ;
      case '&':
        return AMP_SEQ;
      case '"':
        return QUOT_SEQ;
      default:
        // Characters 0x7F to 0x9F become numeric references, so 0x80 becomes "&#128;".
        if (0x7F <= ch && ch <= 0x9F) {
          return ("&#" + (int) ch + ";").toCharArray();
        } else {
          return new char[]{ch};
        }
    }
  }

  public static String escapeXml(String str) {
    return escapeXml(str, 0);
  }

  public static String escapeXml(String str, int breakAt) {
    if (str == null) {
      return "";
    }

    int nonBreakableSequenceLength = 0;

    final StringBuffer buf = new StringBuffer();

    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      buf.append(escapeXml(ch));
      if (breakAt != 0) {
        if (ch == ' ') {
          nonBreakableSequenceLength = 0;
        } else if ((++nonBreakableSequenceLength) > breakAt) {
          buf.append("<wbr>");
          nonBreakableSequenceLength = 0;
        }
      }
    }
    return buf.toString();
  }

  public static char[] escapeXml(char ch) {
    switch (ch) {
      case '<':
        return LT_SEQ;
      case '>':
        return GT_SEQ;
      case '&':
        return AMP_SEQ;
      case '"':
        return QUOT_SEQ;
      case '\'':
        return APOS_SEQ;
      default:
        if (0x7F <= ch && ch <= 0x9F) {
          return ("&#" + (int) ch + ";").toCharArray();
        } else {
          return new char[]{ch};
        }
    }
  }

  public static String escapeNonTagXml(String str) {
    if (str == null) {
      return "";
    }

    int nonBreakableSequenceLength = 0;

    final StringBuffer buf = new StringBuffer();

    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      buf.append(escapeNonTagXml(ch));
    }
    return buf.toString();
  }

  /**
   * Leaves < and > alone so existing markup passes through. Only &, the quotes and 0x7F to 0x9F
   * are escaped.
   */
  public static char[] escapeNonTagXml(char ch) {
    switch (ch) {
      case '&':
        return AMP_SEQ;
      case '"':
        return QUOT_SEQ;
      case '\'':
        return APOS_SEQ;
      default:
        if (0x7F <= ch && ch <= 0x9F) {
          return ("&#" + (int) ch + ";").toCharArray();
        } else {
          return new char[]{ch};
        }
    }
  }

  /**
   * 0x7f - 0x9f Windows control codes
   * @param str
   * @return escaped string
   */
  public static String escapeWinChars(String str) {
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < str.length(); i++) {
        char ch = str.charAt(i);
        if (0x7F <= ch && ch <= 0x9F) {
          buf.append("&#"+(int)ch+";");
        } else {
          buf.append(ch);
        }
    }
    return buf.toString();
  }

  /**
   * Escapes Strings that are included in JavaScript
   * they should be enclosed in quotes.
   */
  public static String escapeJScript(String str) {
    if (str == null) {
      return "";
    }

    // strip all "&#10" sequences
    int indx;
    // Removes every "&#10" run before the check below, so "a&#10;b" becomes "a;b".
    while((indx = str.indexOf("&#10"))>=0) {
      str = str.substring(0, indx) + str.substring(indx+4);
    }

    // Returns early when there is nothing to escape.
    if (str.indexOf('\'') < 0 &&
        str.indexOf('\"') < 0 &&
        str.indexOf('\\') < 0 &&
        str.indexOf('\r') < 0 &&
        str.indexOf('\n') < 0
        ) {
      return str;
    }

    StringBuffer buf = new StringBuffer(str);
    // Goes from the end, so an insertion at i does not shift the characters still to be examined.
    for (int i = buf.length() - 1; i >= 0; i--) {
      if (buf.charAt(i) == '\'') {
        buf.insert(i, "\\");
      } else if (buf.charAt(i) == '"') {
        buf.setCharAt(i, '\'');
        buf.insert(i, "\\'\\");
      } else if (buf.charAt(i) == '\\') {
        buf.insert(i, "\\");
      } else if (buf.charAt(i) == '\n') {
        // Line breaks become the two-character escapes \n and \r.
        buf.replace(i, i + 1, "\\n");
      } else if (buf.charAt(i) == '\r') {
        buf.replace(i, i + 1, "\\r");
      }
    }
    return buf.toString();
  }

  /**
   * Escapes Urls strings, which should be included in Html links
   */
  public static String escapeUrl(String str) {
    if (str == null) {
      return "";
    }

    String encodedStr;
    try {
      encodedStr = URLEncoder.encode(str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new WSRuntimeException("e3" + e);
    }
    // URLEncoder writes a space as "+". A literal plus is already encoded as %2B, so every
    // remaining "+" came from a space and becomes %20.
    if (encodedStr.indexOf("+") < 0) {
      return encodedStr;
    }

    StringBuffer res = new StringBuffer(encodedStr);
    for (int i = 0; i < res.length(); i++) {
      if (res.charAt(i) == '+') {
        res.replace(i, i + 1, "%20");
      }
    }
    return res.toString();
  }

  public static String unescapeUrl(String str) {
    if (str == null) {
      return "";
    }
    try {
      // Decodes "+" back to a space, as well as %20.
      return URLDecoder.decode(str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new WSRuntimeException("e4" + e);
    }
  }

  public static String filterFilename(String str) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (legalFilenameChar(ch)) {
        buf.append(ch);
      }
    }
    String filteredStr = buf.toString();
    // If we get a 0 length string, assign filename to newfile
    if (buf.length() == 0) {
      filteredStr = newFile;
    }
    return filteredStr;
  }

  private static boolean legalFilenameChar(char ch) {
   //If a ch is a letter or a digit or one of the specially permitted
   //characters, then it is legal and so return true.
   return (Character.isLetterOrDigit(ch) || (legalFilenameChars.indexOf(ch) != -1));
  }

  /**
   * Each illegal character becomes "_" instead of being dropped, so "my file.txt" becomes
   * "my_file.txt". A name made only of illegal characters still becomes "newfile".
   */
  public static String adaptFilename(String str) {
    boolean found = false;
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (legalFilenameChar(ch)) {
        found = true;
        buf.append(ch);
      }
      else {
        buf.append("_");
      }
    }
    String filteredStr = buf.toString();
    // If no legal character was found, assign filename to newfile
    if (!found) {
      filteredStr = newFile;
    }
    return filteredStr;
  }
}
