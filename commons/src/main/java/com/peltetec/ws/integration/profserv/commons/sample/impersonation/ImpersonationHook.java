/*
 * Adds an Impersonate User popup link to the useful-links area for users who pass the servlet's
 * access check, and returns an empty snippet for everyone else. The link points at the
 * impersonate_user servlet and carries the current session token.
 */
package com.peltetec.ws.integration.profserv.commons.sample.impersonation;

import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlUIHook;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSPopupLink;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.ui.WSUIHooksComponent;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ImpersonationHook extends WSUIHooksComponent {
    private static final Logger log = Logger.getLogger(ImpersonationHook.class);

    public String generateUsefulLinksSnippet(WSContext context, HttpServletRequest request) {
        try {
            if (!ImpersonateUserServlet.checkACL(context))
                return "";

            WSHtmlUIHook hook = new WSHtmlUIHook(context, request);
            // The servlet parameter in this URL must match the name ImpersonateUserServlet returns
            // from getName for the request to reach it.
            WSPopupLink impersonateButton = new WSPopupLink(context, request, null, "name",
                                                            "ws_ext?servlet=impersonate_user" +
                                                            "&token=" + context.getSessionToken(), "[[ Impersonate User" +
                                                                                                   " ]]", WSPopupLink.SMALL);
            hook.add(impersonateButton);
            return hook.getHtml();
        } catch (Exception e) {
            // Any failure becomes visible error text in the page instead of propagating to the
            // caller.
            return "ERROR: " + e.getMessage();
        }
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "This class should be wrapped in a specific implementation";
    }
}
