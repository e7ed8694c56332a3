/*
 * Exercises UploadToFileAttribute, which adds an uploaded file to a file attribute on the projects
 * and tasks named in the request. As the host does, each test saves the upload to disk first. It
 * then puts the file's absolute path in the session under uploadedFile before calling handle as
 * admin. Results are checked on the attribute values, the session, the response text and, for a
 * project group, by downloading each stored file through WSDownloadServlet.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet.upload;

import com.peltetec.ws.integration.profserv.commons.wssdk.servlet.download.WSDownloadServlet;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.attribute.WSFileAttributeValue;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.FormPosts;
import testsupport.TestHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.mockito.Mockito.verify;

/** upload_file_project_attributes (J14). */
public class UploadToFileAttributeTest {
    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    @Test
    public void j14_uploadAppendsFileToAttributeOfListedProjectsAndTasks() throws Exception {
        // nextStep=upload chooses the upload action, with project 101 and task 1101 both as
        // targets.
        HttpServletRequest req = TestHost.request("nextStep", "upload", "fileAttr", "work_order", "project", "101", "task", "1101");
        // as the host does: the upload saved to disk, its absolute path in the session under the field name
        File saved = File.createTempFile("upload", ".brief.txt", store.temporaryDirectory());
        Files.write(saved.toPath(), "Brief".getBytes("UTF-8"));
        req.getSession().setAttribute("uploadedFile", saved.getAbsolutePath());
        HttpServletResponse resp = TestHost.response();

        assertTrue(TestHost.asAdmin(ctx -> new UploadToFileAttribute().handle(ctx, req, resp)));
        // The session entry is gone once handle returns.
        assertNull(req.getSession().getAttribute("uploadedFile"));
        // Success shows as a response script that sets refreshOnly to true.
        assertTrue(TestHost.text(resp).contains("refreshOnly.value='true'"));
        for (WSAttributable owner : TestHost.asAdmin(ctx -> new WSAttributable[]{
                ctx.getWorkflowManager().getProject(101), ctx.getWorkflowManager().getTask(1101)})) {
            File[] files = ((WSFileAttributeValue) owner.getAttributeValue("work_order")).getValues();
            assertEquals(1, files.length);
            // Each owner holds one file whose name ends in _brief.txt, not the temp file's name,
            // and it carries the uploaded bytes.
            assertTrue(files[0].getName(), files[0].getName().endsWith("_brief.txt"));
            assertEquals("Brief", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
        }
    }

    @Test
    public void j14_failedCopyIsNotShownAsSuccess() throws Exception {
        HttpServletRequest req = TestHost.request("nextStep", "upload", "fileAttr", "work_order", "project", "101");
        File saved = File.createTempFile("upload", ".brief.txt", store.temporaryDirectory());
        req.getSession().setAttribute("uploadedFile", saved.getAbsolutePath());
        File taken = new File(store.temporaryDirectory(), "brief.txt"); // the copy target cannot be written
        // Putting a file inside makes brief.txt a non-empty directory, which a file copy cannot
        // replace.
        assertTrue(new File(taken, "kept").mkdirs());
        HttpServletResponse resp = TestHost.response();
        // The failed copy escapes handle as a RuntimeException, and the success script must not be
        // written.
        assertThrows(RuntimeException.class, () -> TestHost.asAdmin(ctx -> new UploadToFileAttribute().handle(ctx, req, resp)));
        assertFalse(TestHost.text(resp).contains("refreshOnly.value='true'"));
    }

    @Test
    public void j14_projectGroupUploadGivesEachProjectTheFileOnceUnderItsName() throws Exception {
        // the dialog posts back to the link's own URL, with its hidden fields
        String[] url = {"servlet", "upload_file_project_attributes", "fileAttr", "work_order", "projectGroup", "100", "token", "tok"};
        // This first call only renders the upload dialog for project group 100; no file is in the
        // session yet.
        HttpServletResponse dialog = TestHost.response();
        TestHost.asAdmin(ctx -> new UploadToFileAttribute().handle(ctx, TestHost.request(url), dialog));
        List<String> posted = new ArrayList<>(Arrays.asList(url));
        // The dialog's hidden fields are appended to the URL's parameters, as a browser would post
        // them.
        posted.addAll(Arrays.asList(FormPosts.hidden(TestHost.text(dialog))));
        HttpServletRequest req = TestHost.request(posted.toArray(new String[0]));
        // The file is named like a host upload, yet the download below must present it as
        // brief.txt.
        File saved = new File(store.temporaryDirectory(), "upload42.brief.txt");
        Files.write(saved.toPath(), "Brief".getBytes("UTF-8"));
        req.getSession().setAttribute("uploadedFile", saved.getAbsolutePath());
        HttpServletResponse resp = TestHost.response();
        assertTrue(TestHost.asAdmin(ctx -> new UploadToFileAttribute().handle(ctx, req, resp)));

        // The test expects projects 101 and 102 to be the group's members.
        for (int project : new int[]{101, 102}) {
            // Each project holds exactly one copy, not one per group member.
            assertEquals(1, TestHost.asAdmin(ctx -> ((WSFileAttributeValue) ctx.getWorkflowManager().getProject(project)
                    .getAttributeValue("work_order")).getValues()).length);
            String stored = TestHost.asAdmin(ctx -> ctx.getWorkflowManager().getProject(project).getAttribute("work_order"));
            HttpServletResponse download = TestHost.response();
            TestHost.asAdmin(ctx -> new WSDownloadServlet().handle(ctx, TestHost.request("fileName", stored), download));
            assertEquals("Brief", new String(TestHost.bytes(download), "UTF-8"));
            // Downloading the stored value returns the bytes under the name brief.txt.
            verify(download).setHeader("Content-Disposition", "file;filename=\"brief.txt\"");
        }
    }
}
