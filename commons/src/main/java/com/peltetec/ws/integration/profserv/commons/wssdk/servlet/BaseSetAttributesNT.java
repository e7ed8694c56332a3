/*
 * Runs a workflow human action that edits attributes, and optionally a vendor cost model, scoping
 * info and due date, on the selected tasks, on their project, or on the projects of their project
 * group, and then completes the workflow step. handle routes each request by its parameters. A
 * vendor pick re-submits the form, and a plain or refresh request renders the form in
 * handleDefault. An OK with a transition runs _handleValidation, which writes the values and
 * auto-submits with goComplete, and that request reaches _handleComplete, which completes the step
 * and closes the dialog. Configured attribute names carry markers: '@' discrete per object, '*'
 * required, '!' read-only, '+' joins fields into one row, and names wrapped in '#' are special
 * rows.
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
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlSelect;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSJavaScriptSnippet;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSPagedTable;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSStringDictionary;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.attribute.WSAttributeDescriptorType;
import com.peltetec.wssdk.attribute.WSAttributeValue;
import com.peltetec.wssdk.costmodel.WSCostModel;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;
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
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Concrete subclasses supply getAttributeNames, getAttributableType, the UI token and the
 * descriptive strings; every other hook has a default that keeps the base behavior.
 */
public abstract class BaseSetAttributesNT
        extends WSCustomHumanActionServlet {
    /**
     * Message source for the current user; every UI text key is built as a token plus a suffix. It
     * is rebuilt by init on each handle call.
     */
    protected WSStringDictionary dict = null;

    /**
     * Pattern read from the dictionary key dateFormat.dateFormat; it both parses the posted
     * DUE_DATE and formats dates, and stays null until init runs.
     */
    private SimpleDateFormat format = null;

    private static final Logger log = Logger.getLogger(BaseSetAttributesNT.class);

    /**
     * Called first in handle, so the dictionary and date format match the current context before
     * anything is rendered or parsed.
     */
    public void init(WSContext context) {
        this.dict = new WSStringDictionary(context.getUser(), context);
        this.format = new SimpleDateFormat(this.dict.getString("dateFormat.dateFormat"));
    }

    /**
     * The three customInit overloads each delegate to the one with fewer arguments, so a subclass
     * can override whichever signature carries the data it needs; handle calls the three-argument
     * form.
     */
    protected void customInit(WSContext context) {
    }

    protected void customInit(WSContext context, WSAssetTask[] tasks) {
        customInit(context);
    }

    protected void customInit(HttpServletRequest request, WSContext context, WSAssetTask[] tasks) {
        customInit(context, tasks);
    }

    @Override
    public boolean handle(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        init(context);
        customInit(request, context, tasks);

        // Replaces a partial selection with the tasks derived from the attributable objects on the
        // first task's step; tasks[0] assumes at least one task was passed.
        if (autoSelectAll() && !WSHumanActionUtils.checkAllTasksSelected(tasks)) {
            tasks = WSAAUtils.getAssetTasks(getAttributableTasks(context, getAttributableObject(tasks), tasks[0]));
        }

        // displayFields builds the vendor select with setDoSubmit, so choosing a vendor posts
        // straight here.
        if ("vendorSelect".equals(request.getParameter("submittedBy"))) {
            String cmIdStr = request.getParameter("vendorSelect");

            WSAttributable[] projects = getAttributableObject(tasks);
            // Cost models apply only to projects, so with task scope the choice is ignored.
            if ((projects instanceof WSProject[])) {
                for (WSProject p : (WSProject[]) projects) {
                    try {
                        // Any failure, such as a non-numeric id or a failing lookup, clears the
                        // project's cost model instead of leaving the old one.
                        p.setCostModel(context.getCostManager().getCostModel(Integer.parseInt(cmIdStr)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        p.setCostModel(null);
                    }
                }
            }

            // An invisible dialog whose script re-submits the page form, so the form is drawn
            // again with the new cost model, for example in the scoping info row.
            WSSDKDialog dialog = new WSSDKDialog(context, request, response, "noDisplay");

            dialog.add(new WSJavaScriptSnippet(context, request, response, "document.forms[0].submit();"));

            try {
                dialog.printHtml(response.getWriter());
            } catch (IOException e) {
                log.error("Display error", e);
            }

            return true;
        }
        // handleDefault saves refreshOnly as "false", so only an explicit refresh request lands
        // here.
        if ("true".equals(request.getParameter("refreshOnly"))) {
            return handleDefault(context, tasks, request, response);
        }
        // goComplete is saved only by a successful _handleValidation, and this check runs before
        // the OK branch.
        if (request.getParameter("goComplete") != null) {
            return _handleComplete(context, tasks, request, response);
        }
        if ((request.getParameter("nextStep") != null) && ("ok".equals(request.getParameter("submittedBy")))) {
            // In global read-only mode there is nothing to write, so validation is skipped and the
            // step completes at once.
            if (isGlobalReadOnly()) {
                return _handleComplete(context, tasks, request, response);
            }
            return _handleValidation(context, tasks, request, response);
        }
        return handleDefault(context, tasks, request, response);
    }


    /**
     * Renders the main form. Each failed selection precondition adds an error and returns false;
     * the finally block still prints the dialog with just that error.
     */
    public boolean handleDefault(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, getCustomUIToken(), WSSDKDialog.OK);

        // Messages that _handleValidation saved as validationFailed parameters on its
        // resubmission.
        String[] inputErrors = request.getParameterValues("validationFailed");

        dialog.add("<em>" + this.dict.getString(getCustomUIToken() + ".instr") + "</em><p>");

        try {
            WSAttributable[] attributable = getAttributableObject(tasks);

            if ((attributable == null) || (attributable.length == 0)) {
                dialog.addError(this.dict.getString(getGenericUIToken() + ".invalidTasks"));
                return false;
            }

            // For a project group, every task derived from the group must be on the same step as
            // the first task.
            if (getAttributableType() == AttributableType.PROJECT_GROUP) {
                if (!WSHumanActionUtils.checkTasksStep(getAttributableTasks(context, attributable, tasks[0]))) {
                    dialog.addError(this.dict.getString(getGenericUIToken() + ".projectGroupStep"));
                    return false;
                }
            }
            // A subclass that requires selecting all tasks but forbids multiple selections can
            // never be satisfied, so the form shows an error.
            if ((requireSelectAll()) && (!allowMultipleSelections())) {
                dialog.addError(this.dict.getString(getGenericUIToken() + ".selectionType"));
                return false;
            }
            // Task scope with single selection rejects more than one selected task.
            if ((getAttributableType() == AttributableType.TASK) && (!allowMultipleSelections()) && (tasks.length > 1)) {
                dialog.addError(this.dict.getString(getGenericUIToken() + ".singleTask"));
                return false;
            }

            // Project-level scopes, and any subclass that requires it, need every task selected.
            if (((getAttributableType() == AttributableType.PROJECT) || (getAttributableType() == AttributableType.PROJECT_GROUP) || (requireSelectAll())) &&
                    (!WSHumanActionUtils.checkAllTasksSelected(context, tasks))) {
                dialog.addError(this.dict.getString(getGenericUIToken() + ".multipleTask"));
                return false;
            }

            WSAttributeUtils.addDatePickerHelper(context, dialog);

            // File-delete round trip. The file is removed only if some configured field with the
            // same real name lacks '!' and the dialog is not globally read-only. For example,
            // "d12_Files" posted against a configured "Files*" both reduce to "Files".
            String toDeleteAttr = request.getParameter("deleteFileAttr");
            if ((toDeleteAttr != null) && (!toDeleteAttr.equals(""))) {
                String toDelete = request.getParameter("deleteFileName");
                boolean editable = false;
                for (String attrName : getExpandedAttributeNames(context)) {
                    if (getRealAttributeName(attrName).equals(getRealAttributeName(toDeleteAttr)) && !isReadOnly(attrName)) editable = true;
                }
                for (int x = 0; editable && !isGlobalReadOnly() && x < attributable.length; x++) {
                    removeFile(attributable[x], toDeleteAttr, toDelete);
                }

                // The deleteFile parameters are left out of the saved set, so the
                // auto-resubmission re-renders the form instead of deleting again.
                for (String param : request.getParameterMap().keySet()) {
                    if (!(param.contains("deleteFile"))) {
                        dialog.saveParam(param);
                    }
                }

                dialog.add(new WSJavaScriptSnippet(context, request, response, "document.forms[0].submit()"));

                return true; }
            if (inputErrors != null) {
                for (int x = 0; x < inputErrors.length; x++) {
                    dialog.addError(inputErrors[x]);
                }
            }

            // Filled by createDisplayableAttribute with warnings for fields whose values differ
            // across the selected objects.
            List displayErrors = new ArrayList();

            WSPagedTable displayFields = displayFields(tasks, request, response, context, attributable, displayErrors);

            if (displayErrors.size() > 0) {
                Iterator it = displayErrors.iterator();
                while (it.hasNext()) {
                    dialog.addError((String) it.next());
                }
            }

            // The pre hook adds content above the attribute table and the other hook adds content
            // below it, before the transition choices.
            additionalUIComponentsPre(dialog, tasks, context, request, response);

            // A null table means no row was flagged, so the required-field legend is left out too.
            if (displayFields != null) {
                dialog.add(displayFields);

                dialog.add("<p>");
                dialog.add("<em>* " + this.dict.getString(getGenericUIToken() + ".required") + "</em>");
                dialog.add("<p>");
            }

            additionalUIComponents(dialog, tasks, context, request, response);

            getStepCompletionOptions(dialog, tasks, context, request, response);

            // Only a fully built form gets OK_CANCEL; the early error returns keep the plain OK
            // type.
            dialog.setType(WSSDKDialog.OK_CANCEL);

            // Resets the hidden fields so the next submit is treated neither as a refresh nor as a
            // file delete.
            dialog.saveParam("refreshOnly", "false");
            dialog.saveParam("deleteFileAttr", "");
            dialog.saveParam("deleteFileName", "");

            WSAttributeUtils.addDatePickerHelper(context, dialog);
        } finally {
            try {
                dialog.printHtml(response.getWriter());
            } catch (IOException e) {
                log.error("Display error", e);
            }
        }
        return true;
    }

    /**
     * The transition choices come from the first task's current workflow step only.
     */
    public void getStepCompletionOptions(WSSDKDialog dialog, WSAssetTask[] tasks, WSContext context, HttpServletRequest request, HttpServletResponse response) {
        dialog.add(WSHumanActionUtils.getTransitionsTable(context, request, response, getCustomDefinedTransitions(tasks[0])));
    }

    /**
     * Maps each transition name to itself; the LinkedHashMap keeps the step's order and merges
     * duplicate names. A subclass can override this to filter or relabel the choices.
     */
    protected Map<String, String> getCustomDefinedTransitions(WSAssetTask task) {
        WSWorkflowTransition[] transitions = task.getCurrentTaskStep().getWorkflowStep().getTransitions();
        Map transitionNames = new LinkedHashMap();
        for (WSWorkflowTransition transition : transitions) {
            transitionNames.put(transition.getName(), transition.getName());
        }
        return transitionNames;
    }

    public void additionalUIComponentsPre(WSSDKDialog dialog, WSAssetTask[] tasks, WSContext context, HttpServletRequest request, HttpServletResponse response) {
    }

    public void additionalUIComponents(WSSDKDialog dialog, WSAssetTask[] tasks, WSContext context, HttpServletRequest request, HttpServletResponse response) {
    }


    /**
     * Writes the posted values straight onto the objects through _validateInput. Values that
     * succeeded stay written even when other fields report errors.
     */
    public boolean _handleValidation(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, "noDisplay");

        try {
            WSAttributable[] attributable = getAttributableObject(tasks);

            List errors = _validateInput(context, request, response, attributable, dialog);

            // Each error becomes a validationFailed parameter. Without goComplete the resubmission
            // does not reach _handleComplete, and handleDefault shows the messages.
            if (errors.size() > 0) {
                for (int x = 0; x < errors.size(); x++) {
                    dialog.saveParam("validationFailed", (String) errors.get(x));
                }

                dialog.saveParam("nextStep");
                dialog.saveParam("comments");

                dialog.add(new WSJavaScriptSnippet(context, request, response, "document.forms[0].submit();"));

                return true;
            }

            // On success the chosen transition and comments are carried forward together with
            // goComplete.
            dialog.saveParam("goComplete", "true");
            dialog.saveParam("nextStep");
            dialog.saveParam("comments");

            dialog.add(new WSJavaScriptSnippet(context, request, response, "document.forms[0].submit();"));
        } finally {
            try {
                dialog.printHtml(response.getWriter());
            } catch (IOException e) {
                log.error("Display error", e);
            }
        }
        return true;
    }

    /**
     * Hook run before the step completes. Returning false stops completion, and the given dialog
     * is the one that gets printed.
     */
    public boolean handleComplete(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response, WSSDKDialog dialog) {
        return true;
    }

    public boolean _handleComplete(WSContext context, WSAssetTask[] tasks, HttpServletRequest request, HttpServletResponse response) {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, "noDisplay");

        try {
            if (!handleComplete(context, tasks, request, response, dialog)) {
                return false;
            }
            WSAttributable[] attributable = getAttributableObject(tasks);

            // Completes the step for the tasks derived from the attributable objects, using the
            // transition posted as nextStep and the posted comments.
            WSHumanActionUtils.completeWorkflowStep(context, getAttributableTasks(context, attributable, tasks[0]), request.getParameter("nextStep"), request.getParameter("comments"), getTransitions());

            // openertoken is escaped because it is placed inside a single-quoted JavaScript
            // literal in the close script that refreshes the opener.
            dialog.setCloseScript("refreshPage('" + escapeJavaScriptString(request.getParameter("openertoken")) + "');");
            dialog.close();
            return true;
        } finally {
            try {
                dialog.printHtml(response.getWriter());
            } catch (IOException e) {
                log.error("Display error", e);
            }
        }
    }

    private static String escapeJavaScriptString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * When true, read-only fields with an empty value produce no editor, and a discrete field can
     * end up with no editor at all.
     */
    protected boolean hideEmptyAttributes() {
        return false;
    }

    public boolean isDiscrete(String attrName) {
        return checkAttribute(attrName, "@");
    }

    public boolean isRequired(String attrName) {
        return checkAttribute(attrName, "*");
    }

    public boolean isReadOnly(String attrName) {
        return checkAttribute(attrName, "!");
    }

    /**
     * A plain substring test anywhere in the name, so "Cost*" and "*Cost" are both required.
     */
    private boolean checkAttribute(String attrName, String against) {
        return attrName.contains(against);
    }

    // Strips the @, * and ! markers and a "d<id>_" discrete prefix from an attribute name
    public String getRealAttributeName(String attrName) {
        attrName = attrName.replaceAll("[\\@\\*\\!]", "");
        // Runs after the markers are gone, so "d15_Region*!" becomes "d15_Region" and then
        // "Region"; the prefix is removed only at the start.
        attrName = attrName.replaceAll("^d\\d+_", "");
        return attrName;
    }

    /**
     * Adds one table row per configured name and returns null when no row set hasAttributes. The
     * #due_date# row does not set that flag, so a list that holds only it yields null.
     */
    public WSPagedTable displayFields(WSAssetTask[] tasks,
                                      HttpServletRequest request,
                                      HttpServletResponse response,
                                      WSContext context,
                                      WSAttributable[] attributables,
                                      List errors) {
        boolean hasAttributes = false;

        WSPagedTable displayTable = getDisplayTable(context, request, response);

        log.error("getAttributeNames()=" + getAttributeNames());
        if (getAttributeNames() != null) {
            for (String attrName : getAttributeNames())
                if ("#vendor_select#".equals(attrName)) {
                    // The vendor row looks only at the first attributable, which must be a
                    // project.
                    if (!(attributables[0] instanceof WSProject)) {
                        displayTable.addRow(new Object[]{"Vendor:", "Does not apply to task scope"});
                    } else {
                        WSProject p = (WSProject) attributables[0];

                        // Candidate cost models are those listed for the project's scoping
                        // configuration.
                        WSCostModel[] costModels = context.getCostManager().getCostModelsForScopingConfiguration(p.getScopingConfiguration());

                        WSHtmlSelect vendorSelect = new WSHtmlSelect(context, request, response, "vendorSelect");
                        // An empty first option lets the select show no vendor.
                        vendorSelect.addOption("", -1);
                        vendorSelect.setDoSubmit(true);

                        for (WSCostModel costModel : costModels) {
                            boolean validVendor = true;
                            // A cost model is offered only if every checked project passes every
                            // test. The tests are a matching scoping configuration and source
                            // locale, costs for the target locale, a nonzero first-range price
                            // and, when vendor roles are given, at least one applicable user.
                            // Inactive projects are skipped, and in PROJECT scope only the current
                            // project is checked.
                            for (WSProject otherProject : p.getProjectGroup().getProjects()) {
                                if (getAttributableType() == AttributableType.PROJECT) {
                                    if (p.getId() != otherProject.getId()) {
                                        continue;
                                    }
                                }

                                if (otherProject.getProjectStatus() != WSProjectStatus.ACTIVE) {
                                    continue;
                                }
                                if (otherProject.getScopingConfiguration().getId() != costModel.getScopingConfiguration().getId()) {
                                    validVendor = false;
                                    log.debug("getScopingConfiguration:" + costModel.getName());
                                    break;
                                }
                                if (otherProject.getSourceLocale().getId() != costModel.getSourceLocale().getId()) {
                                    validVendor = false;
                                    log.debug("getSourceLocale:" + costModel.getName());
                                    break;
                                }
                                if (costModel.getLocaleCosts(otherProject.getTargetLocale()) == null) {
                                    validVendor = false;
                                    log.debug("getLocaleCosts:" + costModel.getName());
                                    break;
                                }
                                // Uses the first range from getRanges(false); a price of exactly
                                // 0.0 excludes the vendor.
                                if (costModel.getLocaleCosts(otherProject.getTargetLocale()).getFuzzyPrice(costModel.getScopingConfiguration().getRanges(false)[0]) == 0.0D) {
                                    validVendor = false;
                                    log.debug("getLocaleCosts-range:" + costModel.getName());
                                    break;
                                }

                                // getVendorRoles returns null by default, which skips the user
                                // check.
                                WSRole[] vendorRoles = getVendorRoles(context, otherProject);

                                if ((vendorRoles != null) && (vendorRoles.length > 0)) {
                                    WSUser[] users = WSWorkflowUtils.getApplicableUsers(context, otherProject, vendorRoles, costModel.getVendor());
                                    if ((users == null) || (users.length == 0)) {
                                        validVendor = false;
                                        log.debug("getApplicableUsers:" + costModel.getName());
                                        break;
                                    }
                                }

                            }

                            log.debug("validVendor? " + validVendor + " for " + costModel.getName());
                            if (validVendor) {
                                vendorSelect.addOption(costModel.getName(), costModel.getId());
                            }
                        }

                        // Preselects the project's current cost model by id.
                        if (p.getCostModel() != null) {
                            vendorSelect.setInitialValue(p.getCostModel().getId() + "");
                        }

                        displayTable.addRow(new Object[]{"Vendor:", vendorSelect});
                        hasAttributes = true;
                    }
                } else if ("#scoping_info#".equals(attrName)) {
                    hasAttributes = true;

                    if (!(attributables[0] instanceof WSProject)) {
                        displayTable.addRow(new Object[]{"Scoping Info:", "Does not apply to task scope"});
                    } else {
                        WSProject p = (WSProject) attributables[0];

                        if (p.getCostModel() == null) {
                            displayTable.addRow(new Object[]{"Scoping Info:", "No vendor or cost model is selected!"});
                        } else {
                            String ret = null;

                            // One project gets the per-item view, several get the combined view.
                            // The cast holds because getAttributableObject returns a WSProject[]
                            // for both project types.
                            if (attributables.length == 1)
                                ret = WSAttributeUtils.getScopingInfoItem(context, request, response, (WSProject) attributables[0], true, true);
                            else {
                                ret = WSAttributeUtils.getScopingInfo(context, request, response, (WSProject[]) attributables, true);
                            }

                            WSHtmlContainer c = new WSHtmlContainer(context, request, response);
                            // Escaping is turned off because the scoping info is already HTML.
                            c.setEscaping(false);
                            c.add(ret);
                            displayTable.addRow(new Object[]{"Scoping Info:", c});
                        }
                    }
                } else if ("#due_date#".equals(attrName)) {
                    // Shows the first object's due date; global read-only disables the field.
                    WSHtmlComponent dateVal = WSAttributeUtils.getDateDisplayableValue(context, request, response, "DUE_DATE", getDueDate(attributables));

                    if (isGlobalReadOnly()) {
                        dateVal.setAttribute("disabled", "true");
                    }

                    displayTable.addRow(new Object[]{WSAttributeUtils.getDisplayableKey(this.dict.getString(getGenericUIToken() + ".dueDate"), isRequired(attrName)), dateVal});
                } else {
                    WSHtmlContainer valueHolder = new WSHtmlContainer(context, request, response);
                    List attrValues = new ArrayList();

                    // Discrete fields get one editor per object. The objects are fetched again
                    // from the tasks rather than taken from the attributables argument.
                    if ((isDiscrete(attrName)) && (isSupportsDiscreteAssignment())) {
                        WSHtmlComponent discreteHeader = getCustomDiscreteHeader(context, tasks, attrName, request, response, attributables);
                        if (discreteHeader != null) {
                            valueHolder.add(discreteHeader);
                        }

                        WSAttributable[] discreteAttributables = getAttributableObject(tasks);
                        for (WSAttributable discreteAttributable : discreteAttributables) {
                            WSHtmlComponent ret = createDisplayableAttribute(tasks, request, response, context, attributables, errors, attrName, discreteAttributable);

                            if (ret != null)
                                attrValues.add(ret);
                        } 
                    } else {
                        WSHtmlComponent ret = createDisplayableAttribute(tasks, request, response, context, attributables, errors, attrName, null);

                        if (ret != null) {
                            attrValues.add(ret);
                        }
                    }


                    // A '+' row is labeled by its last field, so "Region+Country*" is labeled by
                    // "Country".
                    String displayAttrName = getRealAttributeName(isMultiFieldAttribute(attrName) ? getLastMultiFieldAttribute(attrName) : attrName);

                    // The row key and the row id come from the first object's value for that
                    // field.
                    WSAttributable[] attributableObj = getSpecialAttributable(attributables, displayAttrName);
                    WSAttributeValue attribValue = attributableObj[0].getAttributeValue(displayAttrName);

                    String key = WSAttributeUtils.getDisplayableKey(attribValue, isRequired(attrName));
                    for (WSHtmlComponent c : (List<WSHtmlComponent>) attrValues) {
                        valueHolder.add(c);
                        valueHolder.add("\n<br>\n");
                    }

                    displayTable.addRow(new Object[]{key, valueHolder});
                    // Tags the row with an id of "attr_" plus the descriptor name.
                    displayTable.setRowAttribute("id", "attr_" + attribValue.getDescriptor().getName());

                    hasAttributes = true;
                }
        }
        if (!hasAttributes) {
            return null;
        }
        return displayTable;
    }

    /**
     * A subclass can return roles here to require vendor users in displayFields; null turns that
     * check off.
     */
    public WSRole[] getVendorRoles(WSContext context, WSProject p) {
        return null;
    }

    public boolean isMultiFieldAttribute(String attrName) {
        return attrName.contains("+");
    }

    public String[] getMultiFieldAttributes(String attrName) {
        return attrName.split("\\+");
    }

    /**
     * "A+B+C" yields "C", and a name without '+' yields itself.
     */
    public String getLastMultiFieldAttribute(String attrName) {
        String[] fields = getMultiFieldAttributes(attrName);
        return fields[(fields.length - 1)];
    }

    /**
     * Builds the editors for each '+' part of one name inside a single container. It returns null
     * as soon as a part is hidden as empty, which drops any parts already built.
     */
    private WSHtmlComponent createDisplayableAttribute(WSAssetTask[] tasks,
                                                       HttpServletRequest request,
                                                       HttpServletResponse response,
                                                       WSContext context,
                                                       WSAttributable[] attributables,
                                                       List errors,
                                                       String unexpandedAttrName,
                                                       WSAttributable discreteAttributable
    ) {
        String[] expandedAttrNames = null;
        if (isMultiFieldAttribute(unexpandedAttrName))
            expandedAttrNames = getMultiFieldAttributes(unexpandedAttrName);
        else {
            expandedAttrNames = new String[]{unexpandedAttrName};
        }

        WSHtmlContainer valueHolder = new WSHtmlContainer(context, request, response);

        for (String attrName : expandedAttrNames) {
            WSAttributable[] attributableObj = getSpecialAttributable(attributables, attrName);

            int id = -1;

            // Discrete mode binds the editor to that single object and passes its id to
            // getCustomSelector; otherwise the id stays -1.
            if (discreteAttributable != null) {
                attributableObj = new WSAttributable[]{discreteAttributable};
                id = WSAttributeUtils.getAttributableId(discreteAttributable);
            }

            WSAttributeValue attribValue = attributableObj[0].getAttributeValue(getRealAttributeName(attrName));
            String existingAttributeValue = attribValue.getAttributeValue();
            boolean allAttributesEqual;
            // A discrete editor shows one object, and file fields are treated as equal; other
            // fields are compared across all the objects.
            if (discreteAttributable != null)
                allAttributesEqual = true;
            else {
                allAttributesEqual = attribValue.getDescriptor().getDescriptorType() == WSAttributeDescriptorType.FILE_TYPE ? true : WSUtils.checkAllAttributesEqual(attributableObj, getRealAttributeName(attrName));
            }

            if (!allAttributesEqual) {
                // The {0} placeholder in the warning is replaced by the field's external name.
                errors.add(this.dict.getString(getGenericUIToken() + ".multiValueWarning").replaceAll("\\{0\\}", attribValue.getDescriptor().getExternalName()));
            }

            boolean readOnly = (isGlobalReadOnly()) || (isReadOnly(attrName));

            WSHtmlComponent editableValue = WSAttributeUtils.getDisplayableValue(context, request, response, attributableObj, attribValue, allAttributesEqual, readOnly, discreteAttributable);

            // Read-only editors get both the disabled and the readOnly attributes.
            if (readOnly) {
                if ((hideEmptyAttributes()) && ((existingAttributeValue == null) || ("".equals(existingAttributeValue)))) {
                    return null;
                }
                editableValue.setAttribute("disabled");
                editableValue.setAttribute("readOnly");
            }

            editableValue = getCustomSelector(context, tasks, editableValue, getRealAttributeName(attrName), request, response, attributableObj, id);
            // The editor id is "project_" plus the id of the project of the first object.
            editableValue.setAttribute("id", "project_" + getAttributableProject(attributableObj[0]).getId());

            valueHolder.add(editableValue);

            // Below the editor, lists every value found across the selected objects, showing a
            // null value as "(Not specified)".
            if (!allAttributesEqual) {
                valueHolder.add("<p><em>" + this.dict.getString(getGenericUIToken() + ".multiValueMessage") + ":</em><ul>");

                for (String val : WSUtils.getAllValues(getAttributableObject(tasks), getRealAttributeName(attrName))) {
                    valueHolder.add("<li>" + (val == null ? "(Not specified)" : val) + "</li>");
                }

                valueHolder.add("</ul>");
            }
        }
        return valueHolder;
    }

    /**
     * File fields return the stored value. Other fields read the per-object parameter, so object
     * 42 and field "Region" read d42_Region, which is the prefix that getRealAttributeName strips.
     */
    public String getDiscreteValue(HttpServletRequest request, WSAttributable attributable, String attrName) {
        if (attributable.getAttributeValue(attrName).getDescriptor().getDescriptorType() == WSAttributeDescriptorType.FILE_TYPE) {
            return attributable.getAttribute(attrName);
        }
        String paramName = "d" + WSAttributeUtils.getAttributableId(attributable) + "_" + getRealAttributeName(attrName);
        return request.getParameter(paramName);
    }

    /**
     * Hook to change which objects hold a given field; by default it returns the array unchanged.
     */
    protected WSAttributable[] getSpecialAttributable(WSAttributable[] attributable, String attrName) {
        return attributable;
    }

    /**
     * Hook to replace or wrap an editor; id is the discrete object's id, or -1.
     */
    protected WSHtmlComponent getCustomSelector(WSContext context, WSAssetTask[] tasks, WSHtmlComponent editableValue, String attrName, HttpServletRequest request, HttpServletResponse response,
                                                WSAttributable[] wsAttributable, int id) {
        return editableValue;
    }

    /**
     * Hook for content placed above the per-object editors of a discrete field; null adds nothing.
     */
    protected WSHtmlComponent getCustomDiscreteHeader(WSContext context, WSAssetTask[] tasks, String attrName, HttpServletRequest request, HttpServletResponse response, WSAttributable[] wsAttributable) {
        return null;
    }

    /**
     * Checks the array's runtime type, not its elements, and reads only the first element.
     */
    private Date getDueDate(WSAttributable[] wsAttributable) {
        Date retDate = null;
        if ((wsAttributable instanceof WSTask[]))
            retDate = ((WSTask) wsAttributable[0]).getDueDate();
        else if ((wsAttributable instanceof WSProject[]))
            retDate = ((WSProject) wsAttributable[0]).getDueDate();
        else {
            throw new IllegalArgumentException("Not a valid attributable object: " + wsAttributable);
        }

        return retDate;
    }

    /**
     * Checks the element's own type; any other kind of object throws.
     */
    protected void setDueDate(WSAttributable wsAttributable, Date dueDate) {
        if ((wsAttributable instanceof WSTask))
            ((WSTask) wsAttributable).setDueDate(dueDate);
        else if ((wsAttributable instanceof WSProject))
            ((WSProject) wsAttributable).setDueDate(dueDate);
        else
            throw new IllegalArgumentException("Not a valid attributable object: " + wsAttributable);
    }

    /**
     * Hook called after all values are written. The list it returns alone decides whether the step
     * goes on to completion.
     */
    public List validateInput(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable[] wsAttributable, WSSDKDialog dialog, List errors) {
        return errors;
    }

    /**
     * Writes the posted due date and then every editable field. Failures are collected as messages
     * instead of stopping the loop.
     */
    public List _validateInput(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable[] attributables, WSSDKDialog dialog) {
        List errors = new ArrayList();
        try {
            // A blank due date is skipped, so it leaves the current date unchanged; a parse error
            // is reported and the raw input is kept for the form.
            if ((request.getParameter("DUE_DATE") != null) && (!"".equals(request.getParameter("DUE_DATE").trim())))
                setAllAttributes(attributables, "DUE_DATE", request.getParameter("DUE_DATE"));
        } catch (Exception e) {
            errors.add(this.dict.getString(getGenericUIToken() + ".setError") + " '" + "Due date" + "'" + (e.getMessage() != null ? ": " + e.getMessage() : ""));

            dialog.saveParam("DUE_DATE", request.getParameter("DUE_DATE"));
        }

        for (String attrName : getExpandedAttributeNames(context)) {
            // Names wrapped in '#' are special display rows and '!' fields are read-only, so
            // neither is written.
            if ((!attrName.matches("^\\#.*\\#$")) && (!isReadOnly(attrName))) {
                WSAttributable[] attributableObj = getSpecialAttributable(attributables, getRealAttributeName(attrName));
                String friendlyName = attributableObj[0].getAttributeValue(getRealAttributeName(attrName)).getDescriptor().getExternalName();
                WSAttributeDescriptorType type = attributableObj[0].getAttributeValue(getRealAttributeName(attrName)).getDescriptor().getDescriptorType();
                try {
                    // Each object receives its own posted value, checked against '*' one object at
                    // a time.
                    if ((isDiscrete(attrName)) && (isSupportsDiscreteAssignment())) {
                        for (WSAttributable discreteAttributable : attributableObj) {
                            setAllAttributes(new WSAttributable[]{discreteAttributable}, attrName, getDiscreteValue(request, discreteAttributable, getRealAttributeName(attrName)));
                        }
                    } else {
                        // File fields pass their current stored value through, so only the '*'
                        // check applies to them. Other values go through interceptValueBeforeSave
                        // first.
                        String attrValue = type == WSAttributeDescriptorType.FILE_TYPE ? attributableObj[0].getAttribute(getRealAttributeName(attrName)) : interceptValueBeforeSave(attributableObj, getRealAttributeName(attrName), WSServletUtils.getParameterValues(request, getRealAttributeName(attrName)));

                        setAllAttributes(attributables, attrName, attrValue);
                    }
                } catch (Exception e) {
                    log.error("Error setting attribute", e);
                    // The message shows the field's external name and the exception message when
                    // there is one.
                    errors.add(this.dict.getString(getGenericUIToken() + ".setError") + " '" + friendlyName + "'" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
                }

                // Keeps the field's posted value in the resubmission, so the form shows it again
                // if validation fails.
                dialog.saveParam(attrName);
            }
        }
        return validateInput(context, request, response, attributables, dialog, errors);
    }

    public String interceptValueBeforeSave(WSAttributable[] wsAttributable, String attrName, String attrVal) {
        return attrVal;
    }

    /**
     * A null or empty value on a '*' field throws before anything is written. A DUE_DATE parse
     * failure propagates as ParseException, and _validateInput turns both into messages.
     */
    private void setAllAttributes(WSAttributable[] attributables, String attrName, String attrValue) throws ParseException {
        if (((attrValue == null) || ("".equals(attrValue))) && (isRequired(attrName))) {
            throw new IllegalArgumentException(this.dict.getString(getGenericUIToken() + ".requiredError"));
        }
        for (int x = 0; x < attributables.length; x++)
            if ("DUE_DATE".equals(attrName)) {
                setDueDate(attributables[x], formatDate(attrValue));
            } else {
                // Takes the x-th element of the special-attributable array; with the default hook
                // this is attributables[x].
                WSAttributable[] attributableObj = getSpecialAttributable(attributables, attrName);

                WSAttributeDescriptorType type = attributableObj[0].getAttributeValue(getRealAttributeName(attrName)).getDescriptor().getDescriptorType();
                // File fields are never written here.
                if (type != WSAttributeDescriptorType.FILE_TYPE) {
                    String value = attrValue;
                    if (type == WSAttributeDescriptorType.BOOLEAN_TYPE) {
                        // An HTML checkbox posts "on" only when checked, so any other value, null
                        // included, stores "false".
                        value = "on".equals(attrValue) ? "true" : "false";
                    }
                    attributableObj[x].setAttribute(getRealAttributeName(attrName), value);
                }
            }
    }

    /**
     * A two-column table of name and value, with a name column 150 wide; sorting is turned off.
     */
    public WSPagedTable getDisplayTable(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        WSColumn[] columns = {
                new WSColumn("", this.dict.getString(getGenericUIToken() + ".col_name"), "150"),
                new WSColumn("", this.dict.getString(getGenericUIToken() + ".col_value"), "")};
        WSPagedTable displayTable = new WSPagedTable(context, request, response, "test", columns);
        displayTable.setSortable(false);
        displayTable.setAttribute("cellspacing", "0");
        displayTable.setAttribute("cellpadding", "4");
        displayTable.setAttribute("border", "0");
        displayTable.setAttribute("width", "425");
        return displayTable;
    }

    public String formatDate(Date date) {
        // A null date formats as an empty string, and an empty string parses back to null.
        if (date == null) return "";
        return this.format.format(date);
    }

    public Date formatDate(String date) throws ParseException {
        if ((date == null) || ("".equals(date))) return null;
        return this.format.parse(date);
    }

    /**
     * When true, every editor is disabled, file deletes are refused and OK completes the step
     * without writing anything.
     */
    public boolean isGlobalReadOnly() {
        return false;
    }


    /**
     * Marker-encoded names; returning null produces no rows and no writes.
     */
    public abstract List<String> getAttributeNames();


    /**
     * Splits '+' names while keeping each part's markers, in order, so "A*+B!" yields "A*" and
     * "B!". Used for the delete permission check and for validation.
     */
    public String[] getExpandedAttributeNames(WSContext context) {
        List ret = new ArrayList();
        if (getAttributeNames() != null) {
            for (String attrName : getAttributeNames()) {
                if (attrName.contains("+")) {
                    for (String expandedAttrName : attrName.split("\\+")) {
                        ret.add(expandedAttrName);
                    }
                } else {
                    ret.add(attrName);
                }
            }
        }

        return (String[]) ret.toArray(new String[ret.size()]);
    }

    /**
     * When false, task scope accepts a single task and discrete assignment is turned off.
     */
    public boolean allowMultipleSelections() {
        return true;
    }

    /**
     * Project and project-group scopes require every task to be selected.
     */
    public boolean requireSelectAll() {
        if ((AttributableType.PROJECT.equals(getAttributableType())) || (AttributableType.PROJECT_GROUP.equals(getAttributableType()))) {
            return true;
        }
        return false;
    }

    /**
     * When true, handle widens a partial selection to the derived tasks.
     */
    public boolean autoSelectAll() {
        return false;
    }

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getVersion();

    public abstract String getCustomUIToken();

    /**
     * Prefix for the shared messages; getCustomUIToken is the prefix for this dialog's own title
     * and instructions.
     */
    public String getGenericUIToken() {
        return "common.setAttributes";
    }

    public String[] getSupportedTransitionNames() {
        return new String[]{"Done"};
    }

    /**
     * Deletes from disk every file in the field whose name matches, then stores the remaining
     * files back. It returns true in every case.
     */
    public boolean removeFile(WSAttributable attributable, String toDeleteAttr, String toDelete) {
        toDeleteAttr = getRealAttributeName(toDeleteAttr);
        File[] files = WSAttributeUtils.getFileAttribute(this, attributable, toDeleteAttr);

        List newFiles = new ArrayList();

        for (int x = 0; x < files.length; x++) {
            if (files[x].getName().equals(toDelete))
                files[x].delete();
            else {
                newFiles.add(files[x]);
            }
        }

        WSAttributeUtils.setFileAttribute(this, attributable, toDeleteAttr, (File[]) newFiles.toArray(new File[newFiles.size()]));

        return true;
    }

    public abstract AttributableType getAttributableType();

    /**
     * Any type other than the three constants throws.
     */
    public String getAttributableObjectName() {
        if (AttributableType.TASK.equals(getAttributableType()))
            return "task";
        if (AttributableType.PROJECT.equals(getAttributableType()))
            return "project";
        if (AttributableType.PROJECT_GROUP.equals(getAttributableType())) {
            return "project group";
        }
        throw new IllegalArgumentException("Invalid attributable object!");
    }

    /**
     * Discrete assignment needs multiple selections; project scope has a single project, so it
     * never uses it.
     */
    public boolean isSupportsDiscreteAssignment() {
        if (!allowMultipleSelections())
            return false;
        if (AttributableType.TASK.equals(getAttributableType()))
            return true;
        if (AttributableType.PROJECT.equals(getAttributableType()))
            return false;
        if (AttributableType.PROJECT_GROUP.equals(getAttributableType())) {
            return true;
        }
        throw new IllegalArgumentException("Invalid attributable object!");
    }

    /**
     * When true, project-group scope keeps only active projects, and by default only those on the
     * first task's step.
     */
    public boolean isOnlyActiveProjects() {
        return true;
    }

    public WSAttributable[] getAttributableObject(WSAssetTask[] assetTasks) {
        return getAttributableObject(assetTasks, true);
    }

    /**
     * TASK returns the given array, PROJECT wraps the first task's project, and PROJECT_GROUP
     * returns the projects of that project's group. With active-only filtering, a project is kept
     * only if it is active and, when onlySameStep, has an active task whose step name matches the
     * first task's step name.
     */
    public WSAttributable[] getAttributableObject(WSAssetTask[] assetTasks, boolean onlySameStep) {
        if (AttributableType.TASK.equals(getAttributableType()))
            return assetTasks;
        if (AttributableType.PROJECT.equals(getAttributableType()))
            return new WSProject[]{assetTasks[0].getProject()};
        if (AttributableType.PROJECT_GROUP.equals(getAttributableType())) {
            WSProject[] projects = assetTasks[0].getProject().getProjectGroup().getProjects();

            if (isOnlyActiveProjects()) {
                List activeProjectList = new ArrayList();

                for (WSProject p : projects) {
                    if (p.getProjectStatus() != WSProjectStatus.ACTIVE) {
                        continue;
                    }

                    if (onlySameStep) {
                        boolean onSameStep = false;

                        for (WSTask otherTask : p.getActiveTasks()) {
                            if (assetTasks[0].getCurrentTaskStep().getWorkflowStep().getName().equals(otherTask.getCurrentTaskStep().getWorkflowStep().getName())) {
                                onSameStep = true;
                                break;
                            }
                        }

                        if (!onSameStep) {
                            continue;
                        }
                    }

                    activeProjectList.add(p);
                }

                projects = (WSProject[]) activeProjectList.toArray(new WSProject[activeProjectList.size()]);
            }

            return projects;
        }
        throw new IllegalArgumentException("Invalid attributable object!");
    }

    /**
     * Task arrays are returned as they are. Project arrays become the active tasks of active
     * projects that are started, on the key task's step by name, and assigned to the current user.
     */
    public WSTask[] getAttributableTasks(WSContext context, WSAttributable[] attributable, WSTask keyTask) {
        if ((attributable instanceof WSAssetTask[]))
            return (WSTask[]) attributable;
        if ((attributable instanceof WSProject[])) {
            List tmpTasks = new ArrayList();

            for (WSProject p : (WSProject[]) attributable) {
                if (p.getProjectStatus() != WSProjectStatus.ACTIVE) {
                    continue;
                }

                for (WSTask t : p.getActiveTasks()) {
                    if ((t.getTaskStatus() != WSTaskStatus.NOT_STARTED) && (keyTask.getCurrentTaskStep().getWorkflowStep().getName().equals(t.getCurrentTaskStep().getWorkflowStep().getName())) &&
                            (WSWorkflowUtils.isAssignedToMe(context, (WSAssetTask) t))) {
                        tmpTasks.add(t);
                    }
                }
            }
            return (WSTask[]) tmpTasks.toArray(new WSTask[tmpTasks.size()]);
        }
        throw new IllegalArgumentException("Invalid attributable object!");
    }

    /**
     * In task scope the task's project is returned; in the other scopes the object itself is cast
     * to a project.
     */
    public WSProject getAttributableProject(WSAttributable attributable) {
        if (getAttributableType() == AttributableType.TASK)
            return ((WSTask) attributable).getProject();
        return (WSProject) attributable;
    }

    /**
     * Instances are compared by identity, so == and equals behave the same, since equals is not
     * overridden.
     */
    public static class AttributableType {
        public static final AttributableType TASK = new AttributableType();
        public static final AttributableType PROJECT = new AttributableType();
        public static final AttributableType PROJECT_GROUP = new AttributableType();
    }
}
