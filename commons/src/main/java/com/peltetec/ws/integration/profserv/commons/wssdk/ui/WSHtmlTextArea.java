/*
 * Renders a named textarea, optionally headed by an escaped label. When it is disabled it is
 * marked readonly and greyed. When change monitoring is on, an onchange handler sets a hidden
 * field named after the textarea plus _changed to 1, so the next request can tell whether the user
 * edited the text. Tab handling can move focus to another named field in the first form.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSHtmlTextArea extends WSHtmlComponent implements WSFocusableComponent {

    private boolean monitorChange;
    private String text;
    private String name;
    private String label;
    private boolean enabled;
    private boolean changed;

    public WSHtmlTextArea(WSContext context, HttpServletRequest request, HttpServletResponse response, String name, String text) {
        super(context, request, response);
        this.name = name;
        this.text = text;
        // With no explicit text, the value submitted under the same name is shown, so the field
        // keeps what the user typed across requests.
        if (this.text == null)
            this.text = this.request.getParameter(name);
        this.enabled = true;

        setAttribute("rows", "5");
        setAttribute("cols", "40");
    }

    /**
     * Unlike the constructor, this lets a submitted value override explicit text; if nothing was
     * submitted, the current text stays.
     */
    public void favorSubmittedText() {
        String text = request.getParameter(name);
        if (text != null)
            this.text = text;
    }

    public void printHtml(PrintWriter out) {

        if (label != null) {
            out.print(escapeHtml(label));
            out.print("<br>");
        }

        out.print("<textarea wrap=soft name=\"" + name + "\"");
        printAttributes(out);
        if (!enabled)
            out.print(" readonly style=\"color: #808080\"");
        out.print(">");
        if (text != null)
            out.print(escapeHtml(text));
        out.println("</textarea>");

        // The hidden field starts at the server-side changed flag, 1 or 0, and the onchange
        // handler set in setMonitorChange raises it to 1 in the browser.
        if (monitorChange) {
            out.println("<input type=hidden name=\"" + name + "_changed\" value=" + (changed ? 1 : 0) + ">");
        }
    }

    public void setMonitorChange(boolean monitorChange) {
        this.monitorChange = monitorChange;
        // Turning monitoring off later clears the flag but leaves the onchange attribute in place.
        if (monitorChange)
            setAttribute("onchange", name + "_changed.value=1;");
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public String getFirstFocusableName() {
        return name;
    }

    public void setNextFocusableName(String focusable) {
        // Key code 9 is Tab; the 10 ms timeout moves focus after the browser's own Tab handling,
        // to the named element of the page's first form.
        setAttribute("onkeydown", "if(event.keyCode == 9) setTimeout('document.forms[0]." + focusable + ".focus();', 10);");
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
