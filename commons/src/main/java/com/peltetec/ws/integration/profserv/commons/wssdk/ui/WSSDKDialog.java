/*
 * Builds a popup dialog page. Callers add body content through add and pick a button layout by
 * type; printHtml then wraps that content in a table with a header, optional instructions and the
 * buttons. Once close has been called, printHtml instead writes only script that closes or
 * redirects the window. Two containers are used: main is the only child given to the page and
 * receives the layout, while content gathers what callers add and is placed inside main when the
 * layout is built. Static helpers read the checked projects or tasks from request parameters and
 * re-save the selection-related parameters on the page through saveParam. Request values put into
 * generated script pass through escapeJs, and the invoker redirect target is checked by getInvoker
 * first.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTask;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This is the extension of WSSDK specific dialog class. It uses different CSS styles
 * and can be created with some standard scenarios built-in. Only some of the
 * parameters can be modified outside of this class.
 *
 */
public class WSSDKDialog extends WSHtmlPage {

    /**
     * Single empty-string argument, used as the format arguments of the missing-object dialog.
     */
    private final static String[] EMPTY_ARGS = {""};

    /**
     * Complete HTML span built by addInstructions; while it is null, formMain adds no instructions
     * row.
     */
    private String instructions;
    /**
     * content collects everything passed to add. main holds the table layout built by formMain and
     * is the only container given to the page itself, so content appears only where formMain
     * places it.
     */
    private WSHtmlContainer content, main;
    /**
     * One of the dialog constants; formMain picks the button row from it and throws for any other
     * value.
     */
    private int type;
    /**
     * Set by close; it switches printHtml from rendering the dialog to writing the closing script.
     */
    private boolean isClosed;
    /**
     * Value of the openertoken request parameter, or null; when present, the generated scripts
     * call opener.refreshPage with it.
     */
    private String opener;
    /**
     * refreshOnCancel makes close buttons refresh the opener before closing, and refreshOnSubmit
     * makes submit buttons refresh it after submitting. Neither has any effect unless opener is
     * non-null.
     */
    private boolean refreshOnCancel, refreshOnSubmit;
    /**
     * Extra script written first inside the closing script block; it is ignored when null or
     * blank.
     */
    private String closeScript;
    /**
     * When true, a cancel button produced by getButton closes the window instead of submitting.
     * The constructor and setType both reset it to true.
     */
    private boolean closeOnCancel;
    /**
     * Counterpart of closeOnCancel for the ok button; it is true only when the type is OK, and
     * setType recomputes it.
     */
    private boolean closeOnOK;

    /**
     * Resource key for the label of the last-step wizard action button; null keeps the default
     * finish label.
     */
    private String wzActionButton;
    /**
     * Defaults to true. When false, no focus-on-load attribute is returned and formMain adds no
     * self.focus() script.
     */
    private boolean focusOnLoad = true;

    public final static int NO_BUTTONS = 0;
    public final static int SAVE_CANCEL = 1;
    public final static int OK_CANCEL = 3;
    public final static int DOWNLOAD_CANCEL = 4;
    public final static int UPLOAD_CANCEL = 5;
    public final static int OK = 6;
    /**
     * SAVE_ONLY lies outside the run of the other values; formMain matches it by its own case, so
     * only its value matters.
     */
    public final static int SAVE_ONLY = 106;
    public final static int WZ_STEP_FIRST = 7;
    public final static int WZ_STEP_MID = 8;
    public final static int WZ_STEP_LAST = 9;
    public final static int SEARCH_CANCEL = 10;
    public final static int NEW_SEARCH_CLOSE = 11;
    public final static int IMPORT_CANCEL = 12;
    public final static int EXPORT_CANCEL = 13;
    public final static int SCOPE_CANCEL = 14;
    public final static int YES_NO = 15;
    public final static int DISPLAY_CANCEL = 16; //used to display messages
    public final static int MODIFY_NEW_SEARCH = 17; //used to modify search
    public final static int WZ_STEP_FIRST_CANCEL = 18;
    public final static int WZ_STEP_LAST_CANCEL = 19;


