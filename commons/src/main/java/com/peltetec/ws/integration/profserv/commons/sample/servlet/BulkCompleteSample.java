/*
 * Lets a user complete the current human workflow step, or export its assets, across several
 * selected projects in one pass. Each request is routed by the "submittedBy" parameter. A request
 * without "projectIds" gets a page that copies the checked boxes of its opener window into hidden
 * "projectIds" fields and resubmits. Later requests load those projects, set aside ones the user
 * cannot act on, and then show the step table, complete tasks on one step, build translation kits
 * per locale, or stream a saved kit. The step name travels inside "submittedBy" after its first
 * underscore, as in the button names "complete_<step>" and "export_<step>" that handleUI builds. A
 * kit is saved first, and a follow-up "downloadKit" request fetches it by file name.
 */
package com.peltetec.ws.integration.profserv.commons.sample.servlet;

import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSHumanActionUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSWorkflowUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSZipUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlContainer;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputButton;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputHidden;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputRadioButton;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlLink;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlTable;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSJavaScriptSnippet;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKStreamingDialog;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.servlet.WSHttpServlet;
import com.peltetec.wssdk.exchange.WSExportImportListener;
import com.peltetec.wssdk.exchange.WSExportImportMessage;
import com.peltetec.wssdk.exchange.WSExportResult;
import com.peltetec.wssdk.exchange.WSTranslationKitExporter;
import com.peltetec.wssdk.exchange.WSTranslationKitFormat;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSWorkgroup;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTask;
import com.peltetec.wssdk.workflow.WSWorkflowTransition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet entry point is handle; the handlers below share no mutable instance state and read
 * everything they need from the request and context.
 */
public class BulkCompleteSample extends WSHttpServlet {

    private static Logger log = Logger.getLogger(BulkCompleteSample.class);

    /**
     * Browser codes returned by getUserAgent; only IE changes behaviour, by selecting a different
     * download content type in handleDownload.
     */
    private static final int NS=1, IE=2, OPERA=3;
    /**
     * Step names never offered for bulk completion, matched by exact string equality against
     * WSWorkflowUtils.getWorkflowStepName in both handleUI and getInvalidProjects.
     */
    private static final String[] skippedSteps = { "Translated Content Retrieval", "Retrive Content", "Retrieve Content",
        "Translated Content Retrieval", "Review Estimates", "Confirm Estimates", "Assign Reviewers", "Translation Quality Survey",
        "Perform DTP", "DTP Review", "Upload Final DTP Package", "Transactional Survey" };

    /**
     * Keeps allProjects in order and drops each one whose id appears in invalidProjects; hasValue
     * compares ids, so separate instances of the same project still match.
     */
    private WSProject[] getValidProjects(WSProject[] allProjects, WSProject[] invalidProjects) {
        List<WSProject> ret = new ArrayList<WSProject>();
        for (WSProject p : allProjects)
            if (!hasValue(p, invalidProjects))
                ret.add(p);
        return ret.toArray(new WSProject[ret.size()]);
    }

    public boolean handle(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        // A missing parameter becomes "" so the contains and startsWith checks below cannot throw;
        // "" then falls through to the UI branch.
        String submittedBy = request.getParameter("submittedBy");
        if (submittedBy == null)
            submittedBy = "";

        // Everything after the first underscore is the step, so "complete_Final_Review" gives
        // "Final_Review"; with no underscore stepName stays null.
        String stepName = null;
        if( submittedBy.contains("_") )
            stepName = submittedBy.substring(submittedBy.indexOf("_")+1);

        try {
            // User saves the parameters from the pop-up dialog to the servlet
            if (!isOpenerParsed(request)) {
                // On the first visit there are no ids yet; the returned page posts them back, so
                // the code below only runs with a non-empty projectIds.
                return handleOpenerSelection(context, request, response);
            }

            // Export and completion receive only the valid projects, while the UI also gets the
            // invalid and full lists to report them and to build the CSV link.
            WSProject[] allProjects = getProjects(context, request);
            WSProject[] invalidProjects = getInvalidProjects(context, allProjects);
            WSProject[] projects = getValidProjects(allProjects, invalidProjects);
            log.debug("size of projects = " + projects.length);

            // Prefixes are distinct, so the order of these tests does not matter; downloadKit
            // needs no projects and works from the kitName parameter alone.
            if(submittedBy.startsWith("export"))
                return handleExportProjectAssets(context, request, response, projects, stepName);
            else if(submittedBy.startsWith("complete"))
                return handleTransitions(context, request, response, projects, stepName);
            else if(submittedBy.startsWith("downloadKit"))
                return handleDownload(context, request, response);
            else
                return handleUI(context, request, response, projects, invalidProjects, allProjects);

        } catch(Exception e) {
            // Checked exceptions from the handlers, including IOException for a failed or empty
            // export, leave as unchecked exceptions, so the request fails instead of returning
            // false.
            throw new RuntimeException(e);
        }
    }

