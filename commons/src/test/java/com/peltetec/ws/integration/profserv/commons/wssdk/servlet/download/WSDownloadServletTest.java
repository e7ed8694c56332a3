/*
 * Checks that WSDownloadServlet sends two kinds of file. One is stored in a task's file attribute
 * and is asked for by the stored attribute value. The other lives in the AIS tree and is asked for
 * by path with isAis=true. The bytes written to the mocked response are compared with each source.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.servlet.download;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.wssdk.workflow.WSTask;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.mockito.Mockito.verify;

/** download_servlet (J13). */
public class WSDownloadServletTest {
    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    @Test
    public void j13_downloadServletSendsStoredFileAttributeAndAisFile() throws Exception {
        File upload = new File(store.temporaryDirectory(), "brief.txt");
        Files.write(upload.toPath(), "Brief".getBytes("UTF-8"));
        String stored = TestHost.asAdmin(ctx -> {
            WSTask task = ctx.getWorkflowManager().getTask(1101);
            // The attribute value read back after storing, not the upload's own path, becomes the
            // fileName to request.
            WSAttributeUtils.setFileAttribute(null, task, "work_order", upload);
            return task.getAttribute("work_order");
        });
        HttpServletResponse resp = TestHost.response();
        assertTrue(TestHost.asAdmin(ctx -> new WSDownloadServlet().handle(ctx, TestHost.request("fileName", stored), resp)));
        assertEquals("Brief", new String(TestHost.bytes(resp), "UTF-8"));
        // The download is offered under the original name, brief.txt.
        verify(resp).setHeader("Content-Disposition", "file;filename=\"brief.txt\"");

        HttpServletResponse ais = TestHost.response();
        // isAis=true makes fileName an AIS path, and the response must match that file byte for
        // byte.
        assertTrue(TestHost.asAdmin(ctx -> new WSDownloadServlet().handle(ctx,
                TestHost.request("fileName", "/Projects/Sample/en-US/article.xml", "isAis", "true"), ais)));
        assertArrayEquals(Files.readAllBytes(store.aisFile("/Projects/Sample/en-US/article.xml").toPath()), TestHost.bytes(ais));
    }
}
