/*
 * Collects HTML fragments, such as error paragraphs, without a response object and renders them
 * either to a writer or to a string. getHtml prints into an in-memory buffer through printHtml,
 * which always ends with a newline.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

public class WSHtmlUIHook extends WSHtmlContainer {

    public WSHtmlUIHook(WSContext context, HttpServletRequest request) {
        super(context, request, null);
    }

    public void printHtml(PrintWriter out) {
        super.printHtml(out);
        out.println("");// output is never empty
    }

    public void addError(String error) {
        add("<p><font class=page_error>" + error + "</font><p>\n\n");
    }

    public String getHtml() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Autoflush flushes on println, and printHtml ends with one, so everything printed reaches
        // bos before it is read.
        printHtml(new PrintWriter(bos, true));
        bos.close();
        // Bytes are decoded with the platform default charset, the same one the PrintWriter used
        // to encode them.
        return new String(bos.toByteArray());
    }
}