    private WSProject[] getFilteredProjects(WSProject[] allProjects, String stepName, String localeName) {
        List<WSProject> ret = new ArrayList<WSProject>();
        for (WSProject p : allProjects) {
            if (localeName==null || "all".equals(localeName) || p.getTargetLocale().getName().equals(localeName))
                ret.add(p);
            if (stepName==null || "all".equals(stepName) || p.getTargetLocale().getName().equals(localeName))
                ret.add(p);
        }
        return ret.toArray(new WSProject[ret.size()]);
    }

    /**
     * Produces transition names in the same order as the array passed in.
     */
    public String[] getTransitionNames(WSWorkflowTransition[] transitions) {
        String[] ret = new String[transitions.length];
        for (int x = 0; x < ret.length; x++)
            ret[x] = transitions[x].getName();
        return ret;
    }

    /**
     * Collects distinct step names of all active tasks; HashSet makes the result order
     * unspecified.
     */
    public String[] getProjectSteps(WSProject[] projects) {
        Set<String> stepNames = new HashSet<String>();
        for (WSProject p : projects) {
            for (WSTask t : p.getActiveTasks()) {
                stepNames.add(WSWorkflowUtils.getWorkflowStepName(t));
            }
        }
        return stepNames.toArray(new String[stepNames.size()]);
    }

    /**
     * Builds the page in sections: selected locales, invalid projects, valid projects, ineligible
     * steps, then one table row per eligible step holding transition radios plus Complete and
     * Export buttons, and finally the export list with a CSV link.
     */
    public boolean handleUI(WSContext context, HttpServletRequest request, HttpServletResponse response, 
        WSProject[] projects, WSProject[] invalidProjects, WSProject[] allProjects) throws IOException {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, "");

        dialog.add("<em>Complete and export multiple projects 'in bulk'. Note that custom transition screens will be IGNORED during"
            +" this process. Export packages will be based on assets on a per-locale basis and"
            +"may encounter task-synchronization issues is filtering configuration is changed.</em><p>");

        dialog.add("<strong>Selected locale(s): </strong><ul>");
        // Distinct locales in first-seen order; List.contains relies on WSLocale equality to drop
        // repeats.
        List<WSLocale> projectLocales = new ArrayList<WSLocale>();
        if( projects.length == 0 )
            dialog.add("<li>None</li>");

        for( WSProject pl : projects )
            if( ! projectLocales.contains(pl.getTargetLocale()) )
                projectLocales.add(pl.getTargetLocale());

        for( int i = 0 ; i < projectLocales.size() ; i++ ) {
            dialog.add("<li>");
            dialog.add(projectLocales.get(i).getName());
            dialog.add("</li>");
        }
        dialog.add("</ul>");

        if (invalidProjects.length > 0) {
            dialog.add("<font color='red'>Invalid Projects Selected:</font><ul>");
            for (WSProject p : invalidProjects)
                dialog.add("<li> Project '#" + p.getId() + " - " + p.getProjectGroup().getName() + "' is not assigned to you or has no elligible steps!</li>");
            dialog.add("</ul>");
        }

        if( projects.length > 0 ) {
            dialog.add("<strong>Projects Selected:</strong><ul>");

            for (WSProject p : projects)
                dialog.add("<li> Project #" + p.getId() + " - " + p.getProjectGroup().getName() + "</li>");
            dialog.add("</ul>");
        }

