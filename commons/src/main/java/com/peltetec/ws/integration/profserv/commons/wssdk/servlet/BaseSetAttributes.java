/*
 * Provides a base servlet for human actions that show a form of workflow attributes for the
 * selected tasks, their project, or the active projects of a project group, save the submitted
 * values and complete the workflow step. Each request enters handle, which builds the dictionary
 * and date format, then routes on request parameters: a plain or refresh request draws the form,
 * an OK submission with a next step validates and saves, and a goComplete flag completes the step.
 * Validation and completion print hidden dialogs that auto-submit the form, so one user action
 * runs as a chain of requests.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSHumanActionUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSServletUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSWorkflowUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSColumn;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlComponent;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlContainer;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSJavaScriptSnippet;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSPagedTable;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSStringDictionary;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.attribute.WSAttributeDescriptorType;
import com.peltetec.wssdk.attribute.WSAttributeValue;
import com.peltetec.wssdk.workflow.WSHumanTaskStep;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectStatus;
import com.peltetec.wssdk.workflow.WSTask;
import com.peltetec.wssdk.workflow.WSTaskStatus;
import com.peltetec.wssdk.workflow.WSWorkflowTransition;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Abstract class from which all Set Attributes type human actions should extend.<br>
 */
public abstract class BaseSetAttributes extends WSCustomHumanActionServlet
{
    /**
     * Localized strings for the current user, rebuilt by init on every request. Keys are a UI
     * token plus a suffix: with the default generic token, ".required" becomes
     * "common.setAttributes.required".
     */
    protected WSStringDictionary dict = null;
    /**
     * Date pattern taken from the dictionary entry "dateFormat.dateFormat". It is used both to
     * parse the submitted DUE_DATE and to format dates, so both directions use the same layout.
     */
    private SimpleDateFormat format = null;
    private static final Logger log = Logger.getLogger(BaseSetAttributes.class);

    /**
     * Must run before any dictionary or date call, because dict and format stay null until it
     * runs. handle calls it first on every request.
     */
    public void init(WSContext context)
    {

        this.dict = new WSStringDictionary(context.getUser(), context);

        this.format =new SimpleDateFormat(dict.getString("dateFormat.dateFormat"));
    }

    /**
     * Routing relies on parameters that the dialogs in this class post back. "refreshOnly" equal
     * to exactly "true" wins first. "goComplete" is set by a successful validation pass.
     * "nextStep" together with submittedBy "ok" marks the user's OK press. Anything else draws the
     * form.
     */
    @Override
    public boolean handle(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response)
    {
        init(context);

        // When auto-selection is on and the user picked only some tasks, the list is widened to
        // every task that getAttributableTasks gathers at the first task's step. For the TASK type
        // that is the same selection, because getAttributableTasks returns task arrays unchanged.
        if(autoSelectAll() && !WSHumanActionUtils.checkAllTasksSelected(tasks))
        {
            tasks = WSAAUtils.getAssetTasks(getAttributableTasks(tasks[0], getAttributableObject(tasks)));
        }

        if("true".equals(request.getParameter("refreshOnly")))
        {
            return handleDefault(context, tasks, request, response);
        }

        if(request.getParameter("goComplete") != null)
        {
            return _handleComplete(context, tasks, request, response);
        }

        if(request.getParameter("nextStep") != null && "ok".equals(request.getParameter("submittedBy")))
        {
            return _handleValidation(context, tasks, request, response);
        }

        return handleDefault(context, tasks, request, response);
    }

    /**
     * Draws the edit form, or an error when the selection does not fit this action. Every early
     * return false still reaches the finally block, so the dialog with its error is always
     * printed.
     */
    public boolean handleDefault(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response)
    {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, getCustomUIToken(), WSSDKDialog.OK);
        // Messages posted back by _handleValidation when saving failed. They are shown as escaped
        // errors further down.
        String[] inputErrors = request.getParameterValues("validationFailed");

        dialog.add("<em>" + dict.getString(getCustomUIToken() + ".instr") + "</em><p>");

