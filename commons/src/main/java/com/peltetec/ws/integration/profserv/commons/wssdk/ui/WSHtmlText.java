/*
 * Prints its text, HTML-escaped, inside a span tag, adding a class attribute only when a font
 * class was given.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSHtmlText extends WSHtmlComponent {

    private String text;

    public WSHtmlText(WSContext context, HttpServletRequest request, HttpServletResponse response, String text) {
        this(context, request, response, text, null);
    }

    /**
     * With a null fontClass no class attribute is set, so the span carries only the attributes the
     * base component already holds.
     */
    public WSHtmlText(WSContext context, HttpServletRequest request, HttpServletResponse response, String text, String fontClass) {
        super(context, request, response);
        this.text = text;
        if (fontClass != null)
            setAttribute("class", fontClass);
    }

    public void printHtml(PrintWriter out) {
        out.print("<span ");
        printAttributes(out);
        out.print(">");

        out.print(escapeHtml(text));

        out.print("</span>");
    }
}