        // First - pull out all task steps
        Set<String> selectedStepsWillBeSkipped = new HashSet<String>();
        // stepTasks groups eligible tasks by step name; transitionsByStepName stores the
        // transitions of the first eligible task seen for each step, and later tasks on that step
        // do not replace them.
        Map<String, List<WSTask>> stepTasks = new HashMap<String, List<WSTask>>();
        Map<String, WSWorkflowTransition[]> transitionsByStepName = new HashMap<String, WSWorkflowTransition[]>();

        // A step name is reported as ineligible if any one task on it fails a test, yet it can
        // still get a row if another task on the same step passes. The same name can therefore
        // appear in both lists.
        for (WSProject p : projects) {
            for (WSTask t : p.getActiveTasks()) {
                String stepName = WSWorkflowUtils.getWorkflowStepName(t);
                // only human steps (type 3) can be completed in bulk
                if (t.getCurrentTaskStep().getWorkflowStep().getType() != 3)
                    selectedStepsWillBeSkipped.add(stepName);
                else if (t.getCurrentTaskStep().getCurrentClaimant() != null && t.getCurrentTaskStep().getCurrentClaimant().getId() != context.getUser().getId())
                    selectedStepsWillBeSkipped.add(stepName);
                else if (Arrays.asList(skippedSteps).contains(stepName))
                    selectedStepsWillBeSkipped.add(stepName);
                else {
                    if (!stepTasks.containsKey(stepName))
                        stepTasks.put(stepName, new ArrayList<WSTask>());
                    stepTasks.get(stepName).add(t);

                    if (!transitionsByStepName.containsKey(stepName))
                        transitionsByStepName.put(stepName, t.getCurrentTaskStep().getWorkflowStep().getTransitions());
                }
            }
        }

        if (selectedStepsWillBeSkipped.size() > 0) {
            dialog.add("<font color='red'>The following step(s) are not eligible for bulk completion: </font><ul>");
            for (String stepName : selectedStepsWillBeSkipped)
                dialog.add("<li>" + stepName + "</li>");
            dialog.add("</ul>");
        }

        dialog.add("<strong>Selected project step(s): </strong><p>");

        
        // Alternates row classes: the first row flips to "table_bg_color_ex", the second back to
        // "table_bg_color", and so on, based on the "ex" suffix.
        String rowColor = "table_bg_color";
        // Three columns: step name, completion container and export button; escaping is off
        // because the cells carry raw markup such as the em tags.
        WSHtmlTable tab = new WSHtmlTable(context, request, response, 3, true);
        tab.setEscaping(false);

        if( stepTasks.keySet().size() == 0 )
        {
            dialog.add("<ul><li>None</li></ul>");
        }
        for (String stepName : stepTasks.keySet()) {
            WSHtmlContainer completeContainer = new WSHtmlContainer(context, request, response);
            // Radios in every row share the name "nextStep", which handleTransitions reads as the
            // transition to take.
            WSHtmlTable transitionTab = getTransitionsTable(context, request, response, getTransitionNames(transitionsByStepName.get(stepName)));
            WSHtmlInputButton completeButton = new WSHtmlInputButton(context, request, response, "complete_" + stepName, "Complete");
            completeContainer.add(transitionTab);
            completeContainer.add(completeButton);

            rowColor = rowColor.endsWith("ex") ? "table_bg_color" : "table_bg_color_ex";
            tab.addRow(new Object[] {"<em>" + stepName + "</em>", completeContainer, new WSHtmlInputButton(context, request, response, "export_" + stepName, "Export")});
            tab.setAttribute("valign", "bottom");
            tab.setColAttribute(2, "valign", "bottom");
            // Applies to the row just added by addRow, so it must follow that call.
            tab.setCurrentRowAttribute("class", rowColor);


        }

