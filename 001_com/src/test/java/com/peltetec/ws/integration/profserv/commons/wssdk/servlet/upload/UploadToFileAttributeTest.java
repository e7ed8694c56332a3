package com.peltetec.ws.integration.profserv.commons.wssdk.servlet.upload;

import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.attribute.WSFileAttributeValue;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** upload_file_project_attributes (J14). */
public class UploadToFileAttributeTest {
    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    @Test
    public void j14_uploadAppendsFileToAttributeOfListedProjectsAndTasks() throws Exception {
        HttpServletRequest req = TestHost.request("nextStep", "upload", "fileAttr", "work_order", "project", "101", "task", "1101");
        // as the host does: the upload saved to disk, its absolute path in the session under the field name
        File saved = File.createTempFile("upload", ".brief.txt", store.temporaryDirectory());
        Files.write(saved.toPath(), "Brief".getBytes("UTF-8"));
        req.getSession().setAttribute("uploadedFile", saved.getAbsolutePath());
        HttpServletResponse resp = TestHost.response();

        assertTrue(TestHost.asAdmin(ctx -> new UploadToFileAttribute().handle(ctx, req, resp)));
        assertNull(req.getSession().getAttribute("uploadedFile"));
        assertTrue(TestHost.text(resp).contains("refreshOnly.value='true'"));
        for (WSAttributable owner : TestHost.asAdmin(ctx -> new WSAttributable[]{
                ctx.getWorkflowManager().getProject(101), ctx.getWorkflowManager().getTask(1101)})) {
            File[] files = ((WSFileAttributeValue) owner.getAttributeValue("work_order")).getValues();
            assertEquals(1, files.length);
            assertTrue(files[0].getName(), files[0].getName().endsWith("_brief.txt"));
            assertEquals("Brief", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
        }
    }
}
