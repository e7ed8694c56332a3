/*
 * Renders a checkbox input followed by an optional clickable label. The shorter constructors all
 * pass into the eight-argument one, using "on" as the default value. That constructor marks the
 * box checked from an explicit flag or, when the flag is null, from the values submitted under its
 * name. printHtml writes the input tag, then a label only when non-blank text gave the box an id.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates the HTML &lt;INPUT type=checkbox&gt; tag.
 *
 */
public class WSHtmlInputCheckbox extends WSHtmlInput {

    private String text, style, id;

    public WSHtmlInputCheckbox(WSContext context,
                               HttpServletRequest request,
                               HttpServletResponse response, String name, String text) {
        // With value "on" and a null flag, the box is redrawn checked when the request carries
        // "on" under this name.
        this(context, request, response, name, text, "on", null, null);
    }

    public WSHtmlInputCheckbox(WSContext context,
                               HttpServletRequest request,
                               HttpServletResponse response, String name, String text, String style) {
        this(context, request, response, name, text, "on", null, style);
    }

    public WSHtmlInputCheckbox(WSContext context,
                               HttpServletRequest request,
                               HttpServletResponse response, String name, String text, Boolean isChecked) {
        this(context, request, response, name, text, "on", isChecked, null);
    }

    public WSHtmlInputCheckbox(WSContext context,
                               HttpServletRequest request,
                               HttpServletResponse response, String name, String text, String value,
                               Boolean isChecked, String style) {
        super(context, request, response, name, value);
        setAttribute("type", "checkbox");
        // A non-null isChecked always wins over the request; a null one falls back to the
        // submitted values, so a redisplayed form keeps the user's ticks.
        if ((isChecked == null && hasCheckedValue(name, value)) ||
                (isChecked != null && isChecked.booleanValue())) {
            setAttribute("checked");
        }
        this.text = text;
        this.style = style;

        // Null or blank text leaves id null, and printHtml then skips the label entirely.
        if (text != null && !text.trim().equals("")) {
            // The id is the hex form of hashCode(), for example "1a2b3c", and the label's for
            // attribute points at it.
            id = Integer.toHexString(hashCode());
            setAttribute("id", id);
        }
    }

    /*- private method
    *  -----------------------------------------------------------------------*/

    private boolean hasCheckedValue(String name, String value) {
        // getParameter returns only the first value, so getParameterValues is searched too; with
        // a,b,c submitted under one name, a box whose value is b is still found checked.
        if (value.equals(request.getParameter(name)))
            return true;
        String[] values = request.getParameterValues(name);
        if (values == null)
            return false;
        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i]))
                return true;
        }
        return false;
    }


    /*- Overwritten html print method.
    *  -----------------------------------------------------------------------*/

    public void printHtml(PrintWriter out) {
        super.printHtml(out);
        if (id != null) {
            out.print("<label for='" + id + "'><nobr>");
            if (style != null) {
                out.print("<font class='" + style + "'>");
                // The text is HTML-escaped here, while style goes into the class attribute exactly
                // as given.
                out.print(escapeHtml(text));
                out.print("</font>");
            }
            else {
                out.print(escapeHtml(text));
            }
            out.println("</nobr></label>");
        }
    }
}
