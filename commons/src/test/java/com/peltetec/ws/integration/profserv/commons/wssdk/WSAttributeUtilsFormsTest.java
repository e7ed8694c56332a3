/*
 * Exercises WSAttributeUtils for typed attribute access, display text and HTML form controls on
 * sample projects and tasks. Each test runs under admin through the admin helper, and project and
 * task look up sample ids. The attribute helpers take an optional page as their first argument:
 * with null they throw WSRuntimeException on a missing or mistyped attribute, and with a page they
 * write the error to the page and return false or null. The control builders use the request for
 * posted values and the token, and the response shared in the resp field.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlPage;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectStatus;
import com.peltetec.wssdk.workflow.WSTask;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.Consumer;

import static com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils.*;
import static org.junit.Assert.*;

/** J48-J51, J53: typed attribute access, display helpers and form controls of WSAttributeUtils. */
public class WSAttributeUtilsFormsTest {
    /**
     * Response given to every control builder; a new one is made before each test.
     */
    private HttpServletResponse resp;

    @Before
    public void load() throws Exception {
        TestHost.fresh();
        resp = TestHost.response();
    }

    /**
     * Adapts a Consumer to the value-returning lambda that asAdmin takes, returning null.
     */
    private static void admin(Consumer<WSContext> test) {
        TestHost.asAdmin(ctx -> {
            test.accept(ctx);
            return null;
        });
    }

    private static WSProject project(WSContext ctx, int id) { return ctx.getWorkflowManager().getProject(id); }

    /**
     * Casts to WSAssetTask, so callers must pass only ids of asset tasks or a ClassCastException
     * follows.
     */
    private static WSAssetTask task(WSContext ctx, int id) { return (WSAssetTask) ctx.getWorkflowManager().getTask(id); }

