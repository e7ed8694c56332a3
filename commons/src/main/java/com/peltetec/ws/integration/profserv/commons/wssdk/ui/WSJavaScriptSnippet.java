/*
 * Writes its JavaScript text unchanged between script tags, after turning off the component's
 * escaping setting in the constructor.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSJavaScriptSnippet extends WSHtmlComponent {

    private String javaScript;

    public WSJavaScriptSnippet(WSContext context, HttpServletRequest request, HttpServletResponse response, String javaScript) {
        super(context, request, response);
        setEscaping(false);
        this.javaScript = javaScript;
    }

    public void printHtml(PrintWriter out) {
        out.println("<script language='javascript'>");
        // println puts a line break after the script text, so a trailing line comment in it cannot
        // swallow the closing tag.
        out.println(javaScript);
        out.print("</script>");
    }

}
