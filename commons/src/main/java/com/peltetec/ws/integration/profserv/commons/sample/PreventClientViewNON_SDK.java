package com.peltetec.ws.integration.profserv.commons.sample;

import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import com.peltetec.wssdk.WSRunnable;

import javax.servlet.http.HttpServletRequest;

/**
 * Project list page hook that keeps users out of view mode "3". It removes that option from the
 * page and resets a stored "3" back to "1".
 */
public class PreventClientViewNON_SDK {

    /**
     * This method should be used to shorten the view parameter access.
     *
     * @param context Context of action
     * @return Returns the view parameter
     */
    private static String getViewParameter(WSContext context) {
        String pageToken = "assignments_projects";
        // Per-user config property path; for user "u1" this gives
        // "profiles/u1/assignments_projects/viewMode".
        return "profiles/" + context.getUser().getUserName() + "/" + pageToken + "/" + "viewMode";
    }

    /**
     * This method forces a reset of the view parameter.
     *
     * @param context Context of action
     */
    private static void forceViewReset(WSContext context) {
        WSContextManager.run(context, new WSRunnable() {
            public boolean run(WSContext context) {
                // The cast reaches the internal context and throws ClassCastException if the SDK
                // context is not a WSContextImp.
                final com.peltetec.ws.WSContext wsContext = ((WSContextImp) context).getWsContext();
                wsContext.getObjectManager().getConfigProperty(getViewParameter(context)).setValue("1");
                return true;
            }
        });
    }

    /**
     * This method determines if the view is invalid and adds JS.
     *
     * @param context Context of action
     * @param request Request of hook
     * @return Returns the JavaScript of the hook
     */
    public static String _addToProjectListPageHook(WSContext context, HttpServletRequest request) {
        final com.peltetec.ws.WSContext wsContext = ((WSContextImp) context).getWsContext();
        // if it has already been set to the designated property or the user has requested such a view
        if ("3".equals(request.getParameter("viewMode"))
                || wsContext.getObjectManager().getConfigProperty(getViewParameter(context)).getValue().equals("3")) {
            // correct the view to avoid further errors
            forceViewReset(context);
            // The stored value is reset before this is thrown, so the next load of the page no
            // longer finds "3".
            throw new RuntimeException("Illegal view state. Please refresh.");
        } else {
            // Strips option value "3" from every select on the page in the browser, so the view
            // cannot be chosen there.
            return "<script src=\"js/jquery/jquery.js\"></script>\n" +
                    "     <script>\n" +
                    "         $(document).ready(function() { \n" +
                    "             $('select').find('option[value=\"3\"]').remove();\n" +
                    "       });\n" +
                    "</script>";
        }
    }
}
