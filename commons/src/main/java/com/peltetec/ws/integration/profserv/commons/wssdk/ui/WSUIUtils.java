package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

public class WSUIUtils {

    public static final String USER_CONFIG_SECTION = "profiles";

    // Replaces any existing 'random' parameter with a new random value appended at the end.
    public static String randomizeLink(String link) {
        link = stripParameter(link, "random");
        // Adds with '&', so the link is expected to have a query already. The value ranges from 0
        // to 9999.
        return link + '&' + "random" + '=' + (int)(Math.random()*10000);
    }

    /**
     * Removes param=value with its preceding '&', e.g. p?a=1&random=5&b=2 gives p?a=1&b=2. Returns
     * the input unchanged for null, for no '?', or when param is absent.
     */
    public static String stripParameter(String inURL, String param) {
        if(inURL == null) return null;

        if(inURL.indexOf('?') < 0) return inURL;

        // Attempt to find parameter start.
        int pStart = inURL.indexOf(param + '=');
        // Skips matches that are only the tail of a longer name, such as "xrandom=".
        while(pStart > 0 && inURL.charAt(pStart-1) != '?' && inURL.charAt(pStart-1) != '&') pStart = inURL.indexOf(param + '=', pStart+1);
        if(pStart < 0) return inURL;


        // If previous char is not '?' then it should be '&'
        if(inURL.charAt(pStart-1) == '&') pStart -= 1;

        String strippedURL = "";
        int pEnd = inURL.indexOf('&', pStart+1);
        if(pEnd < 0) {
            strippedURL = inURL.substring(0,pStart);
        } else {
            strippedURL = inURL.substring(0,pStart) + inURL.substring(pEnd);
        }

        // Repeats while the name still appears, so every occurrence is removed.
        if(strippedURL.indexOf(param) >= 0) {
            strippedURL = stripParameter(strippedURL, param);
        }

        return strippedURL;
    }

    private String getCommonUIToken() {return "common";}



    public static String prepareHighlightData(String s) {
        return "<span class=highlight>"
                + s + "</span>";
    }


}
