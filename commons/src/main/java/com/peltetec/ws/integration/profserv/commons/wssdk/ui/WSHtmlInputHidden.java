package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class is a helper class to generate a HTML &lt;INPUT type=hidden&gt; tag.
 *
 */
public class WSHtmlInputHidden extends WSHtmlInput {

    /**
     * Constuctor for a HTML INPUT tag of type hidden.
     *
     * @param context WSContext The session context for accessing WorldServer.
     * @param request HttpServletRequest The servlet request, for reading the parmaeters.
     * @param response HttpServletResponse The servlet response for writing HTML information.
     * @param name String The name of the INPUT tag.
     * @param value int The initial value of the INPUT tag.
     */
    public WSHtmlInputHidden(WSContext context,
                             HttpServletRequest request,
                             HttpServletResponse response, String name, int value) {
        // The int is turned into a string, so the value is never null and the request parameter is
        // never read. For example, 42 becomes "42".
        this(context, request, response, name, String.valueOf(value));
    }

    /* Field is not focusable so it returns null.
   * ---------------------------------------------------------------------- */
    public String getFirstFocusableName() {
        return null;
    }

    /**
     * Constructor for a hidden input field. If the value is null, the value
     * of Request.getParameter(name) is auto loaded.
     *
     * @param context WSContext The session context for accessing WorldServer.
     * @param request HttpServletRequest The servlet request, for reading the parmaeters.
     * @param response HttpServletResponse The servlet response for writing HTML information.
     * @param name String The name of the INPUT tag.
     * @param value String The initial value of the INPUT tag.
     */
    public WSHtmlInputHidden(WSContext context,
                             HttpServletRequest request,
                             HttpServletResponse response, String name, String value) {
        // A null value loads the escaped request parameter of the same name, or an empty string; a
        // non-null value is set as given.
        super(context, request, response, name, value);
        setAttribute("type", "hidden");
    }
}
