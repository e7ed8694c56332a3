package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a helper class to generate HTML &lt;INPUT type=file&gt;.
 *
 */
public class WSHtmlInputFile extends WSHtmlInput {

    /**
     * Creates a file HTML &lt;INPUT type=file&gt; tag.
     *
     * @param context WSContext Provides access to the WorldServer System.
     * @param request HttpServletRequest Provides informaiton about the HTTP request.
     * @param response HttpServletResponse Assists the sending of HTML back to the client.
     * @param name String The name of the INPUT HTML component.
     */
    public WSHtmlInputFile(WSContext context,
                           HttpServletRequest request,
                           HttpServletResponse response, String name) {
        // A null value makes the base class take the value from the request parameter of the same
        // name, or an empty string.
        super(context, request, response, name, null);
        setAttribute("type", "file");
    }
}
