/*
 * Base servlet for workflow human actions that show a dialog, where each action takes two
 * requests: the first renders a form, and the second submits it. handle routes a request with a
 * nextStep value and submittedBy set to "ok" to _internal_handleComplete, and every other request
 * to _internal_handleDefault. When validation or the subclass hook fails, the complete path copies
 * the request's parameters into hidden fields, adds each error as a validationFailed value and
 * posts the form again, and the default path then shows those errors. Subclasses supply the UI
 * token and override the hook methods; dict is rebuilt for the current user on each call to
 * handle.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSHumanActionUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSJavaScriptSnippet;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSStringDictionary;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.workflow.WSWorkflowTransition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public abstract class WSCustomHumanActionServletWithUI extends WSCustomHumanActionServlet {
    private Category log = Category.getInstance(WSCustomHumanActionServletWithUI.class.getName());
    /**
     * Replaced at the start of every handle call, so subclasses can read it from their hooks for
     * the current request's user.
     */
    protected WSStringDictionary dict = null;

    /**
     * Control parameters of the round trip that are never copied into hidden fields when the
     * complete path posts the form again; validationFailed is added back separately, one value per
     * error.
     */
    protected final List<String> dontSaveParams = Arrays.asList(new String[] {"validationFailed", "random", "servlet", "deleteFileName", "formAction", "persistToken", "submittedBy", "token", "methodUsed", "deleteFileAttr", "openertoken"});

    /**
     * Token passed to every WSSDKDialog built here.
     */
    public abstract String getUIToken();

    /**
     * Return false so that a successful handleComplete closes the dialog without moving the
     * workflow step on.
     */
    public boolean shouldComplete() {
        return true;
    }

    /**
     * Tasks are narrowed by getTasksInScope before either path runs. Only a request with a
     * nextStep value and submittedBy equal to "ok" completes; a first open or a delete-file post
     * renders the form.
     */
    @Override
    public boolean handle(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        dict = new WSStringDictionary(context.getUser(), context);
        tasks = getTasksInScope(tasks);
        if (request.getParameter("nextStep")!=null && "ok".equals(request.getParameter("submittedBy"))
                 ) {
            return _internal_handleComplete(context, tasks, request, response);
        }
        else {
            return _internal_handleDefault(context, tasks, request, response);
        }
    }

    protected boolean _internal_handleDefault(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        boolean result = false;
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, getUIToken());
        try {
            String toDeleteAttr = request.getParameter("deleteFileAttr");
            // A non-empty deleteFileAttr asks for a file removal instead of the normal form; the
            // file named by deleteFileName is removed from that attribute on each task.
            if ((toDeleteAttr!=null) && (!toDeleteAttr.equals(""))) {
                String toDelete = request.getParameter("deleteFileName");
                try {
                    for (int x=0;x<tasks.length;x++) {
                        removeFile(tasks[x], toDeleteAttr, toDelete);
                    }
                } catch (Exception ex) {
                    log.error(String.format("Couldn't remove the file from task object due to: %s", ex.getMessage()), ex);
                    // remove from project for background option
                    removeFile(tasks[0].getProject(), toDeleteAttr, toDelete);
                }
                result = true;
                // The dialog's form is submitted at once, so the page is requested again and shows
                // the attribute without the file.
                dialog.add(new WSJavaScriptSnippet(context, request, response, "document.forms[0].submit()"));
            }
            else {
                // These values are set by _internal_handleComplete when validation fails, one per
                // message.
                String[] inputErrors = request.getParameterValues("validationFailed");
                if (inputErrors!=null) {
                    for (int x=0;x<inputErrors.length;x++) {
                        dialog.addError(inputErrors[x]);
                    }
                }
                result = handleDefault(context, dialog, tasks, request, response);
                if (result) {
                    // Transitions are read from tasks[0] only, so at least one task must be in
                    // scope here.
                    dialog.add(WSHumanActionUtils.getTransitionsTable(context, request, response, getCustomDefinedTransitions(tasks[0])));
                    dialog.setType(WSSDKDialog.OK_CANCEL);
                    // Empty values keep a plain OK submit from matching the delete check above.
                    dialog.saveParam("deleteFileAttr", "");
                    dialog.saveParam("deleteFileName", "");
                }
            }
        } finally {
            try {
                // Runs in finally, so the dialog is printed even when a hook throws.
                dialog.printHtml(response.getWriter());
            } catch (IOException e) {
                log.error("IO Error", e);
            }
        }
        return result;
    }

    /**
     * Override to return the tasks that the UI should be handled for
     * @param tasks List of tasks this servlet may act on
     * @return Tasks that the action should be handled for
     */
    protected WSAssetTask[] getTasksInScope(WSAssetTask[] tasks) {
        return tasks;
    }

    /**
     * The dialog is always printed, either as a re-posting page or as a closing page.
     */
    protected boolean _internal_handleComplete(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        boolean result = false;
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, getUIToken());
        try {
            // Validation runs before the parameters are copied, so both outcomes below can post
            // the user's input again.
            List errors = validateInput(context, tasks, request, response);
            Enumeration paramNames = request.getParameterNames();
            while (paramNames.hasMoreElements()) {
                String paramName = (String)paramNames.nextElement();
                // Every other parameter becomes a hidden field, so the posted form keeps what the
                // user entered.
                if (dontSaveParams.contains(paramName)) {
                    continue;
                } else {
                    dialog.saveParam(paramName);
                }
            }
            // submittedBy is not saved, so the posted form fails the completion test in handle and
            // returns to _internal_handleDefault, which lists these errors.
            if (errors.size()>0){
                for (int x=0;x<errors.size();x++) {
                    dialog.saveParam("validationFailed", (String)errors.get(x));
                }
                dialog.add(new WSJavaScriptSnippet(context, request, response, "document.forms[0].submit();"));
            } else {
                result = true;
                result = handleComplete(context, dialog, tasks, request, response);
                if (result) {
                    if (shouldComplete()) {
                        // All in-scope tasks move along the transition chosen in nextStep, with
                        // the entered comments.
                        WSHumanActionUtils.completeWorkflowStep(context, tasks, request.getParameter("nextStep"), request.getParameter("comments"), getTransitions());// complete task using WS API
                    }
                    // The opener token is escaped for a JavaScript string, and '<' becomes \x3c so
                    // a "</script>" inside it cannot end the script element.
                    dialog.setCloseScript("refreshPage('" + WSEscape.escapeJScript(request.getParameter("openertoken")).replace("<", "\\x3c") + "');");
                    dialog.close();
                } else {
                    // If the hook fails, the form is posted again with the user's values kept,
                    // which returns to the default view.
                    dialog.add(new WSJavaScriptSnippet(context, request, response, "document.forms[0].submit();"));
                }
            }
        } finally {
            try {
                dialog.printHtml(response.getWriter());
            } catch (IOException e) {
                log.error("IO Error", e);
            }
        }
        return result;
    }

    /**
     * Override to get a  list of transition names and labels
     */
    protected Map<String, String> getCustomDefinedTransitions(WSAssetTask task)
    {
        //default is push all transitions forward
        WSWorkflowTransition[] transitions = task.getCurrentTaskStep().getWorkflowStep().getTransitions();
        // Each transition name maps to itself as its label; LinkedHashMap keeps the step's order
        // for the transitions table.
        Map<String, String> transitionNames = new LinkedHashMap<String, String>();
        for(WSWorkflowTransition transition : transitions)
        {
            transitionNames.put(transition.getName(), transition.getName());
        }
        return transitionNames;
    }

    protected List validateInput(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        // A non-empty list stops completion; each element is cast to String when saved.
        return Collections.EMPTY_LIST;
    }

    /**
     * Method that deletes a File object from a WSAttribute
     */
    private boolean removeFile(WSAttributable attributable, String toDeleteAttr, String toDelete) {
        // The attribute is rewritten with every file whose name differs from toDelete, so all
        // files with that name go; a null toDelete removes nothing. It always returns true.
        File[] files = WSAttributeUtils.getFileAttribute(this, attributable, toDeleteAttr);
        List newFiles = new ArrayList();
        for (int x=0;x<files.length;x++) {
            if (!(files[x].getName().equals(toDelete))){
                newFiles.add(files[x]);
            }
        }
        WSAttributeUtils.setFileAttribute(this, attributable, toDeleteAttr, (File[])newFiles.toArray(new File [newFiles.size()]));
        return true;
    }

    /**
     * If you override this you should return true if everything was okay, or false if it wasn't
     */
    public boolean handleDefault(WSContext context, WSSDKDialog dialog, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        // Returning false leaves out the transitions table and the OK/Cancel buttons.
        return true;
    }

    /**
     * Returning false posts the form again instead of completing the step and closing.
     */
    public boolean handleComplete(WSContext context, WSSDKDialog dialog, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

 }
