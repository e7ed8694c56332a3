package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Parent class for all HTML &lt;INPUT&gt; tags.
 *
 * @see WSHtmlInputButton
 * @see WSHtmlInputCheckbox
 * @see WSHtmlInputFile
 * @see WSHtmlInputRadioButton
 * @see WSHtmlInputText
 */
public abstract class WSHtmlInput extends WSHtmlComponent
    implements WSFocusableComponent {

    /**
     * Name of the field, also used as its focus name and as the doSubmit argument.
     */
    protected String name;

    public WSHtmlInput(WSContext context,
                       HttpServletRequest request,
                       HttpServletResponse response, String name, String value) {
        super(context, request, response);
        this.name = name;
        setAttribute("name", name);
        // With no value given, the value posted under the same name is reused so the field keeps
        // what the user entered; a missing parameter becomes an empty string. Only this fallback
        // is escaped here, and a value passed in is set as given.
        if(value == null)
        {
            value = request.getParameter(name);
            if(value == null)
                value = "";
            value = com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape.escapeHtml(value);
        }
        setAttribute("value", value);
    }

    /**
     * Sets the onclick() javascript method to submit the form with this input's name.
     *
     * @param doSubmit boolean If true sets the onClick() to submit with this input's name,
     *                 otherwise an empty string.
     * @return void
     */
    public void setDoSubmit(boolean doSubmit) {
        setAttribute("onclick", doSubmit ? getSubmitUrl(name) : "");
    }

    /**
     * Sets the onclick() java script method to js.
     *
     * @param js String String to use as the event handler for onclick().
     * @return void
     */
    public void setJScript(String js) {
        setAttribute("onclick", js);
    }

    /**
     * Prints the string representation of an HTML INPUT tag.
     *
     * @param out PrintWriter The writer to print HTML through.
     * @return void
     */
    public void printHtml(PrintWriter out) {
        out.print("<input");
        printAttributes(out);
        out.print(">");
    }

    public String getFirstFocusableName() {
        return name;
    }

    /**
     * Inputs keep no successor, so this call is ignored.
     */
    public void setNextFocusableName(String nextName) {
    }
}
