/*
 * Checks that getLocaleSelectionTable renders one checkbox per locale linked to project 101,
 * checks the current locales or the posted ones, adds a select-all script, and leaves out the
 * locales it is told not to show. The table helper wraps the call, and the box helper matches the
 * exact checkbox markup, including the double spaces the renderer writes.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.user.WSLocale;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import static org.junit.Assert.*;

/** J52 WSAttributeUtils.getLocaleSelectionTable for project 101, whose source folder links to fr-FR (2) and de-DE (3); mends 5 and 6. */
public class LocaleSelectionTableTest {
    @Before
    public void fresh() { TestHost.fresh(); }

    /**
     * current is the id list that is checked when nothing is posted; posted holds name/value pairs
     * for the test request. Checked exceptions are rethrown unchecked so the helper can be called
     * inside lambdas.
     */
    private static String table(WSContext ctx, String current, WSLocale[] dontShow, String... posted) {
        try {
            return WSAttributeUtils.getLocaleSelectionTable(ctx, ctx.getWorkflowManager().getProject(101),
                    TestHost.request(posted), TestHost.response(), "locales", current, dontShow).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches the whole input tag byte for byte, so a change of attribute order or spacing in the
     * renderer makes these tests fail.
     */
    private static boolean box(String html, int locale, boolean checked) {
        return html.contains("<input name=\"locales\"  " + (checked ? "checked  " : "") + "type=\"checkbox\"  value=\"" + locale + "\" >");
    }

    @Test
    public void j52_mend5_checkboxPerLinkedLocaleCurrentOnesCheckedAndWorkingSelectAll() {
        TestHost.asAdmin(ctx -> {
            String html = table(ctx, "3", null);
            assertTrue(html, box(html, 2, false) && box(html, 3, true));
            assertTrue(html.contains("handle_selectAll('locales', 'localeselectall');"));
            assertTrue(html.contains("function handle_selectAll(id,selectAllId)"));
            // A posted value replaces current: locale 2 is now checked and locale 3 is not.
            String posted = table(ctx, "3", null, "locales", "2");
            assertTrue(box(posted, 2, true) && box(posted, 3, false));
            return null;
        });
    }

    @Test
    public void mend6_localesNotToShowAreLeftOut() {
        TestHost.asAdmin(ctx -> {
            String html = table(ctx, null, new WSLocale[]{ctx.getUserManager().getLocale(2)});
            assertTrue(box(html, 3, false));
            assertFalse(html.contains("value=\"2\""));
            // With only one checkbox left, no select-all control is written.
            assertFalse(html.contains("localeselectall"));
            return null;
        });
    }
}
