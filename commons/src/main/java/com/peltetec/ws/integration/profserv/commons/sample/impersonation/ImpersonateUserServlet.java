/*
 * Lets an Administrator-type user pick another user and open a session as them. handle refuses
 * callers with ids below 1000 and checks the user type through checkACL. It then either shows a
 * selection dialog or, when an impersonateUser id is posted, logs in as that user. After that
 * login it shows the dialog again with a script that opens the home page under the new session
 * token. handle_SelectUser and handle_Impersonate both render through handle_Select, and differ
 * only in whether a URL to open is passed.
 */
package com.peltetec.ws.integration.profserv.commons.sample.impersonation;

import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputButton;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlSelect;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.ws.security.Login;
import com.peltetec.ws.security.UserCredential;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.component.servlet.WSHttpServlet;
import com.peltetec.wssdk.user.WSUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ImpersonateUserServlet extends WSHttpServlet {
    private static final Logger log = Logger.getLogger(ImpersonateUserServlet.class);

    private static final String _ADMIN_USER_TYPE = "Administrator";

    public boolean handle(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        // Caller ids below 1000 are refused before the type check, and the same bound filters both
        // the selectable list and the impersonation target.
        if (context.getUser().getId() < 1000)
            throw new WSRuntimeException("Illegal request");

        if (checkACL(context)) {
            String impersonateUser = request.getParameter("impersonateUser");
            // A missing or empty parameter shows the dialog first; a non-numeric value makes
            // parseInt throw NumberFormatException out of handle.
            if (impersonateUser != null && impersonateUser.length() > 0)
                handle_Impersonate(context, context.getUserManager().getUser(Integer.parseInt(impersonateUser)), request, response);
            else
                handle_SelectUser(context, request, response);
        } else {
            try {
                response.getWriter().write("Impersonation not supported for this user!");
            } catch (Exception e) {
                throw new WSRuntimeException(e);
            }
        }
        return true;
    }

    public boolean handle_SelectUser(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        return handle_Select(context, request, response, null);
    }

    public boolean handle_Select(WSContext context, HttpServletRequest request, HttpServletResponse response, String openNewWindowURL) {
        try {
            WSSDKDialog dialog = new WSSDKDialog(context, request, response, "impersonate");
            WSHtmlSelect userSelect = new WSHtmlSelect(context, request, response, "impersonateUser");
            WSUser[] users = context.getUserManager().getUsers();
            for (WSUser u : users) {
                // Only users with id 1000 or above, excluding the caller, are listed; each option
                // shows the user name and type name, with the id as its value.
                if (u.getId() >= 1000 && u.getId() != context.getUser().getId())
                    userSelect.addOption(u.getUserName() + " - " + u.getUserType().getName(), u.getId());
            }
            dialog.add(userSelect);
            WSHtmlInputButton selectUser = new WSHtmlInputButton(context, request, response, "selectUser", "Select");
            selectUser.setDoSubmit(true);
            dialog.add(selectUser);

            // When a URL is given, the inline script opens it in a new window as the dialog page
            // loads.
            if (openNewWindowURL != null) {
                dialog.add("   <script>window.open('" + openNewWindowURL + "');</script>");
            }

            dialog.printHtml(response.getWriter());
            return true;
        } catch (Exception e) {
            throw new WSRuntimeException(e);
        }
    }

    public boolean handle_Impersonate(WSContext context, WSUser impersonateUser, HttpServletRequest request, HttpServletResponse response) {
        try {
            if (impersonateUser.getId() < 1000)
                throw new WSRuntimeException("Unsupported user!");

            com.peltetec.ws.WSContext coreContext = ((WSContextImp) context).getWsContext();
            // Logs in with a credential built from the target's id alone; the resulting session's
            // id becomes the token in the home URL that handle_Select opens.
            com.peltetec.ws.WSContext impersonatedContext = Login.login(coreContext, new UserCredential[]{new UserCredential(impersonateUser.getId())}, true, "internal");
            log.info(context.getUser().getUserName() + " is impersonating " + impersonatedContext.getUser().getUsername());

            handle_Select(context, request, response, "home?token=" + impersonatedContext.getWSSession().getId());
            return true;
        } catch (Exception e) {
            throw new WSRuntimeException(e);
        }
    }

    /**
     * Grants access only when the user's type name equals Administrator exactly; ImpersonationHook
     * uses the same check to decide whether to show its link.
     */
    public static boolean checkACL(WSContext context) {
        return _ADMIN_USER_TYPE.equals(context.getUser().getUserType().getName());
    }

    public String getName() {
        // this is "servlet=impersonate_user"
        return "impersonate_user";
    }

    public String getDescription() {
        return "For Administrators to Impersonate other users";
    }

    public String getVersion() {
        return "1.0";
    }
}