        try
        {
            WSAttributable[] attributable = getAttributableObject(tasks);

            // getAttributableObject returns an empty array when a project group has no active
            // projects, and that case ends here.
            if(attributable == null || attributable.length == 0)
            {
                dialog.addError(dict.getString(getGenericUIToken() + ".invalidTasks"));
                return false;
            }

            // For project groups, WSHumanActionUtils.checkTasksStep decides whether the gathered
            // tasks of the group qualify. If it says no, the projectGroupStep message is shown.
            if(getAttributableType() == AttributableType.PROJECT_GROUP && !WSHumanActionUtils.checkTasksStep(getAttributableTasks(tasks[0], attributable)))
            {
                dialog.addError(dict.getString(getGenericUIToken() + ".projectGroupStep"));
                return false;
            }

            // Project and project-group actions always require all tasks to be selected, so a
            // subclass that forbids multiple selections for those types is a conflicting setup. It
            // is rejected with the selectionType message.
            if(requireSelectAll() && !allowMultipleSelections())
            {
                dialog.addError(dict.getString(getGenericUIToken() + ".selectionType"));
                return false;
            }

            if(getAttributableType() == AttributableType.TASK && !allowMultipleSelections() && tasks.length > 1)
            {
                dialog.addError(dict.getString(getGenericUIToken() + ".singleTask"));
                return false;
            }

            if(requireSelectAll() && !WSHumanActionUtils.checkAllTasksSelected(tasks))
            {
                dialog.addError(dict.getString(getGenericUIToken() + ".multipleTask"));
                return false;
            }

            WSAttributeUtils.addDatePickerHelper(context, dialog);

            // A file deletion is requested through the deleteFileAttr and deleteFileName
            // parameters. An empty attribute name, as saved by the normal form, skips this branch.
            String toDeleteAttr = request.getParameter("deleteFileAttr");
            if(toDeleteAttr != null && !toDeleteAttr.equals(""))
            {
                String toDelete = request.getParameter("deleteFileName");
                // The delete goes through only if the whole action is editable and the attribute
                // is one of the listed, non-read-only names. Otherwise the loop below runs zero
                // times, but the form is still resubmitted.
                boolean editable = !isReadOnly() && getAttributeNames() != null && getAttributeNames().contains(toDeleteAttr) && !getReadOnlyAttributes().contains(toDeleteAttr);

                for(int x = 0; editable && x < attributable.length; x++)
                {
                    removeFile(attributable[x], toDeleteAttr, toDelete);
                }

                // Every parameter is carried into the resubmitted form except those whose names
                // contain "deleteFile". Without that filter, the next request would try the same
                // delete again.
                Iterator paramNames = request.getParameterMap().keySet().iterator();
                while(paramNames.hasNext())
                {
                    String param = (String) paramNames.next();
                    if(param.contains("deleteFile"))
                    {
                        continue;
                    }
                    else
                        dialog.saveParam(param);
                }

                // Submits the form again at once, so the page redraws with the remaining files and
                // with the other inputs kept.
                dialog.add(new WSJavaScriptSnippet(context, request, response, "document.forms[0].submit()"));
                return true;
            }


            // Values are escaped because they come straight from the request.
            if(inputErrors != null)
                for(int x = 0; x < inputErrors.length; x++)
                    dialog.addError(escapeHtml(inputErrors[x]));

            List displayErrors = new ArrayList();
            // displayFields adds mixed-value warnings to displayErrors while it builds the table,
            // so those warnings can be shown above the fields.
            WSPagedTable displayFields = displayFields(tasks, request, response, context, attributable, displayErrors);

            if(displayErrors.size() > 0)
            {
                Iterator it = displayErrors.iterator();
                while(it.hasNext())
                    dialog.addError((String)it.next());
            }

            // A null table means no attribute rows were built. In that case the required-field
            // note is left out as well.
            if(displayFields != null)
            {
                dialog.add(displayFields);
                dialog.add("<p>");
                dialog.add("<em>* " + dict.getString(getGenericUIToken() + ".required") + "</em>");
                dialog.add("<p>");
            }

            additionalUIComponents(dialog, tasks, context, request, response);
            // Offers the transitions of the first task's current workflow step, keyed as
            // getCustomDefinedTransitions returns them.
            dialog.add(WSHumanActionUtils.getTransitionsTable(context, request, response, getCustomDefinedTransitions(tasks[0])));

            dialog.setType(WSSDKDialog.OK_CANCEL);

            // Routing only treats the exact value "true" as a refresh, so "false" lets the OK
            // press reach validation.
            dialog.saveParam("refreshOnly", "false");

            // Empty values keep the delete branch inactive until something fills them in before
            // submitting.
            dialog.saveParam("deleteFileAttr", "");
            dialog.saveParam("deleteFileName", "");
        }
        finally
        {
            try {dialog.printHtml(response.getWriter());} catch(IOException e){log.error("Display error",e);}
        }

