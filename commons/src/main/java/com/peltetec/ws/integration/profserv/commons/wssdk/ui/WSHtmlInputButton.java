package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a helper class to generate HTML &lt;INPUT type=button&gt;.
 * It may work under specific circumstance.
 * <p>See the description for the setAllowMultipleClick method.</p>
 *
 */
public class WSHtmlInputButton extends WSHtmlInput {

    public WSHtmlInputButton(WSContext context,
                             HttpServletRequest request,
                             HttpServletResponse response, String name, String label) {
        // The label becomes the value attribute, so a null label falls back to the request
        // parameter of the same name.
        super(context, request, response, name, label);
        setAttribute("type", "button");
        // The default handler sets disabled before calling doSubmit, so the button cannot post
        // twice.
        setAttribute("onclick",
                "javascript: disabled=1; doSubmit('" + name + "');");
    }

    /**
     * Set this to true only if you want the button to submit. Otherwise
     * it may work as an 'advance' button. The reason is, to prevent the user
     * from clicking it more than once cause serious side-effects.
     *
     * @param multiple boolean If true
     * @return void
     */
    public void setAllowMultipleClicks(boolean multiple) {
        // true swaps in the getSubmitUrl(name) handler, which has no disabled step; false restores
        // the constructor's handler.
        if (multiple) {
            setDoSubmit(true);
        }
        else {
            setAttribute("onclick",
                    "javascript: disabled=1; doSubmit('" + name + "');");
        }
    }
}
