/*
 * Exercises WSSDKDialog through full page renders: each test builds a dialog inside a Page lambda,
 * renders it with printHtml into a readable response, and checks the HTML text. The tests cover
 * the normal page with content, an error and OK/Cancel buttons. They also cover the close page,
 * which drops the content for a script that runs the close script, refreshes the opener and may
 * follow a relative invoker. Other tests cover the static helpers that read selected projects and
 * tasks from checkbox and selection_scope parameters. One test posts a rendered page's hidden
 * fields back as a new request to show the selection reaches the next page.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTask;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.Assert.*;
import static testsupport.FormPosts.hidden;

/** J70-J71 WSSDKDialog: the dialog page, its close page, and the opener's selection; mend 12. */
public class WSSDKDialogTest {
    /**
     * Reloads the example data before each test; the returned store is not kept because the tests
     * reach the data through contexts.
     */
    @Before
    public void fresh() { TestHost.fresh(); }

    /**
     * Lets a page body throw checked exceptions, which page() wraps.
     */
    private interface Page { void build(WSContext ctx, HttpServletRequest request, HttpServletResponse response) throws Exception; }

    /**
     * Builds a request from name/value pairs and a fresh readable response, runs the builder, and
     * returns all text written to the response writer; checked exceptions become RuntimeException
     * so the asAdmin lambdas need no try blocks.
     */
    private static String page(WSContext ctx, Page page, String... params) {
        try {
            HttpServletResponse response = TestHost.response();
            page.build(ctx, TestHost.request(params), response);
            return TestHost.text(response);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void j70_dialogPageWithContentErrorAndButtons() {
        TestHost.asAdmin(ctx -> {
            String html = page(ctx, (c, req, resp) -> {
                WSSDKDialog dialog = new WSSDKDialog(c, req, resp, "test", WSSDKDialog.OK_CANCEL);
                dialog.add("Hello <b>there</b>");
                dialog.addError("Broken");
                dialog.printHtml(resp.getWriter());
            });
            assertTrue(html.contains("<td class=popup_dialog_header>Set Attributes</td>"));
            assertTrue(html.contains("Hello <b>there</b>") && html.contains("<font class=page_error>Broken</font>"));
            assertTrue(html.contains("doSubmit('ok');\"  name=\"ok\"") && html.contains("onclick=\"window.close();\"  name=\"cancel\""));
            // missingObjectError renders its own page for the named object type; here "user" must
            // appear in the message and the page must still offer an OK button.
            String missing = page(ctx, (c, req, resp) -> new WSSDKDialog(c, req, resp, "test").missingObjectError(c, req, resp, "test", "user"));
            assertTrue(missing.contains("The user could not be found.") && missing.contains("name=\"ok\""));
            return null;
        });
    }

    @Test
    public void j70_mend12_closePageRunsCloseScriptRefreshesOpenerAndLoadsIpsOnce() {
        TestHost.asAdmin(ctx -> {
            String html = page(ctx, (c, req, resp) -> {
                WSSDKDialog dialog = new WSSDKDialog(c, req, resp, "test");
                dialog.add("never shown");
                dialog.setCloseScript("done();");
                // close() comes after add, and the next assertion requires the added text to be
                // absent, so a closed dialog renders only its closing script.
                dialog.close();
                dialog.printHtml(resp.getWriter());
            }, "openertoken", "op1");
            assertFalse(html.contains("never shown"));
            assertTrue(html.contains("done();\nopener.refreshPage('op1');\nself.close();"));
            // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the
            // exact number of occurrences even when one ends the text; exactly one ips.js include
            // is allowed.
            assertEquals(1, html.split("fileName=ips.js", -1).length - 1);
            assertTrue(html.contains("<script language=JavaScript src='ws_ext?servlet=include_proxy&fileName=ips.js&token=" + ctx.getSessionToken() + "'></script>"));
            return null;
        });
    }

    @Test
    public void j70_mend8_closePageFollowsARelativeInvokerButNotOneWithControlCharacters() {
        TestHost.asAdmin(ctx -> {
            Page closed = (c, req, resp) -> {
                WSSDKDialog dialog = new WSSDKDialog(c, req, resp, "test");
                dialog.close();
                dialog.printHtml(resp.getWriter());
            };
            assertTrue(page(ctx, closed, "invoker", "ws_ext?servlet=a").contains("document.location.href='ws_ext?servlet=a';"));
            // The tab inside this invoker must make the dialog drop the redirect while still
            // closing the window.
            String html = page(ctx, closed, "invoker", "/\t/ws_ext?servlet=a");
            assertFalse(html.contains("document.location"));
            assertTrue(html.contains("self.close();"));
            return null;
        });
    }

    @Test
    public void j71_mend36_mend43_noProjectInFormActionAndNoCheckedBox() {
        TestHost.asAdmin(ctx -> {
            String html = page(ctx, (c, req, resp) -> {
                WSSDKDialog dialog = new WSSDKDialog(c, req, resp, "test");
                // With selection_scope set to task, forcing project selection must not emit a
                // forced_selection field.
                WSSDKDialog.forceProjectSelection(req, dialog);
                dialog.printHtml(resp.getWriter());
            }, "selection_scope", "task", "checkbox", "1101");
            assertFalse(html.contains("forced_selection"));
            // Requests that carry no checkbox parameter give empty arrays, not null.
            assertEquals(0, WSSDKDialog.getSelected(ctx, TestHost.request("selection_scope", "project")).length);
            assertEquals(0, WSSDKDialog.getSelectedTasks(ctx, TestHost.request("selection_scope", "task")).length);
            return null;
        });
    }

    @Test
    public void j71_projectSelectionIsReadAndCarriedToTheNextPage() {
        TestHost.asAdmin(ctx -> {
            // Parameters as an opener page would post them; with no selection_scope, checkboxes
            // 101 and 102 are read as project ids, and getSelectedTasks gives those projects'
            // tasks 1101 and 1102.
            String[] opener = {"formAction", "assignments_projects?x=1", "checkbox", "101", "checkbox", "102"};
            WSProject[] projects = WSSDKDialog.getSelectedProjects(ctx, TestHost.request(opener));
            assertEquals(101, projects[0].getId());
            assertEquals(102, projects[1].getId());
            WSTask[] tasks = WSSDKDialog.getSelectedTasks(ctx, TestHost.request(opener));
            assertEquals(1101, tasks[0].getId());
            assertEquals(1102, tasks[1].getId());

            String html = page(ctx, (c, req, resp) -> new WSSDKDialog(c, req, resp, "test").printHtml(resp.getWriter()), opener);
            // hidden() collects the page's hidden inputs as the browser would post them, so
            // reading them again shows both projects are carried forward in their original order.
            WSProject[] carried = WSSDKDialog.getSelectedProjects(ctx, TestHost.request(hidden(html)));
            assertEquals(2, carried.length);
            assertEquals(102, carried[1].getId());
            return null;
        });
    }

    @Test
    public void j71_taskSelectionGivesAssetTasksAndTheFirstTasksProject() {
        TestHost.asAdmin(ctx -> {
            // Task 1102 is listed before 1101; the result keeps that order, and the single project
            // comes from the first task, giving 102.
            HttpServletRequest request = TestHost.request("selection_scope", "task", "checkbox", "1102", "checkbox", "1101");
            WSTask[] tasks = WSSDKDialog.getSelectedTasks(ctx, request);
            assertTrue(tasks instanceof WSAssetTask[]);
            assertEquals(1102, tasks[0].getId());
            WSProject[] projects = WSSDKDialog.getSelectedProjects(ctx, request);
            assertEquals(1, projects.length);
            assertEquals(102, projects[0].getId());
            return null;
        });
    }
}
