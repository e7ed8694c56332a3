/*
 * Builds a link whose onclick handler opens its href in a popup by calling the page's
 * openStandardWindow function with a window name and a size keyword. The type constants select the
 * keyword. The handler returns false so the browser does not follow the link itself, and the
 * target attribute names a popup_ window.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.ws.WSRuntimeException;
import com.peltetec.ws.utility.Escape;
import com.peltetec.ws.utility.StringUtil;
import com.peltetec.wssdk.WSContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSPopupLink extends WSHtmlLink {

    /**
     * Each constant maps to one keyword in formLink, e.g. SMALL to smallfixed and SMALL_SCROLLED
     * to small; any other value throws in the constructor.
     */
    public static final int LARGE = 0;
    public static final int SMALL = 1;
    public static final int NORMAL = 2;
    public static final int NORMAL_WIDE = 3;
    public static final int SMALL_SCROLLED = 4;
    public static final int EDITOR_SIZE = 5;
    public static final int NORMAL_LONG = 6;
    public static final int LONG = 7;

    public WSPopupLink(WSContext context, HttpServletRequest request, HttpServletResponse response, String name, String href, int type) {
        this(context, request, response, name, href, null, null, type);
    }

    public WSPopupLink(WSContext context, HttpServletRequest request, HttpServletResponse response, String name, String href, String text, int type) {
        this(context, request, response, name, href, text, null, type);
    }

    public WSPopupLink(WSContext context, HttpServletRequest request, HttpServletResponse response, String name, String href, String text, String style, int type) {
        super(context, request, response, href, text, style);
        setAttribute("onclick", formLink(name, href, null, type));
        setAttribute("target", "popup_" + name);
    }

    /**
     * For name "my list" and type NORMAL, the result is var hrefToOpen = '<escaped
     * href>';openStandardWindow(hrefToOpen, 'my_list', 'normal'); return false;.
     */
    private static String formLink(String targetName, String href, String onPopupActionJS, int type) {
        StringBuffer buf = new StringBuffer();
        // Every non-word character becomes an underscore, so "a-b c" gives "a_b_c".
        targetName = targetName.replaceAll("\\W", "_");// '-', ' ', etc. are replaced with '_'
        // The href is escaped for a single-quoted JavaScript string, because it is placed inside
        // one.
        buf.append("var hrefToOpen = '" + Escape.escapeJScript(href) + "';");
        // An optional script, when not empty, runs before the window opens, followed by a
        // semicolon.
        if(!StringUtil.isEmpty(onPopupActionJS))
            buf.append(onPopupActionJS).append(";");
        buf.append("openStandardWindow(hrefToOpen, '").append(targetName).append("', '");

        switch (type) {
            case LARGE :
                buf.append("large");
                break;
            case SMALL :
                buf.append("smallfixed");
                break;
            case NORMAL :
                buf.append("normal");
                break;
            case NORMAL_WIDE :
                buf.append("normal_wide");
                break;
            case SMALL_SCROLLED :
                buf.append("small");
                break;
            case EDITOR_SIZE :
                buf.append("editorsize");
                break;
            case NORMAL_LONG :
                buf.append("normal_long");
                break;
            case LONG :
                buf.append("long");
                break;
            // An unknown type fails at construction, so no link is built with an invalid size
            // keyword.
            default :
                throw new WSRuntimeException("unsupported popup window type: " + type);
        }

        buf.append("'); return false;");
        return buf.toString();
    }
}