    /**
     * Button name that getButton compares against to decide whether the cancel button closes or
     * submits.
     */
    private final static String CANCEL = "cancel";

    /**
     * Creates a dialog with no buttons and no format arguments.
     */
    public WSSDKDialog(WSContext context, HttpServletRequest request, HttpServletResponse response, String pageToken) {
        this(context, request, response, pageToken, null, NO_BUTTONS);
    }

    public WSSDKDialog(WSContext context, HttpServletRequest request, HttpServletResponse response, String pageToken, Object[] args) {
        this(context, request, response, pageToken, args, NO_BUTTONS);
    }

    public WSSDKDialog(WSContext context, HttpServletRequest request, HttpServletResponse response, String pageToken, int type) {
        this(context, request, response, pageToken, null, type);
    }

    /**
     * Initial flags: cancel closes, submit does not refresh the opener, and ok closes only for the
     * OK type. The incoming request's selection parameters are saved on this page before any
     * content is added, so a dialog opened from a project or task list keeps that selection.
     */
    public WSSDKDialog(WSContext context, HttpServletRequest request, HttpServletResponse response, String pageToken, Object[] args, int type) {
        super(context, request, response, pageToken, args);
        this.type = type;
        closeOnCancel = true;
        refreshOnSubmit = false;
        if (type == OK) {
            closeOnOK = true;
        } else {
            closeOnOK = false;
        }
        opener = request.getParameter("openertoken");
        content = new WSHtmlContainer(context, request, response);
        main = new WSHtmlContainer(context, request, response);
        // super.add is needed here because add in this class sends objects into content instead of
        // the page.
        super.add(main);

        saveParentSelections(request, this);
    }

    /**
     * Request parameter names that saveParentSelections copies onto the page: the checked item ids
     * plus the normal and forced selection scopes.
     */
    private static final String[] saveKeys = new String[]{"checkbox", "selection_scope", "forced_selection_scope", "forced_selection"};

    /**
     * Forces a task based selection to be treated as a selection of the
     * project given in the form action, so that projects and tasks are not mixed.
     *
     * @param request
     * @param page
     */
    static public void forceProjectSelection(HttpServletRequest request, WSHtmlPage page) {
        // The first "project=<digits>" in formAction is saved as a forced project scope. Later
        // calls to getSelected then return that one project instead of the checked tasks. Nothing
        // is saved when formAction names no project.
        if (getSelectionScope(request) == WSTask.class) {
            String formAction = request.getParameter("formAction");
            // A missing formAction is matched as an empty string and so names no project. Example:
            // formAction "list?project=42&x=1" saves forced_selection 42.
            Matcher m = Pattern.compile("project=(\\d+)").matcher(formAction == null ? "" : formAction);
            if (!m.find()) {
                return;
            }
            String projectId = m.group(1);
            page.saveParam("forced_selection_scope", "project");
            page.saveParam("forced_selection", projectId);
        }
    }

    /**
     * Marks the scope from formAction markers. If formAction holds both markers, both scopes are
     * saved, project first. It then copies each value of every saveKeys parameter onto the page.
     */
    static public void saveParentSelections(HttpServletRequest request, WSHtmlPage page) {

        if (request.getParameter("formAction") != null && request.getParameter("formAction").contains("assignments_projects")) //todo get rid off
        {
            page.saveParam("selection_scope", "project");
        }

        if (request.getParameter("formAction") != null && request.getParameter("formAction").contains("assignments_tasks")) //todo get rid off
        {
            page.saveParam("selection_scope", "task");
        }

        // Parameters outside saveKeys are skipped. Each value of a kept parameter is saved
        // separately, so a checkbox sent three times is saved three times.
        for (Iterator it = request.getParameterMap().keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (!Arrays.asList(saveKeys).contains(key)) {
                continue;
            }
            for (String val : request.getParameterValues(key)) {
                page.saveParam(key, val);
            }
        }


    }