        // Lists every selected project, invalid ones included, and passes all of them to the CSV
        // link.
        if (allProjects.length > 0) {
            dialog.add("<strong>Projects to Export:</strong><ul>");
            for (WSProject p : allProjects)
                dialog.add("<li> Project #" + p.getId() + " - " + p.getProjectGroup().getName() + "</li>");
            dialog.add(new WSHtmlLink(context, request, response, buildCSVDownloadLink(context, allProjects), "CSV Scoping"));
            dialog.add("</ul>");
        }
        
        dialog.add(tab);
        // Keeps projectIds in the form, so a button press returns to the project branches of
        // handle instead of the opener page.
        dialog.saveParam("projectIds");
        try {
            // A write failure is only printed; the method still reports the request as handled.
            dialog.printHtml(response.getWriter());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Appends one projectIds pair per project to a link for another extension servlet, e.g. ids 5
     * and 9 give "...&token=T&projectIds=5&projectIds=9".
     */
    private String buildCSVDownloadLink(WSContext context, WSProject[] projects) {
        String url = "ws_ext?servlet=zip_and_download_project_group_scoping&token=" + context.getSessionToken();
        StringBuilder ret = new StringBuilder();
        ret.append(url);

        for (WSProject p : projects)
            ret.append("&projectIds=").append(p.getId());

        return ret.toString();
    }

    /**
     * Keys are locale ids; projects sharing a target locale merge their asset tasks into one list,
     * which later yields one kit per locale.
     */
    public Map<Integer, List<WSAssetTask>> getTasksByLocale(WSProject[] projects) {
        Map<Integer, List<WSAssetTask>> tasksByLocale = new HashMap<Integer, List<WSAssetTask>>();

        for (WSProject p : projects) {
            if (!tasksByLocale.containsKey(p.getTargetLocale().getId()))
                tasksByLocale.put(p.getTargetLocale().getId(), new ArrayList<WSAssetTask>());
            tasksByLocale.get(p.getTargetLocale().getId()).addAll(Arrays.asList(WSAAUtils.getAssetTasks(p.getActiveTasks())));
        }

        return tasksByLocale;
    }
    /**
     * Pulls out the assets associated with the assigned tasks, creates a kit
     * per locale, saves the kit to a temporary location, and submits the page
     * to download it.
     */
    public boolean handleExportProjectAssets(WSContext context, HttpServletRequest request, HttpServletResponse response, WSProject[] projects, final String stepName)
        throws IOException
    {
        // Streaming dialog so progress lines reach the browser while each locale is exported.
        WSSDKStreamingDialog dialog = new WSSDKStreamingDialog(context, request, response, "tf.bulk", true);
        dialog.setAddBRs(true);
        dialog.setScrollbar(true);
        dialog.add("<strong>Starting export ... </strong>");

        File fileToDownload = null;
        Map<Integer, List<WSAssetTask>> tasksByLocale = getTasksByLocale(projects);
        Map<Integer, File> kitsByLocaleId = new HashMap<Integer, File>();
        for (int localeId : tasksByLocale.keySet()) {
            WSLocale locale = context.getUserManager().getLocale(localeId);

            WSAssetTask[] allTasksForLocale = tasksByLocale.get(localeId).toArray(new WSAssetTask[tasksByLocale.get(localeId).size()]);
            // WSAssetTask is passed where WSTask is expected, so the same step-name and assignment
            // split used for completion decides what gets exported.
            TFTaskAssignment assignedTasks = getStepsByName(context, allTasksForLocale, stepName);
            if (assignedTasks.getNotAssigned().length > 0)
                dialog.addError(assignedTasks.getNotAssigned().length + " of " + assignedTasks.getTotalTaskCount() + " are not assigned to your user! Tasks are skipped!");

            String[] toExport = getTaskPaths(assignedTasks.getAssigned());
            // A locale with no assigned tasks on the step produces no kit and no progress line.
            if(toExport.length==0) continue;
            dialog.add("Exporting " + toExport.length + " task(s) for " + locale.getName() + " ...");
            WSTranslationKitExporter exporter = context.getExportImportManager().getTranslationKitExporter(WSTranslationKitFormat.WSXZ_FORMAT, locale, toExport);
            exporter.setEventListener(new ExporterStreamingListener(dialog));
            WSExportResult result = exporter.doExport();
            // One failed locale aborts the whole request; kits already built for earlier locales
            // are not offered for download.
            if (!result.isSuccess() || result.getExportKit() == null)
                throw new IOException("Export failed! ");
            // Only after a successful export does the current user become claimant of each
            // exported task.
            for (WSTask task : assignedTasks.getAssigned())
                task.setClaimant(context.getUser());
            dialog.add("Done!");
            kitsByLocaleId.put(localeId, result.getExportKit());


        }
        // Without any kit there is nothing to hand to downloadKit, so the request ends with an
        // exception.
        if(kitsByLocaleId.size()==0)
        {
            throw new IOException("No content is assigned to you and able to be exported!");
        }
        // A single kit is offered as it is; several are packed into one zip created in the temp
        // directory that handleDownload resolves kitName against.
        if( kitsByLocaleId.size() == 1)
        {
            fileToDownload = kitsByLocaleId.values().toArray(new File[0])[0];
        }
        else
        {
            fileToDownload = File.createTempFile("mutli_lang_kit", ".zip", WSUtils.getTempDirectory(context));
            WSZipUtils.addToZipFile(context, fileToDownload, kitsByLocaleId.values().toArray(new File[0]) );

        }
        // The file is removed when the JVM exits, not after the download.
        fileToDownload.deleteOnExit();

        // Only the file name is sent back, never a path, so handleDownload can rebuild it under
        // the temp directory. The parameters must be saved before the self-submit that sends them.
        dialog.saveParam("projectIds");
        dialog.saveParam("submittedBy", "downloadKit");
        dialog.saveParam("kitName", fileToDownload.getName());

        dialog.setOnSubmit("downloadKit");
        dialog.selfSubmit();
        dialog.finish(true);

        return true;
    }

    /**
     * Pulls paths from an array of tasks.
     */
    private String[] getTaskPaths(WSTask[] t) {
        // Source paths identify tasks to the kit exporter and stay in task order.
        String[] ret = new String[t.length];
        for (int x = 0; x < ret.length; x++)
            ret[x] = t[x].getSourcePath();
        return ret;
    }


    /**
     * Serves a previously built kit. The name is resolved under the SDK temp directory, and names
     * with parent-directory segments or paths outside it are refused with false. A missing file
     * shows an error dialog.
     */
    public boolean handleDownload(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        try {
            String fileName = request.getParameter("kitName");
            if (fileName.indexOf("../") >= 0 || fileName.indexOf("..\\") >= 0)
                return false;

            File tempDir = WSUtils.getTempDirectory(context);
            File f = new File(tempDir, fileName);
            if (!isInsideDirectory(tempDir, f))
                return false;
            if (!f.exists() || !f.isFile()) {
                WSSDKDialog dialog = new WSSDKDialog(context, request, response, getName(), WSSDKDialog.OK);
                dialog.addError("Can't find file to download!:" + f.getName());
                dialog.printHtml(response.getWriter());
                return false;
            }

            // Uses the bare file name as the suggested download name.
            response.setHeader("Content-Disposition", "file;filename=\"" + f.getName() + "\"");

            if (getUserAgent(request) == IE)
                response.setContentType("application/ms-download");
            else
                response.setContentType("application/octet-stream");

            // Copies the file bytes to the response body; an IOException is logged and reported as
            // false.
            FileUtils.fileToStream(f, response.getOutputStream());
        } catch (IOException e) {
            log.error("IO Error: ", e);
            return false;
        }

        return true;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator keeps a
     * sibling such as "/tmp/ws2/kit.zip" from matching the base "/tmp/ws".
     */
    private boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    ResourceBundle generalProps = ResourceBundle.getBundle("config/general");

    /**
     * Defaults to IE when no User-Agent header is sent. "Opera" is tested first, so a string
     * containing both markers yields OPERA; any other header yields NS.
     */
    public int getUserAgent(HttpServletRequest request) {
        int userAgent = IE;
        String userAgentStr = request.getHeader("User-Agent");
        if (userAgentStr != null) {
            if (userAgentStr.indexOf("Opera") >= 0)
                userAgent = OPERA;
            else if (userAgentStr.indexOf("MSIE") >= 0)
                userAgent = IE;
            else
                userAgent = NS;
        }

        return userAgent;
    }

    /**
     * Completes, per project, the tasks on stepName that the user is assigned to, taking the
     * transition named by "nextStep" with the comment "Bulk Completed". Each project uses the
     * transition list of its own first assigned task.
     */
    public boolean handleTransitions(WSContext context, HttpServletRequest request, HttpServletResponse response, WSProject[] projects, final String stepName) throws IOException {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, "tf.bulk");
        int count = 0;
        for (WSProject p : projects) {
            TFTaskAssignment assignedTasks = getStepsByName(context, p, stepName);
            if (assignedTasks.getNotAssigned().length > 0)
                dialog.addError(assignedTasks.getNotAssigned().length + " of " + assignedTasks.getTotalTaskCount() + " are not assigned to your user! Tasks are skipped!");

            WSTask[] tasks = assignedTasks.getAssigned();
            if (tasks.length == 0)
                continue;
            WSHumanActionUtils.completeWorkflowStep(context, tasks, request.getParameter("nextStep"), "Bulk Completed",
                tasks[0].getCurrentTaskStep().getWorkflowStep().getTransitions());
            // Counts tasks handed to completion across all projects; projects with no assigned
            // tasks add nothing.
            count += tasks.length;
        }
        // The step name comes from the request, so it is escaped before being written into the
        // page.
        dialog.add("Completed " + count + " tasks(s) on step " + WSEscape.escapeHtml(stepName));
        dialog.printHtml(response.getWriter());
        return true;
    }

    /**
     * Convenience overload over the project's active tasks.
     */
    public TFTaskAssignment getStepsByName(WSContext context, WSProject p, final String stepName) {
        return getStepsByName(context, p.getActiveTasks(), stepName);
    }

    /**
     * Only tasks whose step name equals stepName exactly are considered, so stepName must be
     * non-null. A task counts as assigned when any of the user's roles is a role assignee or the
     * user is a user assignee, compared by id. Example: four tasks on the step, one of which names
     * neither the user nor a role of the user, produce "1 of 4".
     */
    public TFTaskAssignment getStepsByName(WSContext context, WSTask[] tasks, final String stepName) {
        WSRole[] myRoles = context.getUser().getRoles();
        List<String> badStepName = new ArrayList<String>();
        List<WSTask> assigned = new ArrayList<WSTask>();
        List<WSTask> notAssigned = new ArrayList<WSTask>();
        for (WSTask t : tasks) {
            if (stepName.equals(WSWorkflowUtils.getWorkflowStepName(t))) {
                if (badStepName.contains(stepName))
                    continue;

                if (!hasValue(myRoles, t.getCurrentTaskStep().getRoleAssignees())
                    && !hasValue(context.getUser(), t.getCurrentTaskStep().getUserAssignees()))
                    notAssigned.add(t);
                else
                    assigned.add(t);
            }
        }

        return new TFTaskAssignment(assigned.toArray(new WSTask[assigned.size()]), notAssigned.toArray(new WSTask[notAssigned.size()]));
    }

    /**
     * Result of getStepsByName; the total counts only tasks on the requested step, since tasks on
     * other steps are in neither array.
     */
    private class TFTaskAssignment {
        private WSTask[] assigned, notAssigned;

        private TFTaskAssignment(WSTask[] assigned, WSTask[] notassigned) {
            this.assigned = assigned;
            this.notAssigned = notassigned;
        }

        public WSTask[] getAssigned() {
            return assigned;
        }

        public WSTask[] getNotAssigned() {
            return notAssigned;
        }

        public int getTotalTaskCount() {
            return getAssigned().length + getNotAssigned().length;
        }
    }

    /**
     * The script runs in the pop-up and reads the opener's inputs named "checkbox". It writes a
     * hidden projectIds field for each checked one. The second snippet then submits the form, or
     * prints a message if nothing was checked. The hidden fields must be written first, because
     * the snippet tests for their presence.
     */
    public boolean handleOpenerSelection(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, "bose.keynote.binary.extract");
        dialog.setType(WSSDKDialog.DISPLAY_CANCEL);
        dialog.add("\n <script language='javascript'>\n var formElems = window.opener.document.getElementsByName('checkbox');\n"+
            " for (var x = 0; x < formElems.length; x++) {\n"+
            " if (formElems[x].checked)\n"+
            "   document.write('<input type=hidden name=projectIds value=' + formElems[x].value + '>'); \n }\n </script>");

        dialog.add(new WSJavaScriptSnippet(context, request, response, "if (document.forms[0].projectIds == null) { "+
                "  document.write('No project(s) were selected!'); } else { "+
                "  document.forms[0].submit();}"));

        try {
            dialog.printHtml(response.getWriter());
        } catch (Exception e) {
            // Output errors leave as an unchecked SDK exception, since this method declares none.
            throw new WSRuntimeException("Error writing output", e);
        }
        return true;
    }