    /**
     * Uses a new temp directory on each call, so two uploads of the same name do not clash. The
     * file holds its own name as UTF-8 bytes, and any I/O failure fails the test.
     */
    private static File upload(String name) {
        try {
            File f = new File(Files.createTempDirectory("upload").toFile(), name);
            Files.write(f.toPath(), name.getBytes("UTF-8"));
            return f;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void j48_typedAttributesReadBackWhatWasSet() {
        admin(ctx -> {
            WSProject p = project(ctx, 101);
            WSTask t = task(ctx, 1101);
            // A fixed instant, given in milliseconds.
            Date due = new Date(1700000000000L);
            // The setters return true on success; the null page means errors are thrown.
            assertTrue(setDateAttribute(null, p, "due_date", due));
            assertEquals(due, getDateAttribute(null, p, "due_date"));
            // User 1000 is the one whose user name is "translator".
            assertTrue(setUserAttribute(null, t, "projectOwner", ctx.getUserManager().getUser(1000)));
            assertEquals("translator", getUserAttribute(null, t, "projectOwner").getUserName());
            // An unset boolean attribute reads as false.
            assertFalse(getBooleanAttribute(null, t, "pendingCancel"));
            assertTrue(setBooleanAttribute(null, t, "pendingCancel", true) && getBooleanAttribute(null, t, "pendingCancel"));
            // An unset integer attribute reads as 0.
            assertEquals(0, getIntegerAttribute(null, p, "wordCount"));
            // a single file is appended to those already there
            assertTrue(setFileAttribute(null, t, "printReadyOriginal", upload("a.txt")));
            assertTrue(setFileAttribute(null, t, "printReadyOriginal", upload("b.txt")));
            File[] files = getFileAttribute(null, t, "printReadyOriginal");
            // Stored files keep the upload order, and each has a prefix and an underscore before
            // its original name.
            assertTrue(files.length == 2 && files[0].getName().endsWith("_a.txt") && files[1].getName().endsWith("_b.txt"));
        });
    }

    @Test
    public void j48_missingOrMistypedAttributeWithoutPage() {
        admin(ctx -> {
            WSProject p = project(ctx, 101);
            // Reading a missing attribute gives null, but writing one throws.
            assertNull(getDateAttribute(null, p, "no_such_attr"));
            assertEquals("The attribute no_such_attr does not exist!",
                    assertThrows(WSRuntimeException.class, () -> setDateAttribute(null, p, "no_such_attr", new Date())).getMessage());
            // Reading a non-integer attribute as an integer throws, with a message that names the
            // attribute.
            assertTrue(assertThrows(WSRuntimeException.class, () -> getIntegerAttribute(null, p, "designer"))
                    .getMessage().startsWith("The attribute designer is not of the type"));
        });
    }

    @Test
    public void mend15_missingAttributeIsReportedOnThePage() {
        admin(ctx -> {
            WSHtmlPage page = new WSHtmlPage(ctx, TestHost.request(), resp, "test");
            assertFalse(setDateAttribute(page, project(ctx, 101), "no_such_attr", new Date()));
            assertNull(getDateAttribute(page, project(ctx, 101), "no_such_attr"));
            assertTrue(page.toString().contains("<font class=page_error>The attribute no_such_attr does not exist!</font>"));
            // The failed set and the failed get each add the message to the page, so splitting on
            // it gives one more part than the 2 hits.
            assertEquals(2, page.toString().split("does not exist!").length - 1);
        });
    }

    @Test
    public void j49_labelsAndDisplayTextInTheUsersFormat() {
        admin(ctx -> {
            WSProject p = project(ctx, 101);
            WSTask t = task(ctx, 1101);
            // With true, the label gets an asterisk before the colon.
            assertEquals("Designer * :", getDisplayableKey(p.getAttributeValue("designer"), true));
            // A user attribute is stored as the user's id in text form.
            t.setAttribute("projectOwner", "1000");
            assertEquals("Tom Translator", getPrettyValue(null, t, "projectOwner"));
            // An unset date gives empty display text.
            assertEquals("", getPrettyValue(null, p, "due_date"));
            try {
                // getDate parses in the user's format, shown below to be mdy with a slash. The
                // date is stored as milliseconds and getStringValue formats it back to the same
                // text.
                Date d = getDate(ctx, "1/2/23");
                p.setAttribute("due_date", String.valueOf(d.getTime()));
                assertEquals("1/2/23", getStringValue(ctx, p.getAttributeValue("due_date")));
                assertEquals("Tom Translator", getStringValue(ctx, t.getAttributeValue("projectOwner")));
                // A null Date gives an empty string.
                assertEquals("", getDate(ctx, (Date) null));
            } catch (java.text.ParseException e) {
                throw new AssertionError(e);
            }
            assertEquals("mdy", getDatePattern(ctx));
            assertEquals("/", getDatePatternBreak(ctx));
        });
    }

    @Test
    public void j50_formControlByTypeAndThePostedValueWins() {
        admin(ctx -> {
            WSProject p = project(ctx, 101);
            WSAttributable[] one = {p};
            p.setAttribute("priority", "High");
            // Here the date is stored as formatted text, not as milliseconds as in the previous
            // test.
            p.setAttribute("due_date", "1/2/23");
            HttpServletRequest req = TestHost.request("designer", "Posted");
            // A selection attribute gives a select element, with the stored value's option
            // selected.
            String select = getDisplayableValue(ctx, req, resp, one, p.getAttributeValue("priority"), true, false).toString();
            assertTrue(select, select.startsWith("<select name='priority'") && select.contains("<option value='High' selected>High"));
            // The posted "Posted" replaces the stored designer value.
            String text = getDisplayableValue(ctx, req, resp, one, p.getAttributeValue("designer"), true, false).toString();
            assertTrue(text, text.contains("value=\"Posted\""));
            String date = getDisplayableValue(ctx, req, resp, one, p.getAttributeValue("due_date"), true, false).toString();
            // The date field calls the date picker with the pattern and the separator that
            // getDatePattern and getDatePatternBreak give.
            assertTrue(date, date.contains("value=\"1/2/23\"") && date.contains("displayDatePicker('due_date',false, 'mdy', '/');"));
            // Passing the project as an extra argument prefixes the field name with d and the
            // object id, which gives "d101_notes".
            assertTrue(getDisplayableValue(ctx, req, resp, one, p.getAttributeValue("notes"), true, false, p).toString()
                    .startsWith("<textarea wrap=soft name=\"d101_notes\""));
            // current value: posted, else stored; blank on refresh or when the objects differ
            assertEquals("Dana Designer", getCurrentValue(TestHost.request(), "designer", one));
            // With the trailing true, the value is read from the prefixed parameter
            // "d101_designer".
            assertEquals("X", getCurrentValue(TestHost.request("d101_designer", "X"), "designer", one, true));
            assertEquals("", getCurrentValue(TestHost.request("refreshOnly", "true"), "designer", one));
            // Two projects in the array give a blank value even with nothing posted.
            assertEquals("", getCurrentValue(TestHost.request(), "designer", new WSAttributable[]{p, project(ctx, 102)}));
        });
    }

    @Test
    public void j51_fileListLinksToDownloadDeleteAndUpload() {
        admin(ctx -> {
            WSTask t = task(ctx, 1101);
            setFileAttribute(null, t, "printReadyOriginal", upload("spec.pdf"));
            File[] files = getFileAttribute(null, t, "printReadyOriginal");
            // The posted token is copied into every link the helpers build.
            HttpServletRequest req = TestHost.request("token", "tok");
            WSAttributable[] one = {t};
            String html = getFileDisplayableValue(ctx, req, resp, one, "printReadyOriginal", files, false).toString();
            // The download link uses the URL-encoded stored name, while the link text shows the
            // original name. The page also has a delete icon and an upload link that carries the
            // attribute name and the task id.
            assertTrue(html, html.contains("href=\"ws_ext?servlet=download_servlet&fileName=" + URLEncoder.encode(files[0].getName()) + "&token=tok\"")
                    && html.contains(">spec.pdf</a>") && html.contains("images/common/delete.gif") && html.contains("<b>Add file ... </b>")
                    && html.contains("href=\"ws_ext?servlet=upload_file_project_attributes&fileAttr=printReadyOriginal&task=1101&token=tok\""));
            // The enhanced form adds an inline file input, tagged with a wsFile attribute that
            // names the attribute.
            String enhanced = getEnhancedFileDisplayableValue(ctx, req, resp, one, "printReadyOriginal", files, false).toString();
            assertTrue(enhanced, enhanced.contains("type=\"file\"") && enhanced.contains("wsFile=\"printReadyOriginal\""));
            // A null file array gives the "No attachments" text.
            assertTrue(getFileDisplayableValue(ctx, req, resp, one, "x", null, false).toString().startsWith("<i>No attachments</i><p>"));
            // The AIS variant links the encoded AIS path with isAis=true.
            String ais = getFileDisplayableValueFromAIS(ctx, req, resp, task(ctx, 1101), true).toString();
            assertTrue(ais, ais.contains("href=\"ws_ext?servlet=download_servlet&isAis=true&fileName=%2FProjects%2FSample%2Fen-US%2Farticle.xml&token=tok\""));
            // Deletes the AIS file at task 2101's target path, so the next call has nothing to
            // show.
            assertTrue(Store.get().aisFile(task(ctx, 2101).getTargetPath()).delete());
            assertEquals("No content", getFileDisplayableValueFromAIS(ctx, req, resp, task(ctx, 2101), false).toString());
        });
    }

    @Test
    public void j51_singleProjectGroupGetsItsUploadLink() {
        admin(ctx -> {
            // When a project group is passed in, the upload link carries projectGroup and the
            // group id instead of a task id.
            String html = getFileDisplayableValue(ctx, TestHost.request("token", "tok"), resp, project(ctx, 101).getProjectGroup(), "x", null, false).toString();
            assertTrue(html, html.contains("fileAttr=x&projectGroup=" + project(ctx, 101).getProjectGroup().getId() + "&token=tok"));
        });
    }

    @Test
    public void j53_scopingInfoShowsCostPerProjectAndTotal() {
        admin(ctx -> {
            WSProject fr = project(ctx, 101), de = project(ctx, 102);
            // Each project line shows its locale and cost, and the total is their sum: 0.48 + 0.60
            // = 1.08. The output also holds a refresh icon and a CSV download link with the
            // session token and the ids.
            String html = getScopingInfo(ctx, TestHost.request(), resp, new WSProject[]{fr, de}, true);
            assertTrue(html, html.contains("<em>French (France): €0.48 ") && html.contains("<em>German (Germany): €0.60 ")
                    && html.contains("<strong>Total: €1.08</strong>") && html.contains("refresh.gif")
                    && html.contains("csv_download?&token=" + ctx.getSessionToken() + "&project=101&config=1&cost_model=1&mode=project"));
            // Project 201 has no cost model, so there is no cost line and the total is N/A.
            assertEquals("<b>No cost model!</b><br><strong>Total: N/A</strong>",
                    getScopingInfo(ctx, TestHost.request(), resp, new WSProject[]{project(ctx, 201)}, false));
            de.setProjectStatus(WSProjectStatus.CANCELLED);
            // For a cancelled project the item is just the status text.
            assertEquals(WSProjectStatus.CANCELLED.toString(), getScopingInfoItem(ctx, TestHost.request(), resp, de, true, false));
        });
    }
}