    /**
     * Resolves the scope by fixed precedence: a forced project scope, then selection_scope
     * project, then a projects marker in formAction, then selection_scope task, then a tasks
     * marker in formAction. Null means none applies, and getSelected rejects that. Example:
     * selection_scope=task together with a formAction holding assignments_projects yields
     * WSProject, because the formAction project check comes first.
     */
    public static Class getSelectionScope(HttpServletRequest request) {
        if ("project".equals(request.getParameter("forced_selection_scope"))) {
            return WSProject.class;
        }
        if ("project".equals(request.getParameter("selection_scope"))) {
            return WSProject.class;
        }
        if (request.getParameter("formAction") != null && request.getParameter("formAction").contains("assignments_projects")) //todo get rid off
        {
            return WSProject.class;
        }
        if ("task".equals(request.getParameter("selection_scope"))) {
            return WSTask.class;
        }
        if (request.getParameter("formAction") != null && request.getParameter("formAction").contains("assignments_tasks")) //todo get rid off
        {
            return WSTask.class;
        }
        return null;
    }

    /**
     * This function will return the selected projects; if the selection
     * was made in the tasks mode, it returns the project that owns the
     * first selected task.
     *
     * @param context
     * @param request
     * @return
     */
    public static WSProject[] getSelectedProjects(WSContext context, HttpServletRequest request) {
        // An empty project selection is returned as an empty array. An empty task selection
        // reaches the exception below, since it has no first task to take a project from.
        WSAttributable[] selected = getSelected(context, request);
        if (selected instanceof WSProject[]) {
            return (WSProject[]) selected;
        } else if (selected instanceof WSTask[] && selected.length > 0) {
            return new WSProject[]{((WSTask[]) selected)[0].getProject()};
        } else {
            throw new IllegalArgumentException("Undefined selection type");
        }
    }

    /**
     * isTaskBased and isProjectBased ignore context and only compare the scope from
     * getSelectionScope; with no scope, both return false.
     */
    public static boolean isTaskBased(WSContext context, HttpServletRequest request) {
        return getSelectionScope(request) == WSTask.class;
    }

    public static boolean isProjectBased(WSContext context, HttpServletRequest request) {
        return getSelectionScope(request) == WSProject.class;
    }

    public static WSTask[] getSelectedTasks(WSContext context, HttpServletRequest request) {
        WSAttributable[] selected = getSelected(context, request);
        // Under a project scope, the result joins the active tasks of every selected project in
        // selection order; otherwise the selected array is cast and returned as is.
        if (selected instanceof WSProject[]) { // unlikely, but still possible.
            List<WSTask> ret = new ArrayList<WSTask>();
            for (WSProject p : (WSProject[]) selected) {
                ret.addAll(Arrays.asList(p.getActiveTasks()));
            }
            return ret.toArray(new WSTask[ret.size()]);
        }
        return (WSTask[]) selected;

    }

    private static final Logger log = Logger.getLogger(WSSDKDialog.class);

    /**
     * A forced project scope wins over any checked boxes and yields exactly one project, parsed
     * from forced_selection. Otherwise each checkbox value is parsed as an id and looked up as a
     * project or a task according to the scope; a non-numeric id fails in Integer.parseInt with
     * NumberFormatException. With no checkbox, the result is an empty array of the scope's type;
     * with no scope, IllegalArgumentException is thrown.
     */
    public static WSAttributable[] getSelected(WSContext context, HttpServletRequest request) {
        if ("project".equals(request.getParameter("forced_selection_scope"))) {
            return new WSProject[]{context.getWorkflowManager().getProject(Integer.parseInt(request.getParameter("forced_selection")))};
        }
        String[] selected = request.getParameterValues("checkbox");
        if (selected == null) {
            selected = new String[0];
        }
        Class selectionType = getSelectionScope(request);

        if (selectionType == WSProject.class) {
            List<WSProject> ret = new ArrayList<WSProject>();
            for (String pStr : selected) {
                WSProject project = context.getWorkflowManager().getProject(Integer.parseInt(pStr));
                ret.add(project);
            }
            return ret.toArray(new WSProject[ret.size()]);
        }
        if (selectionType == WSTask.class) {
            List<WSAssetTask> ret = new ArrayList<WSAssetTask>();
            for (String tStr : selected) {
                // Each task is cast to WSAssetTask, so the returned array has that runtime type.
                WSAssetTask task = (WSAssetTask) context.getWorkflowManager().getTask(Integer.parseInt(tStr));
                ret.add(task);
            }
            return ret.toArray(new WSAssetTask[ret.size()]);
        }

        throw new IllegalArgumentException("Unknown selection");
    }