    private List<WSWorkgroup> getWorkgroups(WSUser user) {
        WSWorkgroup[] userWorkgroups = user.getWorkgroups();
        List<WSWorkgroup> ret = new ArrayList<WSWorkgroup>();
        for (int i = 0; i < userWorkgroups.length; i++) {
            ret.add(userWorkgroups[i]);
        }
        return ret;
    }

    private List<WSLocale> getUserLocales(WSUser user) {
        WSLocale[] userLocales = user.getLocales();
        List<WSLocale> ret = new ArrayList<WSLocale>();
        for (int i = 0; i < userLocales.length; i++) {
            ret.add(userLocales[i]);
        }
        return ret;
    }

    /**
     * A project is invalid when its group's workgroup is not among the user's workgroups, or its
     * target locale is not among the user's locales. It is also invalid when it lacks an active
     * task meeting the same tests handleUI applies. Each valid project therefore contributes at
     * least one task to the step table.
     */
    private WSProject[] getInvalidProjects(WSContext context, WSProject[] allProjects) {
        List<WSProject> invalidProjects = new ArrayList<WSProject>();
        WSUser user = context.getUser();
        for (WSProject p : allProjects) {
            if (!hasValue(p.getProjectGroup().getWorkgroup(), user.getWorkgroups()))
                invalidProjects.add(p);
            else if (!hasValue(p.getTargetLocale(), user.getLocales()))
                invalidProjects.add(p);
            else {
                boolean hasValidStep = false;
                for (WSTask t : p.getActiveTasks()) {
                    if (!Arrays.asList(skippedSteps).contains(WSWorkflowUtils.getWorkflowStepName(t))
                            && t.getCurrentTaskStep().getWorkflowStep().getType() == 3) {
                        // Unclaimed tasks and tasks claimed by the current user qualify; one such
                        // task is enough, so the loop stops there.
                        if( t.getCurrentTaskStep().getCurrentClaimant() == null 
                                || t.getCurrentTaskStep().getCurrentClaimant().getId() == context.getUser().getId() ) {
                            hasValidStep = true;
                            break;
                        }
                    }
                }
                if( ! hasValidStep )
                    invalidProjects.add(p);
            }

        }

        return invalidProjects.toArray(new WSProject[invalidProjects.size()]);

    }