        return true;
    }

    /**
     * Replaces the five characters that are special in HTML with entities and copies every other
     * character as it is. For example, a<b"c becomes a&lt;b&quot;c. Null is returned unchanged.
     */
    private static String escapeHtml(String text)
    {
        if(text == null)
            return null;

        StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Maps each transition name of the task's current workflow step to itself, keeping the step's
     * order because a LinkedHashMap is used. Two transitions with the same name collapse into one
     * entry. Subclasses can override this to supply other labels.
     */
    protected Map<String, String> getCustomDefinedTransitions(WSAssetTask task)
    {
        WSWorkflowTransition[] transitions = task.getCurrentTaskStep().getWorkflowStep().getTransitions();

        Map<String, String> transitionNames = new LinkedHashMap<String, String>();

        for(WSWorkflowTransition transition : transitions)
        {
            transitionNames.put(transition.getName(), transition.getName());
        }

        return transitionNames;
    }
    
    /**
     * Can be used by children to implement file upload boxes and other custom components
     * @param dialog dialog to add components to
     */
    public void additionalUIComponents(WSSDKDialog dialog, WSAssetTask[] tasks, WSContext context, HttpServletRequest request, HttpServletResponse response)
    {

    }

    /**
     * Saves the submitted values through _validateInput in a dialog that prints nothing visible.
     * It then auto-submits the form again: with validationFailed messages when something failed,
     * or with goComplete when all succeeded. nextStep and comments are carried along in both cases
     * so the user's choice survives.
     */
    public boolean _handleValidation(WSContext context, WSAssetTask[] tasks, HttpServletRequest request,HttpServletResponse response)
    {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, "noDisplay");

        try
        {
            WSAttributable[] attributable = getAttributableObject(tasks);

            List errors = _validateInput(context, request, response, attributable, dialog);

            // Each error becomes its own validationFailed value, and handleDefault shows them one
            // by one. goComplete is not set here, so the next request does not complete the step.
            if(errors.size() > 0)
            {
                for(int x = 0; x < errors.size(); x++)
                    dialog.saveParam("validationFailed", (String)errors.get(x));

                dialog.saveParam("nextStep");
                dialog.saveParam("comments");

                dialog.add(new WSJavaScriptSnippet (context, request, response, "document.forms[0].submit();"));

                return false;
            }

            // This flag makes handle route the resubmitted request to _handleComplete.
            dialog.saveParam("goComplete", "true");
            dialog.saveParam("nextStep");
            dialog.saveParam("comments");

            dialog.add(new WSJavaScriptSnippet (context, request, response, "document.forms[0].submit();"));
        }
        finally
        {
            try {dialog.printHtml(response.getWriter());} catch(IOException e){log.error("Display error",e);}
        }

        return true;
    }

    /**
     * Hook that runs before the step is completed. Returning false stops completion; the given
     * dialog is still printed.
     */
    public boolean handleComplete(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response, WSSDKDialog dialog)
    {
        return true;
    }

    /**
     * Completes the step for every task that getAttributableTasks gathers. For project types that
     * means the matching tasks of each active project, not only the selected ones. It then closes
     * the dialog and asks the opener page to refresh.
     */
    public boolean _handleComplete(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response)
    {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, "noDisplay");


        try
        {
            if(!this.handleComplete(context, tasks, request, response, dialog))
                return false;

            WSAttributable[] attributable = getAttributableObject(tasks);

            // The transition name comes from the nextStep choice that _handleValidation carried
            // forward. The comments parameter goes along with it.
            WSHumanActionUtils.completeWorkflowStep(context, getAttributableTasks(tasks[0], attributable),
                request.getParameter("nextStep"), request.getParameter("comments"), getTransitions());

            // the opener token goes into a JavaScript string literal
            String openerToken = String.valueOf(request.getParameter("openertoken"))
                .replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C");
            // String.valueOf turns a missing openertoken into the text "null". Backslashes, quotes
            // and "<" are escaped first because the token is placed inside a single-quoted script
            // string.
            dialog.setCloseScript("refreshPage('" + openerToken + "');");
            dialog.close();

            return true;
        }
        finally
        {
            try {dialog.printHtml(response.getWriter());} catch(IOException e){log.error("Display error",e);}
        }
    }

    /**
     * Only read-only attributes are affected. When this returns true, a read-only attribute whose
     * value is null or empty is left out of its row.
     */
    protected boolean hideEmptyAttributes() { return false; }

    /**
     * Builds a two-column table with an optional due-date row, then one row per name from
     * getAttributeNames. hasAttributes is set only by attribute rows, so when the name list is
     * empty the method returns null and handleDefault shows no table, even if a due-date row was
     * added.
     */
    public WSPagedTable displayFields(WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response, WSContext context, WSAttributable[] wsAttributable, List errors)
    {
        boolean hasAttributes = false;

        WSPagedTable displayTable = getDisplayTable(context, request, response);

        if(showDueDate())
        {
            // Only the first attributable's due date is shown, as getDueDate reads element zero.
            WSHtmlComponent dateVal = WSAttributeUtils.getDateDisplayableValue(context, request, response, "DUE_DATE", getDueDate(wsAttributable));
            if(isReadOnly())
                dateVal.setAttribute("disabled", "true");

            displayTable.addRow(
                new Object[]{
                    WSAttributeUtils.getDisplayableKey(dict.getString(getGenericUIToken() + ".dueDate"), isDueDateRequired()),
                    dateVal
                });
        }

        // The special name "#scoping_info#" becomes a scoping row only when the objects are
        // projects. For tasks it falls through to normal attribute handling.
        for (String attrName : getAttributeNames())
        {
            // Special handling of scoping info
            if("#scoping_info#".equals(attrName) && wsAttributable[0] instanceof WSProject)
            {
                String ret = null;
                // One project gets the item view. Several projects are cast to WSProject[], which
                // holds because getAttributableObject builds project arrays for both project
                // types.
                if(wsAttributable.length == 1)
                    ret = WSAttributeUtils.getScopingInfoItem(context, request, response, (WSProject)wsAttributable[0], true, true);
                else
                    ret = WSAttributeUtils.getScopingInfo(context, request, response, (WSProject[])wsAttributable, true);

                WSHtmlContainer c = new WSHtmlContainer(context, request, response);
                // Escaping is turned off because the helper returns ready-made HTML.
                c.setEscaping(false);
                c.add(ret);

                displayTable.addRow(new Object[]{"Scoping Info:", c});
                hasAttributes = true;
                continue;
            }

            //DISPLAY A NORMAL ATTRIBUTE
            List<WSHtmlComponent> attrValues = new ArrayList<WSHtmlComponent>();

            // Discrete attributes of a project group get one component per active project. For
            // example, three active projects give three stacked inputs in one row.
            if(getDiscreteAttributeNames().contains(attrName) && getAttributableType() == AttributableType.PROJECT_GROUP)
            {
                WSProject[] projects = (WSProject[]) getAttributableObject(tasks);

                for(WSProject p: projects)
                {
                    WSHtmlComponent ret = createDisplayableAttribute(tasks, request, response, context, wsAttributable, errors, attrName, p);
                    if (ret!=null)
                        attrValues.add(ret);
                }
            }
            else
            {
                WSHtmlComponent ret = createDisplayableAttribute(tasks, request, response, context, wsAttributable, errors, attrName, null);
                if (ret!=null)
                    attrValues.add(ret);
            }


            //END DISPLAY LOGIC

            WSAttributable[] attributableObj = getSpecialAttributable(wsAttributable, attrName);

            // The label and its required marker come from the first object of the attribute's
            // special set. The required check compares the descriptor's name with
            // getRequiredAttributes, and a null list counts as not required.
            WSAttributeValue attribValue = attributableObj[0].getAttributeValue(attrName);

            String key = WSAttributeUtils.getDisplayableKey(attribValue, getRequiredAttributes() == null ? false : getRequiredAttributes().contains(attribValue.getDescriptor().getName()));
            WSHtmlContainer valueHolder = new WSHtmlContainer(context, request, response);

            for (WSHtmlComponent c : attrValues)
            {
                valueHolder.add(c);
                valueHolder.add("\n<br>\n");
            }

            displayTable.addRow(new Object[]{key,valueHolder});

            hasAttributes = true;
        }

        if(!hasAttributes)
            return null;

        return displayTable;
    }

    /**
     * Returns the input for one attribute, or null when it is read-only, empty and hidden. When
     * discreteProject is given, only that project is used.
     */
    private WSHtmlComponent createDisplayableAttribute(WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response, WSContext context, WSAttributable[] wsAttributable, List errors, String attrName, WSProject discreteProject)
    {
        WSAttributable[] attributableObj = getSpecialAttributable(wsAttributable, attrName);

        if(discreteProject!=null)
            attributableObj = new WSProject[]{discreteProject};

        WSAttributeValue attribValue = attributableObj[0].getAttributeValue(attrName);
        // Discrete projects and file attributes are always treated as uniform. Any other attribute
        // is uniform only when WSUtils.checkAllAttributesEqual reports the same value on every
        // object.
        boolean allAttributesEqual = discreteProject!=null?true:attribValue.getDescriptor().getDescriptorType() == WSAttributeDescriptorType.FILE_TYPE ? true :
            WSUtils.checkAllAttributesEqual(attributableObj, attrName);

        // The warning text has its {0} placeholder replaced by the attribute's external name. The
        // braces are escaped because replaceAll takes a regular expression.
        if(!allAttributesEqual)
            errors.add(dict.getString(getGenericUIToken() + ".multiValueWarning").replaceAll("\\{0\\}", attribValue.getDescriptor().getExternalName()));

        boolean readOnly = isReadOnly() || getReadOnlyAttributes().contains(attrName);
        // A subclass selector, when it returns one, replaces the standard input for this
        // attribute.
        WSHtmlComponent specialSelector = getCustomSelector(context, tasks, attrName, request, response, attributableObj);
        WSHtmlComponent editableValue = specialSelector == null ? WSAttributeUtils.getDisplayableValue(context, request, response, attributableObj, attribValue,
                allAttributesEqual, readOnly,discreteProject):specialSelector;


        if(readOnly)
        {
            if(hideEmptyAttributes() && (attribValue.getAttributeValue() == null || "".equals(attribValue.getAttributeValue())))
                return null;

            editableValue.setAttribute("disabled");
        }

        WSHtmlContainer valueHolder = new WSHtmlContainer(context, request, response);
        valueHolder.add(editableValue);

        if(!allAttributesEqual)
        {
            valueHolder.add("<p><em>" + dict.getString(getGenericUIToken() + ".multiValueMessage") + ":</em><ul>");
            // The listed values come from all objects given by getAttributableObject(tasks), not
            // from the special set returned by getSpecialAttributable.
            String[] vals = WSUtils.getAllValues(getAttributableObject(tasks), attrName);

            for(String val : vals)
                valueHolder.add("<li>" + val + "</li>");

            valueHolder.add("</ul>");
        }
        return valueHolder;
    }



    /**
     * Hook that lets a subclass read or write an attribute on other objects. _validateInput and
     * setAllAttributes index the returned array in step with the given one, so it should be at
     * least as long.
     */
    protected WSAttributable[] getSpecialAttributable(WSAttributable[] attributable, String attrName) { return attributable; }

    protected WSHtmlComponent getCustomSelector(WSContext context, WSAssetTask[] tasks, String attrName, HttpServletRequest request, HttpServletResponse response, WSAttributable[] wsAttributable)
    {
        return null;
    }

    /**
     * The array's runtime type decides the branch, and only element zero is read. Task arrays pass
     * the WSTask[] test because getAttributableTasks casts them to WSTask[].
     */
    private Date getDueDate(WSAttributable[] wsAttributable)
    {
        if(wsAttributable instanceof WSTask[])
        {
            return ((WSTask)wsAttributable[0]).getDueDate();
        }

        if(wsAttributable instanceof WSProject[])
        {
            return ((WSProject)wsAttributable[0]).getDueDate();
        }

        throw new IllegalArgumentException("Not a valid attributable object: " + wsAttributable);
    }

    /**
     * The object's class decides which setter runs. A null date clears the due date.
     */
    protected void setDueDate(WSAttributable wsAttributable, Date dueDate)
    {
        if(wsAttributable instanceof WSTask)
        {
            ((WSTask)wsAttributable).setDueDate(dueDate);
            return;
        }

        if(wsAttributable instanceof WSProject)
        {
            ((WSProject)wsAttributable).setDueDate(dueDate);
            return;
        }

        throw new IllegalArgumentException("Not a valid attributable object: " + wsAttributable);
    }

    /**
     * Hook that runs after all values are stored. It receives the collected errors, and the list
     * it returns decides whether _handleValidation completes or redisplays.
     */
    public List validateInput(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable[] wsAttributable, WSSDKDialog dialog, List errors)
    {
        return errors;
    }

    /**
     * Writes each submitted value onto the objects right away. A failure on one attribute is
     * recorded and the loop moves on, so the attributes that succeeded stay written even when the
     * form is shown again with errors. A read-only action returns no errors and so goes straight
     * to completion.
     */
    public List _validateInput(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable[] wsAttributable, WSSDKDialog dialog)
    {
        List errors = new ArrayList();

        if(isReadOnly())
            return errors;

        try
        {
            if(showDueDate())
                setAllAttributes(wsAttributable, "DUE_DATE", request.getParameter("DUE_DATE"));
        }
        catch(Exception e)
        {
            errors.add(dict.getString(getGenericUIToken() + ".setError") + " 'Due date'" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
            // Carries the rejected date back into the form so the user can correct it.
            dialog.saveParam("DUE_DATE", request.getParameter("DUE_DATE"));
        }

        for(int x = 0; getAttributeNames() != null && x < getAttributeNames().size(); x++)
        {
            String attrName = getAttributeNames().get(x);
            // Scoping info is shown for display only and has no value to save.
            if("#scoping_info#".equals(attrName)) continue;

            WSAttributable[] attributableObj = getSpecialAttributable(wsAttributable, attrName);

            String friendlyName = attributableObj[0].getAttributeValue(attrName).getDescriptor().getExternalName();

            WSAttributeDescriptorType type = attributableObj[0].getAttributeValue(attrName).getDescriptor().getDescriptorType();
            try
            {
                // file attributes keep their stored value instead of a request parameter
                String attrValue = type == WSAttributeDescriptorType.FILE_TYPE ? attributableObj[0].getAttribute(attrName) :
                        interceptValueBeforeSave(attributableObj, attrName, WSServletUtils.getParameterValues(request, attrName));

                setAllAttributes(wsAttributable, attrName, attrValue);
                // The value is carried into the resubmitted form only when storing it succeeded.
                dialog.saveParam(attrName);
            }
            catch(Exception e)
            {
                log.error("Error setting attribute", e);
                errors.add(dict.getString(getGenericUIToken() + ".setError") + " '" + friendlyName + "'" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
            }
        }

        return validateInput(context, request, response, wsAttributable, dialog, errors);
    }

    /**
     * Hook for turning the raw request value into the stored form. The default returns it
     * unchanged.
     */
    public String interceptValueBeforeSave(WSAttributable[] wsAttributable, String attrName, String attrVal)
    {
        return attrVal;
    }

    /**
     * Throws IllegalArgumentException with the requiredError text when a required attribute, or a
     * required due date, is null or empty. Other empty values are still written.
     */
    private void setAllAttributes(WSAttributable[] wsAttributable, String attrName, String attrValue)
        throws ParseException
    {
        if(attrValue == null || "".equals(attrValue))
        {
            if(getRequiredAttributes().contains(attrName))
                throw new IllegalArgumentException(dict.getString(getGenericUIToken() + ".requiredError"));

            if(isDueDateRequired() && "DUE_DATE".equals(attrName))
                throw new IllegalArgumentException(dict.getString(getGenericUIToken() + ".requiredError"));
        }

        for(int x = 0; x < wsAttributable.length; x++)
        {
            if("DUE_DATE".equals(attrName))
            {
                // The date text is parsed again for each object. An empty value gives null, which
                // clears the due date.
                setDueDate(wsAttributable[x], formatDate(attrValue));
            }
            else
            {
                // The special set is indexed by the same x as the given array. For example, with
                // three projects, "x" runs from 0 to 2 on both arrays.
                WSAttributable[] attributableObj = getSpecialAttributable(wsAttributable, attrName);
                WSAttributeDescriptorType type = attributableObj[0].getAttributeValue(attrName).getDescriptor().getDescriptorType();

                /**we read files from the form, not attributes*/
                if(type != WSAttributeDescriptorType.FILE_TYPE)
                {
                    String value = attrValue;
                    // A checkbox sends "on" when ticked. Any other value, or a missing one, is
                    // stored as "false".
                    if(type == WSAttributeDescriptorType.BOOLEAN_TYPE)
                        value = "on".equals(attrValue) ? "true" : "false";

                    attributableObj[x].setAttribute(attrName, value);
                }
            }
        }
    }

    /**
     * Two columns: a 150-wide name column and a value column. Sorting is off so rows stay in the
     * order displayFields adds them.
     */
    public WSPagedTable getDisplayTable(WSContext context, HttpServletRequest request, HttpServletResponse response)
    {

        WSColumn[] columns = new WSColumn[]{
            new WSColumn("", dict.getString(getGenericUIToken() + ".col_name"), "150"),
            new WSColumn("", dict.getString(getGenericUIToken() + ".col_value"), "")
        };

        WSPagedTable displayTable = new WSPagedTable(context, request, response, "test", columns);
        displayTable.setSortable(false);

        displayTable.setAttribute("cellspacing", "0");
        displayTable.setAttribute("cellpadding", "4");
        displayTable.setAttribute("border", "0");
        displayTable.setAttribute("width", "425");

        return displayTable;
    }

    /**
     * Null gives an empty string, so a missing date displays as blank.
     */
    public String formatDate(Date date)
    {
        if(date == null)
            return "";

        return format.format(date);
    }

    /**
     * Null or empty text gives null instead of a ParseException. Other text must match the
     * dictionary pattern, or ParseException is thrown.
     */
    public Date formatDate(String date)
        throws ParseException
    {
        if(date == null || "".equals(date))
            return null;

        return format.parse(date);
    }

    public boolean isReadOnly()
    {
        return false;
    }

    public abstract List<String> getAttributeNames();

    /**
     * @return the list of attributes that are displayed separately for each project of a project group
     */
    public  List<String> getDiscreteAttributeNames()
    {
        return Collections.EMPTY_LIST;
    }

    public abstract List<String> getRequiredAttributes();

    public abstract List<String> getReadOnlyAttributes();

    public abstract boolean showDueDate();

    public abstract boolean isDueDateRequired();

    public boolean allowMultipleSelections()
    {
        return true;
    }

    public boolean autoSelectAll()
    {
        return false;
    }

    /**
     * True only for PROJECT and PROJECT_GROUP. Task actions never force all tasks to be selected.
     */
    public boolean requireSelectAll()
    {
        if(!AttributableType.PROJECT.equals(getAttributableType())
            && !AttributableType.PROJECT_GROUP.equals(getAttributableType()))
            return false;

        return true;
    }

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getVersion();

    public abstract String getCustomUIToken();

    public String getGenericUIToken()
    {
        return "common.setAttributes";
    }

    public String[] getSupportedTransitionNames()
    {
        return new String[]{"Done"};
    }

    /**
     * Deletes the file whose full stored name equals toDelete and writes back the remaining files.
     * If nothing matches, the same list is written back and true is still returned.
     */
    public boolean removeFile(WSAttributable attributable, String toDeleteAttr, String toDelete)
    {
        File[] files = WSAttributeUtils.getFileAttribute(this, attributable, toDeleteAttr);
        List newFiles = new ArrayList();

        for(int x = 0; x < files.length; x++)
        {
            String name = files[x].getName().substring(files[x].getName().indexOf('_') + 1);
            if(files[x].getName().equals(toDelete))
            {
                files[x].delete();
            }
            else
            {
                newFiles.add(files[x]);
            }
        }

        WSAttributeUtils.setFileAttribute(this, attributable, toDeleteAttr, (File[])newFiles.toArray(new File[newFiles.size()]));

        return true;
    }

    /**
     * Three fixed instances stand for the kinds of object edited. Equality is by identity, so ==
     * and equals give the same result.
     */
    public static class AttributableType
    {
        public static final AttributableType TASK = new AttributableType();
        public static final AttributableType PROJECT = new AttributableType();
        public static final AttributableType PROJECT_GROUP = new AttributableType();
    }

    public abstract AttributableType getAttributableType();

    /**
     * Each known type gets a fixed lowercase label. Any other instance throws
     * IllegalArgumentException.
     */
    public String getAttributableObjectName()
    {
        if(AttributableType.TASK.equals(getAttributableType()))
            return "task";

        if(AttributableType.PROJECT.equals(getAttributableType()))
            return "project";

        if(AttributableType.PROJECT_GROUP.equals(getAttributableType()))
            return "project group";

        throw new IllegalArgumentException("Invalid attributable object!");
    }

    /**
     * TASK returns the selected tasks themselves. PROJECT returns the first task's project.
     * PROJECT_GROUP returns only the active projects in that project's group, which may be none.
     */
    public WSAttributable[] getAttributableObject(WSAssetTask[] assetTasks)
    {
        if(AttributableType.TASK.equals(getAttributableType()))
            return assetTasks;

        if(AttributableType.PROJECT.equals(getAttributableType()))
            return new WSProject[]{assetTasks[0].getProject()};

        if(AttributableType.PROJECT_GROUP.equals(getAttributableType()))
        {
            WSProject[] allProjects = assetTasks[0].getProject().getProjectGroup().getProjects();

            List<WSProject> ret = new ArrayList<WSProject>();

            for(WSProject p : allProjects)
                if(p.getProjectStatus() == WSProjectStatus.ACTIVE)
                    ret.add(p);

            return ret.toArray(new WSProject[ret.size()]);
        }

        throw new IllegalArgumentException("Invalid attributable object!");
    }

    /**
     * Task arrays are returned as they are. For project arrays, it collects the active tasks of
     * active projects that sit at the same workflow step id as mainTask, are in a human step, and
     * whose step name does not contain "Translated Content Retrieval".
     */
    public WSTask[] getAttributableTasks(WSTask mainTask, WSAttributable[] attributable)
    {
        if(attributable instanceof WSAssetTask[])
        {
            return (WSTask[])attributable;
        }
        else if(attributable instanceof WSProject[])
        {
            List<WSTask> tmpTasks = new ArrayList<WSTask>();

            WSProject[] project = (WSProject[])attributable;
            for(int x = 0; x < project.length; x++)
            {
                if(project[x].getProjectStatus() == WSProjectStatus.ACTIVE)
                {
                    WSTask[] tasks = project[x].getActiveTasks();

                    for(WSTask t : tasks)
                    {
                        if(t.getTaskStatus() == WSTaskStatus.ACTIVE
                            && t.getCurrentTaskStep().getWorkflowStep().getId() == mainTask.getCurrentTaskStep().getWorkflowStep().getId()
                            && t.getCurrentTaskStep() instanceof WSHumanTaskStep
                            && !WSWorkflowUtils.getWorkflowStepName(t).contains("Translated Content Retrieval"))
                        {
                            tmpTasks.add(t);
                        }
                    }
                }
            }

            return tmpTasks.toArray(new WSTask[tmpTasks.size()]);
        }

        throw new IllegalArgumentException("Invalid attributable object!");
    }
}