    /**
     * Shows a dialog with an error about a missing object.
     *
     * @param context
     * @param request
     * @param response
     * @param pageToken - 'users', 'editing', ect
     * @param objectToken - 'user', etc
     */
    public void missingObjectError(WSContext context, HttpServletRequest request, HttpServletResponse response, String pageToken, String objectToken) throws IOException {
        // Builds and writes a separate OK dialog rather than using this one. The object name comes
        // from the string.object.<objectToken> resource, lowercased, and fills the
        // generic.missing_object_error message; for objectToken user the key is
        // string.object.user.
        WSSDKDialog page = new WSSDKDialog(context, request, response, pageToken, EMPTY_ARGS, OK);
        String[] args = new String[]{getString("string.object." + objectToken).toLowerCase()};
        page.addError(getFormattedString("generic.missing_object_error", args));
        dumpHtml(page, response);
    }

    /**
     * Call this to close the window. Most of them handled by special buttons,
     * but sometimes you need to finish before.
     */
    public void close() {
        // Takes effect at the next printHtml, which then renders none of the content already
        // added.
        isClosed = true;
    }

    public void add(Object obj) {
        // Objects go to content, not to the page, and appear inside the body cell that formMain
        // builds.
        content.add(obj);
    }

    /**
     * Adds the refresh script as ordinary content, so it runs when the dialog renders; nothing is
     * added without an opener token.
     */
    public void addOpenerRefresh() {
        if (opener != null) {
            add(new WSJavaScriptSnippet(context, request, response, "opener.refreshPage('" + escapeJs(opener) + "');"));
        }
    }

    /**
     * Sets dialog type to one of dialog constants
     *
     * @see #NO_BUTTONS
     * @see #SAVE_CANCEL
     * @see #OK_CANCEL
     * @see #DOWNLOAD_CANCEL
     * @see #UPLOAD_CANCEL
     * @see #WZ_STEP_FIRST
     * @see #WZ_STEP_MID
     * @see #WZ_STEP_LAST
     */
    public void setType(int type) {
        // Unlike the setters below, this resets closeOnCancel and closeOnOK, so call
        // setCloseOnCancel and setCloseOnOK after setType to keep their values. refreshOnSubmit
        // and refreshOnCancel are left unchanged.
        this.type = type;
        closeOnCancel = true;
        if (type == OK) {
            closeOnOK = true;
        } else {
            closeOnOK = false;
        }
    }

    public void setFocusOnLoad(boolean focusOnLoad) {
        this.focusOnLoad = focusOnLoad;
    }

    /**
     * Changes label of action button at a last wizard step
     */
    public void setWizardActionButton(String wzActionButton) {
        // Only WZ_STEP_LAST and WZ_STEP_LAST_CANCEL use this value, and it is a resource key
        // rather than the label text itself.
        this.wzActionButton = wzActionButton;
    }

    public void setRefreshOnCancel(boolean refreshOnCancel) {
        this.refreshOnCancel = refreshOnCancel;
    }

    public void setRefreshOnSubmit(boolean refreshOnSubmit) {
        this.refreshOnSubmit = refreshOnSubmit;
    }

    public void setCloseOnCancel(boolean closeOnCancel) {
        this.closeOnCancel = closeOnCancel;
    }

    public void setCloseOnOK(boolean closeOnOK) {
        this.closeOnOK = closeOnOK;
    }

    public void setCloseScript(String closeScript) {
        this.closeScript = closeScript;
    }

    /**
     * Adds formatted instructions to the form
     */
    public void addInstructions(Object[] args) {
        // Each call replaces earlier instructions. The text is the <pageToken>.instr resource
        // formatted with args; for example, pageToken users reads users.instr.
        instructions = "<span class=\"page_instructions\">" + getFormattedString(pageToken + ".instr", args) + "</span>\n\n";
    }

