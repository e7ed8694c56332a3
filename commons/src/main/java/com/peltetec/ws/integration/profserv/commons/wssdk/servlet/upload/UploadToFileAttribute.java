/*
 * Lets a user upload one file and store it in a named file attribute on several workflow objects.
 * A request without nextStep renders a multipart form that carries fileAttr and token forward. The
 * post, which has nextStep=upload, goes to handleUpload. It reads the project group, project and
 * task id lists. For each target it makes a fresh temp copy of the uploaded file and sets it as
 * the attribute: on every project of each listed group, on each listed project and on each listed
 * task. It then closes the dialog and tells the opener page to refresh.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet.upload;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSServletUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputFile;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputHidden;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSStringDictionary;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.servlet.WSHttpServlet;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectGroup;
import com.peltetec.wssdk.workflow.WSTask;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UploadToFileAttribute extends WSHttpServlet {

    /**
     * Name of the file input field and of the multipart part that holds the upload.
     */
    private static String _UPLOADED_FILE_ATTR = "uploadedFile";
    /**
     * Request parameter naming the attribute that the file is stored in.
     */
    private static String _FILE_PROJECT_ATTR_NAME_ATTR = "fileAttr";
    private static String _PROJECT_GROUP_ATTR = "projectGroup";

    private static Logger log = Logger.getLogger(UploadToFileAttribute.class.getName());

    private static final String UI_ID = "common.upload.groupattribute";
    /**
     * Rebuilt for the current user on each handle call.
     */
    private WSStringDictionary dict = null;

    public boolean handle(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        dict = new WSStringDictionary(context.getUser(), context);

        // Any nextStep value, not only "upload", selects the upload path.
        if (request.getParameter("nextStep")!=null) {
            return handleUpload(context,request,response);
        }
        else {
            return handleDefault(context,request,response);
        }
    }

    public boolean handleDefault(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, UI_ID, WSSDKDialog.OK);
        try {
            // The instruction text comes from the dictionary key
            // "common.upload.groupattribute.instr".
            dialog.add("<i>" + dict.getString(UI_ID + ".instr") + "</i>");
            dialog.add("<p>");
            dialog.add(new WSHtmlInputFile(context, request, response, _UPLOADED_FILE_ATTR));
            dialog.saveParam(_FILE_PROJECT_ATTR_NAME_ATTR);
            dialog.saveParam("token");
            dialog.add(new WSHtmlInputHidden(context, request, response, "nextStep", "upload"));
            dialog.setType(WSSDKDialog.OK_CANCEL);
            // Switches the form to multipart encoding so the file content is posted and
            // WSServletUtils.getMultipartFile can read it.
            dialog.add("\n <script language=\"Javascript\">\n" +
                    "  document.forms[0].encoding='multipart/form-data';\n" +
                    " </script>"
            );
        } finally {
            try {
                dialog.printHtml(response.getWriter());
            } catch (IOException e) {
                log.error("IO Error", e);
            }
        }
        return true;
    }

    public boolean handleUpload(WSContext context, HttpServletRequest request, HttpServletResponse response) {
        // The same dialog is passed to each setFileAttribute call below.
        WSSDKDialog dialog = new WSSDKDialog(context, request, response, "hidden", WSSDKDialog.OK);

        try {
            // Each list may be null or empty, and that kind of target is then skipped.
            String[] projectGroupList = CollectionUtils.csvToArray(WSServletUtils.getParameterValues(request, "projectGroup"));
            String[] projectList = CollectionUtils.csvToArray(WSServletUtils.getParameterValues(request, "project"));
            String[] taskList = CollectionUtils.csvToArray(WSServletUtils.getParameterValues(request, "task"));
            
            File uploadedFile = WSServletUtils.getMultipartFile(request, _UPLOADED_FILE_ATTR);
            // With no uploaded file nothing is stored, and the dialog closes without refreshing
            // the opener.
            if (uploadedFile!=null) {
                String attrName = request.getParameter(_FILE_PROJECT_ATTR_NAME_ATTR);
                // A prefixed name such as "d12_budget" becomes "budget"; names that do not start
                // with "d", digits and an underscore stay unchanged.
                if (attrName.matches("^d\\d+\\_.*")) {
                    attrName = attrName.substring(attrName.indexOf("_")+1);
                }

                if (projectGroupList!=null && projectGroupList.length>0) {
                    for (int x=0;x<projectGroupList.length;x++) {
                        // Ids go through Integer.parseInt, so a non-numeric id throws
                        // NumberFormatException out of this method. The dialog is still printed in
                        // the finally block.
                        WSProjectGroup projectGroup = context.getWorkflowManager().getProjectGroup(Integer.parseInt(projectGroupList[x]));
                        WSProject[] projects = projectGroup.getProjects();
                        for (int y=0; y<projects.length; y++) {
                            File tmpFile = null;
                            try {
                                // Each project gets its own temp copy, which is deleted in finally
                                // after the attribute is set. An IOException is rethrown unchecked
                                // and stops the remaining targets.
                                tmpFile = getUploadedFile(context, uploadedFile);
                                WSAttributeUtils.setFileAttribute(dialog, projects[y], attrName, tmpFile);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            } finally {
                                if (tmpFile!=null && tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                            }
                        }
                    }
                }
                if (projectList!=null && projectList.length>0) {
                    for (int x=0;x<projectList.length;x++) {
                        File tmpFile = null;
                        try {
                            tmpFile = getUploadedFile(context, uploadedFile);
                            WSProject project = context.getWorkflowManager().getProject(Integer.parseInt(projectList[x]));
                            WSAttributeUtils.setFileAttribute(dialog, project, attrName, tmpFile);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } finally {
                            if (tmpFile!=null && tmpFile.exists()) {
                                tmpFile.delete();
                            }
                        }
                    }
                }
                // In the task loop, the temp copy is deleted only when an exception occurs. Any
                // exception is logged and then rethrown.
                if (taskList!=null && taskList.length>0) {
                    for (int x=0;x<taskList.length;x++) {
                        File tmpFile = null;
                        try {
                            tmpFile = getUploadedFile(context, uploadedFile);
                            WSTask task = context.getWorkflowManager().getTask(Integer.parseInt(taskList[x]));
                            WSAttributeUtils.setFileAttribute(dialog, task, attrName, tmpFile);
                        } catch (Exception e) {
                            log.error("ERROR", e);
                            if (tmpFile!=null && tmpFile.exists()) {
                                tmpFile.delete();
                            }
                            throw new RuntimeException(e);
                        }
                    }
                }
                // The opener's refreshOnly field is set to "true" before its form is submitted.
                dialog.setCloseScript("window.opener.document.forms[0].refreshOnly.value='true';window.opener.document.forms[0].submit();");
            }
            dialog.close();
        } finally {
            try {
                dialog.printHtml(response.getWriter());
            } catch (IOException e) {
                log.error("IO Error",e);
            }
        }
        // Returns true whenever no exception escapes, whether or not a file was stored.
        return true;
    }

    /**
     * Copies the uploaded file into the WS temp directory, dropping the name part up to the first '.'.
     */
    public File getUploadedFile(WSContext context, File uploadedFile) throws IOException {
        String fileName = FileUtils.getFileName(uploadedFile.getPath());
        // For example, "abc.report.pdf" becomes "report.pdf". A name with no dot stays whole,
        // since indexOf gives -1 and the substring starts at 0.
        fileName = fileName.substring(fileName.indexOf('.')+1);
        // Copies from the same upload get the same name, so each call refills the same file in the
        // temp directory.
        File newFile = new File(WSUtils.getTempDirectory(context), fileName);
        if (!newFile.exists()) {
            newFile.createNewFile();
        }
        FileUtils.copyFile(uploadedFile, newFile);
        return newFile;
    }

    public String getDescription() {
        return "Upload file for set project attributes action";
    }

    public String getName() {
        return "upload_file_project_attributes";
    }

    public String getVersion() {
        return "1.0";
    }
}
