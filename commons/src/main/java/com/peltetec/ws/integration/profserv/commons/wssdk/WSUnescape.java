package com.peltetec.ws.integration.profserv.commons.wssdk;

/**
 * 
 * Unescapes the predefined XML entities.
 * 
 *
 */

public class WSUnescape {
	
	private static String LT_SEQ = "&lt;";
	private static String GT_SEQ = "&gt;";
	private static String AMP_SEQ = "&amp;";
	private static String QUOT_SEQ = "&quot;";
	private static String APOS_SEQ = "&apos;";

	/**
	 * Unescapes the string
	 * 
	 * @param str String to unescape
	 * @return Unescaped string
	 */
	public static String unescapeXml(String str) {
		String ret = str;
		// Replacing &amp; after &lt; and &gt; turns "&amp;lt;" into "&lt;" rather than "<". A null
		// input throws NullPointerException.
		ret = ret.replaceAll(LT_SEQ, "<");
		ret = ret.replaceAll(GT_SEQ, ">");
		ret = ret.replaceAll(QUOT_SEQ, "\"");
		ret = ret.replaceAll(APOS_SEQ, "'");
		ret = ret.replaceAll(AMP_SEQ, "&");
		return ret;
	}

}