    /**
     * Adds instructions to the form
     */
    public void addInstructions() {
        instructions = "<span class=\"page_instructions\">" + getString(pageToken + ".instr") + "</span>\n\n";
    }

    public void printHtml(PrintWriter out) {

        // The closed branch writes scripts only. It loads general.js and ips.js, runs closeScript,
        // and refreshes the opener when known. It then navigates to the invoker if getInvoker
        // accepts one, or else closes the window.
        if (isClosed) {

            out.print("<script language=JavaScript ");
            out.println("src='general.js'></script>");
            out.print("<script language=JavaScript ");
            // The session token is passed to the proxy URL as its token parameter.
            out.println("src='ws_ext?servlet=include_proxy&fileName=ips.js&token=" + context.getSessionToken() + "'></script>");
            out.println("<script language='JavaScript'>");
            if (closeScript != null && !closeScript.trim().equals("")) {
                out.println(closeScript);
            }

            if (opener != null) {
                out.println("opener.refreshPage('" + escapeJs(opener) + "');");
            }
            String invoker = getInvoker(request);
            if (invoker != null) {
                // With an accepted invoker, navigation replaces closing: the window stays open and
                // loads that address.
                out.println("document.location.href='" + escapeJs(invoker) + "';");

            } else {
                out.println("self.close();");
            }
            out.println("</script>");

        } else {
            // formMain must run before super.printHtml, since main holds nothing until it does.
            formMain();
            super.printHtml(out);
        }
    }

    protected Object formHeader() {
        // Header text is the <pageToken>.header resource formatted with the page args.
        return getFormattedString(pageToken + ".header", args);
    }

    protected String getFocusOnLoadAttribute() {
        // Returning null drops the focus attribute that the page would otherwise produce.
        if (!focusOnLoad) {
            return null;
        }
        return super.getFocusOnLoadAttribute();
    }

    /**
     * When false, the header cell is still written but left empty.
     */
    private boolean headerDisplay = true;

