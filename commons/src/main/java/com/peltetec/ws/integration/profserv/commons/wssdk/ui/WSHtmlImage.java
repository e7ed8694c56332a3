/*
 * Renders an img tag whose source lies under "images/", with optional alt and title text;
 * getSpacer builds a pixel.gif image at a given size.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSHtmlImage extends WSHtmlComponent {

    private String image;


    public WSHtmlImage(WSContext context, HttpServletRequest request, HttpServletResponse response, String image, String alt) {
        super(context, request, response);
        this.image = "images/"+image;
        // Blank or null alt text adds neither a title nor an alt.
        if (alt != null && !alt.trim().equals("")) {
            setAttribute("title", escapeHtml(alt));
            setAttribute("alt", escapeHtml(alt));
        }
    }

    public void printHtml(PrintWriter out) {
    // Prints roughly <img src='images/logo.gif' alt="Logo" title="Logo" border=0>, with attribute
    // order following the HashMap.
    out.print("<img src='"+image + "'");
    printAttributes(out);
    out.print(" border=0>");
    }

    public static WSHtmlImage getSpacer(WSContext context, HttpServletRequest request, HttpServletResponse response, int width, int height) {
        // Stretches the common/pixel.gif image to the given width and height through its
        // attributes.
        WSHtmlImage img = new WSHtmlImage(context, request, response, "common/pixel.gif", null);
        img.setAttribute("width", String.valueOf(width));
        img.setAttribute("height", String.valueOf(height));
        return img;
    }



}
