// Stand-in for the host server's internal escaping helper (see README: stubs/).
package com.peltetec.ws.utility;

public class Escape {
    /** Escapes text for a single-quoted JavaScript string: null gives "", "&#10" runs are dropped, a double quote becomes \'\'. */
    public static String escapeJScript(String s) {
        if (s == null) return "";
        s = s.replace("&#10", "");
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\'') b.append("\\'");
            else if (c == '"') b.append("\\'\\'");
            else if (c == '\\') b.append("\\\\");
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else b.append(c);
        }
        return b.toString();
    }
}