    public void setHeaderDisplay(boolean headerDisplay) {
        this.headerDisplay = headerDisplay;
    }
    /**
     * Builds a one-column table with a header row, an optional instructions row, a body row
     * holding content and, for any type other than NO_BUTTONS, a button row. The body row gets
     * height 100% only when a button row follows, which pushes the buttons to the bottom.
     */
    private void formMain() {
        // Table, initial form

        main.add("<table width=\"100%\" height=\"100%\" cellpadding=5>");
        // Add headers


        main.add("<tr height=\"1%\"><td class=popup_dialog_header>");
        if (headerDisplay) {
            main.add(formHeader());
        }
        main.add("</td></tr>");

        if (instructions != null) {
            main.add("<tr height=\"1%\"><td class=page_instructions>" + instructions);
            main.add("</td></tr>");
        }


        // Add content


        if (type == NO_BUTTONS) {
            main.add("<tr><td valign=top>\n");
            main.add(content);
            main.add("\n</td></tr>");
        } else {
            main.add("<tr height=\"100%\"><td valign=top>\n");
            main.add(content);
            // The button cell is opened here and closed after the switch, so every button case
            // writes its markup inside it.
            main.add("\n</td></tr>\n<tr height=\"1%\"><td>");

        }

        // Add buttons
        WSHtmlComponent btn;
        switch (type) {
            case NO_BUTTONS:
                break;

            case SAVE_CANCEL:
                main.add(getSubmitButton(context, request, response, "save"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case OK_CANCEL:
                // Both buttons go through getButton, so closeOnOK and closeOnCancel decide whether
                // each one closes the window or submits.
                main.add(getButton(context, request, response, "ok"));
                main.add("&nbsp;");
                main.add(getButton(context, request, response, "cancel"));
                break;
            case DOWNLOAD_CANCEL:
                main.add(getSubmitButton(context, request, response, "download"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case UPLOAD_CANCEL:
                main.add(getSubmitButton(context, request, response, "upload"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case OK:
                main.add(getButton(context, request, response, "ok"));
                break;
            case WZ_STEP_FIRST:
                main.add(getSubmitButton(context, request, response, "next"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case WZ_STEP_MID:
                main.add(getSubmitButton(context, request, response, "previous"));
                main.add("&nbsp;");
                main.add(getSubmitButton(context, request, response, "next"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case WZ_STEP_LAST:
                main.add(getSubmitButton(context, request, response, "previous"));
                main.add("&nbsp;");
                if (wzActionButton == null) {
                    main.add(getSubmitButton(context, request, response, "finish"));
                } else {
                    // The custom button keeps the name finish, so it submits the same action as
                    // the default finish button but with a different label.
                    main.add(getWzActionButton(context, request, response, wzActionButton));
                }
                main.add("&nbsp;");
                // Cancel closes the window when closeOnCancel is true; otherwise it goes through
                // getButton, which then makes it a submit button.
                if (closeOnCancel) {
                    btn = getCloseButton(context, request, response, "cancel");
                } else {
                    btn = getButton(context, request, response, "cancel");
                }
                main.add(btn);
                break;
            case WZ_STEP_FIRST_CANCEL:
                main.add(getSubmitButton(context, request, response, "next"));
                main.add("&nbsp;");
                main.add(getSubmitButton(context, request, response, "cancel"));
                break;
            case WZ_STEP_LAST_CANCEL:
                main.add(getSubmitButton(context, request, response, "previous"));
                main.add("&nbsp;");
                if (wzActionButton == null) {
                    main.add(getSubmitButton(context, request, response, "finish"));
                } else {
                    main.add(getWzActionButton(context, request, response, wzActionButton));
                }
                main.add("&nbsp;");
                // Both branches give a submit button here, since getButton submits cancel whenever
                // closeOnCancel is false.
                if (closeOnCancel) {
                    btn = getSubmitButton(context, request, response, "cancel");
                } else {
                    btn = getButton(context, request, response, "cancel");
                }
                main.add(btn);
                break;
            case SEARCH_CANCEL:
                main.add(getSubmitButton(context, request, response, "search"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case NEW_SEARCH_CLOSE:
                main.add(getSubmitButton(context, request, response, "new_search"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "close"));
                break;
            case IMPORT_CANCEL:
                main.add(getSubmitButton(context, request, response, "import"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case EXPORT_CANCEL:
                main.add(getSubmitButton(context, request, response, "export"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case SAVE_ONLY:
                main.add(getSubmitButton(context, request, response, "save"));
                break;
            case SCOPE_CANCEL:
                main.add(getSubmitButton(context, request, response, "scope"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case YES_NO:
                main.add(getSubmitButton(context, request, response, "yes"));
                main.add("&nbsp;");
                main.add(getSubmitButton(context, request, response, "no"));
                break;
            case DISPLAY_CANCEL:
                main.add(getSubmitButton(context, request, response, "display"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            case MODIFY_NEW_SEARCH:
                main.add(getSubmitButton(context, request, response, "new_search"));
                main.add("&nbsp;");
                main.add(getSubmitButton(context, request, response, "modify_search"));
                main.add("&nbsp;");
                main.add(getCloseButton(context, request, response, "cancel"));
                break;
            default:
                // An unknown type is thrown only after the header and body rows have already been
                // added to main.
                throw new WSRuntimeException("illegal dialog type: " + type);
        }

        if (type != NO_BUTTONS) {
            main.add("</td></tr>");
        }

        // Terminating the form
        main.add("</table>");

        if (focusOnLoad) {
            main.add("<script language=javascript>self.focus()</script>");
        }
    }

    /**
     * Only cancel and ok depend on flags: cancel follows closeOnCancel and ok follows closeOnOK.
     * Any other name always gets a submit button.
     */
    private WSHtmlComponent getButton(WSContext context, HttpServletRequest request, HttpServletResponse response, String buttonName) {
        if (CANCEL.equals(buttonName)) {
            if (closeOnCancel) {
                return getCloseButton(context, request, response, buttonName);
            } else {
                return getSubmitButton(context, request, response, buttonName);
            }
        } else if ("ok".equals(buttonName)) {
            if (closeOnOK) {
                return getCloseButton(context, request, response, buttonName);
            } else {
                return getSubmitButton(context, request, response, buttonName);
            }
        } else {
            return getSubmitButton(context, request, response, buttonName);
        }
    }

    /**
     * The label comes from common.<btnName>. The click script is chosen in this order: go to the
     * accepted invoker; otherwise refresh the opener and close when refreshOnCancel is set and an
     * opener token exists; otherwise just close the window.
     */
    private WSHtmlComponent getCloseButton(WSContext context, HttpServletRequest request, HttpServletResponse response, String btnName) {
        WSHtmlInputButton btn = new WSHtmlInputButton(context, request, response, btnName, getString("common." + btnName));
        String invoker = getInvoker(request);
        if (invoker != null) {

            btn.setJScript("document.location.href='" + escapeJs(invoker) + "';");
        } else if (refreshOnCancel && opener != null) {
            btn.setJScript(
                    "opener.refreshPage('" + escapeJs(opener) + "'); " +

                            "self.close()");
        } else {

            btn.setJScript("window.close();");
        }
        return btn;
    }

    /**
     * The label reads btnName directly as a resource key, without the common. prefix used by the
     * other buttons.
     */
    private WSHtmlComponent getWzActionButton(WSContext context, HttpServletRequest request, HttpServletResponse response, String btnName) {
        return new WSHtmlInputButton(context, request, response, "finish", getString(btnName));
    }

    /**
     * Labels for previous and next come from common.button.<name>, all others from common.<name>;
     * for example, save reads common.save. A click script is set only when refreshOnSubmit is on
     * and an opener token exists. It disables the button, submits under the button name, refreshes
     * the opener and refocuses the dialog.
     */
    private WSHtmlComponent getSubmitButton(WSContext context, HttpServletRequest request, HttpServletResponse response, String btnName) {
        String token;
        if ((btnName.equals("previous")) || (btnName.equals("next"))) {
            token = "common.button." + btnName;
        } else {
            token = "common." + btnName;
        }
        WSHtmlInputButton btn = new WSHtmlInputButton(context, request, response, btnName, getString(token));
        if (refreshOnSubmit && opener != null) {
            btn.setJScript("disabled=1;doSubmit('" + btnName + "');opener.refreshPage('" + escapeJs(opener) + "');self.focus();");
        }
        return btn;
    }

    /**
     * Returns the 'invoker' request value if it is a relative URL or an http(s)
     * URL on this server, otherwise null.
     */
    private static String getInvoker(HttpServletRequest request) {
        String invoker = request.getParameter("invoker");
        if (invoker == null) {
            return null;
        }
        String value = invoker.trim();
        int colon = value.indexOf(':');
        int delim = -1;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                delim = i;
                break;
            }
        }
        // An absolute value passes only with an http or https scheme and a host equal to the
        // request's server name, compared ignoring case. Any other scheme, such as javascript, or
        // a parse failure returns null.
        if (colon >= 0 && (delim < 0 || colon < delim)) {
            try {
                URI uri = new URI(value);
                String scheme = uri.getScheme();
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName())) {
                    // The untrimmed original is returned, although the checks ran on the trimmed
                    // value.
                    return invoker;
                }
            } catch (URISyntaxException e) {
                // not a usable URL
            }
            return null;
        }
        // Values starting with "//", "/\" or "\" are rejected here because they can name a
        // different host while looking relative. So are values holding control characters such as
        // tabs or line breaks, which a browser strips from a URL: "/<tab>/x" would become "//x".
        if (value.startsWith("//") || value.startsWith("/\\") || value.startsWith("\\")
                || value.chars().anyMatch(c -> c < ' ' || c == 0x7f)) {
            return null;
        }
        return invoker;
    }

    /**
     * Escapes a request value for use inside a single-quoted JavaScript string
     * embedded in HTML.
     */
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. Quotes, angle brackets and the ampersand become \xNN escapes, which
        // keeps them from closing the quoted string or forming markup in the HTML. Example: O'Neil
        // becomes O\x27Neil. Null stays null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\x27").replace("\"", "\\x22")
                .replace("<", "\\x3C").replace(">", "\\x3E").replace("&", "\\x26")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

}
