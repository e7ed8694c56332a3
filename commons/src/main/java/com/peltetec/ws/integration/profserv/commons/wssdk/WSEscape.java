package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.log4j.Category;

public class WSEscape {

    private static final Category log = Category.getInstance(WSEscape.class.getName());
    /**
     * These arrays are returned directly by the char escapers and shared by every call, so callers
     * must not modify what they receive.
     */
    private static char[] LT_SEQ = "&lt;".toCharArray();
    private static char[] GT_SEQ = "&gt;".toCharArray();
    private static char[] AMP_SEQ = "&amp;".toCharArray();
    private static char[] QUOT_SEQ = "&quot;".toCharArray();
    private static char[] APOS_SEQ = "&apos;".toCharArray();

    /**
     * Escape text to be safely inserted to SQL.
     * Escapes quote (') by repeating it ('') - as SQL requires.
     *
     * @return this string with apostrophes ('), escaped for SQL
     */
    static public String escapeSQL ( String text ) {
        if (text == null || text.indexOf ('\'') < 0) {
            return text;
        }

        StringBuffer buff = new StringBuffer(text);
        // Quotes are doubled from last to first, so earlier positions in buff stay valid after
        // each insertion. For example, "it's" becomes "it''s". When i reaches 0, searching from -1
        // returns -1 and the loop ends.
        int i = text.lastIndexOf('\'');
        while (i >= 0) {
            buff.replace(i, i + 1, "''");
            i = text.lastIndexOf('\'', i - 1);
        }

        return buff.toString();
    }

    /**
     * Escape html text to display its literal equivalent.
     */
    public static String escapeHtml(String text) {
        return escapeHtml(text, 0);
    }

    /**
     * Escape html text to display its literal equivalent.  Also inserts <wbr> if "breakAt" is
     * greater than 0.
     */
    public static String escapeHtml(String text, int breakAt) {
        if (text == null) return "";
        int nonBreakableSequenceLength = 0;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            buf.append(escapeHtml(ch));
            // The counter tracks source characters, not escaped output, and only a plain space
            // resets it. With breakAt 3, "abcdef" gives "abcd<wbr>ef". A negative breakAt inserts
            // "<wbr>" after every non-space character.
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
     * Escape html characters to display their literal equivalent.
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
                // Characters 0x7F to 0x9F become decimal references, so 0x80 becomes "&#128;".
                // Unlike escapeXml, an apostrophe is left as is.
                if (0x7F <= ch && ch <= 0x9F) {
                    return ("&#" + (int) ch + ";").toCharArray();
                } else {
                    return new char[]{ch};
                }
        }
    }

    /**
     * Escape text to be safely inserted to XML.  Calls
     * escapeXml(String, int) with breakAt set to 0.
     *
     * @return escaped text.
     */
    static public String escapeXml(String text) {
        return escapeXml(text, 0);
    }

    /**
     * Escape text to be safely inserted to XML.  Also marks
     * insertion places for breaking so that moz knows to break the line there.
     *
     * @param text - text to be escaped
     * @param breakAt - maximum number of consecutive non-space characters after which
     *                  a <wbr> is inserted.  If breakAt is set to 0, no insertion occurs.
     *
     * @return escaped text.
     */
    static public String escapeXml(String text, int breakAt) {
        if (text == null) return "";
        int nonBreakableSequenceLength = 0;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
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

    /**
     * Escape xml characters.  At present
     * escapes reserved characters (i.e. <, >, &, " and ') and turns
     * chars in range 0x7F-0x9F into numeric character references.
     *
     * @return escaped string
     */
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

    /**
     * Replace chars in range 0x7F-0x9F with their numeric character references.
     *
     * @param text - text to be transformed.
     */
    public static String escapeWinChars(String text) {
        // text must not be null, since text.length() would throw NullPointerException.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (0x7F <= ch && ch <= 0x9F) {
                buf.append("&#" + (int) ch + ";");
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * Escape text to be safely inserted to MSIE, Netscape JavaScript.
     * Any "&#10" sequences are removed first.
     */
    static public String escapeJScript(String text) {
        if (text == null) return "";
        int indx;
        // The search restarts from the beginning after each removal, because cutting one
        // occurrence can join the pieces around it into a new one.
        while ((indx = text.indexOf("&#10")) >= 0) {
            text = text.substring(0, indx) + text.substring(indx + 4);
        }
        if (text.indexOf('\'') < 0 && text.indexOf('"') < 0 &&
                text.indexOf('\\') < 0 && text.indexOf('\r') < 0
                && text.indexOf('\n') < 0)
            return text;
        StringBuffer buf = new StringBuffer(text);
        // The loop walks backwards so that insertions never shift characters not yet visited. A
        // double quote becomes \'\', so "x" turns into \'\'x\'\'.
        for (int i = buf.length() - 1; i >= 0; i--) {
            if (buf.charAt(i) == '\'') {
                buf.insert(i, "\\");
            } else if (buf.charAt(i) == '"') {
                buf.setCharAt(i, '\'');
                buf.insert(i, "\\'\\");
            } else if (buf.charAt(i) == '\\') {
                buf.insert(i, "\\");
            } else if (buf.charAt(i) == '\n') {
                buf.replace(i, i + 1, "\\n");
            } else if (buf.charAt(i) == '\r') {
                buf.replace(i, i + 1, "\\r");
            }
        }
        return buf.toString();
    }

    /**
     * Escape text for safe insertion to url.
     *
     * URLEncoder escapes space characters (' ') with '+' characters; this
     * method replaces those '+' characters with %20.
     */
    static public String escapeUrl(String text) {
        if (text == null) return "";
        String encodedStr = null;
        try {
            // Every Java platform supports UTF-8, so the catch below only satisfies the checked
            // exception.
            encodedStr = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WSRuntimeException("e3" + e);
        }
        // With UTF-8, URLEncoder writes a space as '+' and a literal '+' as "%2B", so every '+'
        // here came from a space. For example, "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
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

    static public String unescapeUrl(String text) {
        if (text == null) return "";
        try {
            // A '+' decodes to a space, and a malformed % sequence throws
            // IllegalArgumentException.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WSRuntimeException("e4" + e);
        }
    }

    static private final String legalFilenameChars = "._-";
    static private final String newFile = "newfile";

    /**
     * Filter out any characters from this filename string which are not acceptable for
     * applications running on windows or unix.
     */
    static public String filterFilename(String text) {
        // text must not be null. Character.isLetterOrDigit also accepts non-ASCII letters and
        // digits, so "a/b c.txt" gives "abc.txt".
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (legalFilenameChar(ch)) {
                buf.append(ch);
            }
        }
        String filteredStr = buf.toString();
        // When every character is dropped, including for an empty input, "newfile" is returned
        // instead of an empty name.
        if (buf.length() == 0) {
            filteredStr = newFile;
        }
        return filteredStr;
    }

    static private boolean legalFilenameChar(char ch) {
        return (Character.isLetterOrDigit(ch) || legalFilenameChars.indexOf(ch) != -1);
    }

    /**
     * Filter out any characters from this filename string which are not acceptable for
     * applications running on windows or unix.  (Use a '_' to fill any gaps).
     */
    static public String adaptFilename(String text) {
        // The output keeps the input length, one '_' per rejected character, unless no character
        // is legal at all: then "///" or "" gives "newfile".
        boolean found = false;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (legalFilenameChar(ch)) {
                found = true;
                buf.append(ch);
            } else {
                buf.append("_");
            }
        }
        String filteredStr = buf.toString();
        if (!found) {
            filteredStr = newFile;
        }
        return filteredStr;
    }
}
