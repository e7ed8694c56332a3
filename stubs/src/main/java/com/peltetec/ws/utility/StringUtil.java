// Stand-in for the host server's internal string helper (see README: stubs/).
package com.peltetec.ws.utility;

public class StringUtil {
    /** True for null or "". */
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