    /**
     * Single-object form of the id match below.
     */
    private boolean hasValue(WSObject checkIt, WSObject[] values) {

        return hasValue(new WSObject[] {checkIt }, values);
    }
    /**
     * True when any id in checkIt occurs among the ids in values; an empty array on either side
     * gives false.
     */
    private boolean hasValue(WSObject[] checkIt, WSObject[] values) {
        List<Integer> valueList = new ArrayList<Integer>();
        for (WSObject v : values)
            valueList.add(v.getId());

        List<Integer> checkItList = new ArrayList<Integer>();
        for (WSObject v : checkIt)
            checkItList.add(v.getId());

        for (int checkItVal : checkItList) {
            if (valueList.contains(checkItVal))
                return true;
        }

        return false;
    }

    /**
     * getParameter reads only the first value, so a single non-empty id is enough to skip the
     * opener page.
     */
    public boolean isOpenerParsed(HttpServletRequest request) {
        String idCheck = request.getParameter("projectIds");

        return !(idCheck == null || "".equals(idCheck));
    }

    /**
     * Only called after isOpenerParsed, so the parameter exists. A non-numeric id throws
     * NumberFormatException, which handle wraps.
     */
    private WSProject[] getProjects(WSContext context, HttpServletRequest request) {
        String[] projectIdStrs = request.getParameterValues("projectIds");
        List<WSProject> ret = new ArrayList<WSProject>();

        for (String pStr : projectIdStrs) {
            WSProject project = context.getWorkflowManager().getProject(Integer.parseInt(pStr));
            ret.add(project);
        }
        return ret.toArray(new WSProject[ret.size()]);
    }

