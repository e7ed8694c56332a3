/*
 * Abstract HTML element: subclasses print their markup in printHtml. This class keeps an attribute
 * map, created on first use and printed by printAttributes, plus an escaping switch used by
 * escapeHtml and an image prefix. printObject lets containers print child components or plain
 * strings, and toString renders the element into a string through printHtml.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WSHtmlComponent extends WSHtmlBase {
    private boolean isEscaping;

    protected WSHtmlComponent(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        super(context, request, response);
        isEscaping = true;
    }

    public abstract void printHtml(PrintWriter out);

    /**
     * Builds a URL such as "javascript: doSubmit('save');", with the name placed between single
     * quotes as given.
     */
    public static final String getSubmitUrl(String name) {
        return "javascript: doSubmit('" + name + "');";
    }

    public final void setAttributes(HashMap attributes) {
        // Stores the caller's map itself, so later setAttribute calls also change that map.
        this.attributes = attributes;
    }

    public final void addAttributes(HashMap additionalAttributes) {
        if (attributes == null) {
            // Clones when no map exists yet so the caller's map is not shared; otherwise keys
            // already present are overwritten.
            attributes = (HashMap) additionalAttributes.clone();
        } else {
            attributes.putAll(additionalAttributes);
        }
    }

    public void disable() {
        setAttribute("disabled", "true");
    }

    public final void setAttribute(String attribute) {
        setAttribute(attribute, null);
    }

    public final void setAttribute(String attribute, String value) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        attributes.put(attribute, value);
    }

    /**
     * Attributes with a null value are printed without a value,
     * e.g. <button disabled onclick='...'>
     */
    protected void printAttributes(PrintWriter out) {
        // Each attribute is printed between spaces, with its value in double quotes, unescaped, in
        // HashMap order; {disabled=null} prints "  disabled ".
        if (attributes == null) {
            return;
        }

        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            final String value = (String) entry.getValue();
            out.print(" ");
            if (value == null) {
                out.print(entry.getKey());
            } else {
                out.print(entry.getKey() + "=\"" + value + "\"");
            }
            out.print(" ");
        }
    }

    /**
     * Prints the object if it is either a WSHtmlComponent or a String
     * @param out - PrintWriter to print content to.
     * @param obj - Object to print
     */
    protected void printObject(PrintWriter out, Object obj) {
        if (obj == null) {
            return;
        }

        if (obj instanceof WSHtmlComponent) {
            ((WSHtmlComponent) obj).printHtml(out);
        } else if (obj instanceof String) {
            out.print((String) obj);
        } else {
            // Any type other than a component or a String is rejected.
            throw new WSRuntimeException("illegal object type: " + obj);
        }
    }


    /**
     * Turns escaping on or off
     */
    public void setEscaping(boolean isEscaping) {
        this.isEscaping = isEscaping;
    }

    public void setRightToLeft(boolean rightToLeft) {
      setAttribute("dir", (rightToLeft?"rtl":"ltr"));
    }

    protected final String escapeHtml(String text) {
        // Returns the text unchanged when escaping is off.
        return isEscaping ? com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape.escapeHtml(text) : text;
    }

    public String toString() {
        // StringWriter.close has no effect, so the catch is only a fallback that returns the
        // exception and Object's toString.
        try {
            final StringWriter writer = new StringWriter();
            printHtml(new PrintWriter(writer));
            writer.close();
            return writer.toString();
        } catch (IOException e) {
            return e + ": " + super.toString();
        }
    }
    
    protected String imgPrefix = "";
    public String getImgPrefix() {
        return imgPrefix;
    }
    
    public void setImgPrefix(String imgPrefix) {
        this.imgPrefix = imgPrefix;
    }

    /**
     * Null until the first attribute is set or added.
     */
    private HashMap attributes;

  /**
   * Returns null both for a missing attribute and for one set without a value; containsAttribute
   * tells them apart.
   */
  public final String getAttribute(String name) {
    return attributes == null ? null : (String) attributes.get(name);
  }

  public final boolean containsAttribute(String name) {
    return attributes != null && attributes.containsKey(name);
  }
}