    /**
     * Maps each name to itself, so radio value and label are the same; duplicate names collapse
     * into one radio.
     */
    public static WSHtmlTable getTransitionsTable(WSContext context, HttpServletRequest request, HttpServletResponse response, String[] transitions) {
        Map<String, String> transitionMap = new HashMap<String, String>();
        for (String transition : transitions)
            transitionMap.put(transition, transition);
        return getTransitionsTable(context, request, response, transitionMap);

    }

    /**
     * Returns an outer table whose first row is a sub-table of "nextStep" radios and whose second
     * row is a hidden "comments" field. Transitions come from HashMap keys, so the one checked by
     * default is the first in unspecified order.
     */
    public static WSHtmlTable getTransitionsTable(WSContext context, HttpServletRequest request, HttpServletResponse response, Map<String, String> transitionMap) {
        WSHtmlTable table;

        // get tho table that will hold all the transitions
        table = new WSHtmlTable(context, request, response, 1, true);
        table.setEscaping(false);

        WSHtmlTable tansitionsTable = new WSHtmlTable(context, request, response, 1, true);
        tansitionsTable.setEscaping(false);

        // get the next step previously set choice may be null
        String currentSelection = request.getParameter("nextStep");

        // get all the transitions so we can display them
        String[] transitions = transitionMap.keySet().toArray(new String[0]);

        // loop throuh actions
        for (int x = 0; x < transitions.length; x++) {
            boolean checked = false;

            // if currentSelection is not previously selected and this is
            // the first item then by default select this one
            if ((currentSelection == null || "".equals(currentSelection)) && x == 0) {
                checked = true;
            // if current selection is set before then default to it
            } else if (transitions[x].equals(currentSelection)) {
                checked = true;
            }

            // create action radio
            WSHtmlInputRadioButton button = new WSHtmlInputRadioButton(context, request, response, "nextStep", transitionMap.get(transitions[x]), transitions[x], Boolean.valueOf(checked));

            // add to sub table
            tansitionsTable.addRow(button);
        }

        // set attributes of sub table
        tansitionsTable.setAttribute("cellpadding", "0");
        tansitionsTable.setAttribute("border", "0");
        tansitionsTable.setAttribute("cellspacing", "0");

        // add the transition table as a row to the main table
        table.addRow(new Object[] {tansitionsTable});

        // create commetns dialog row and add to main table
        table.addRow(new Object[] {new WSHtmlInputHidden(context, request, response, "comments", "Bulk Completion")});

        // Outer table spacing differs from the sub-table, which is kept at zero padding and
        // spacing.
        table.setAttribute("cellpadding", "5");
        table.setAttribute("cellspacing", "2");
        table.setAttribute("border", "0");

        return table;
    }

    /**
     * Also used as the dialog title when handleDownload cannot find the file.
     */
    public String getName() {
        return "bulk_project_complete";
    }

    public String getDescription() {
        return "Complete Project Steps in Bulk";
    }

    public String getVersion() {
        return ".1a";
    }

    /**
     * One listener is attached to each per-locale exporter and holds the streaming dialog it was
     * created with.
     */
    private class ExporterStreamingListener implements WSExportImportListener {

        private WSSDKStreamingDialog dialog;

        public ExporterStreamingListener(WSSDKStreamingDialog dialog) {
            this.dialog = dialog;
        }

        public void notify(WSExportImportMessage wsExportImportMessage) {
        }
    }
}
