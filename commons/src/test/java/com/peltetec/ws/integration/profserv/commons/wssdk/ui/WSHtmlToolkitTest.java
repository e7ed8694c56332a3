package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

/** J72-J78: the HTML page, streaming dialog, UI hook, tables, inputs and links, and the string dictionary. */
public class WSHtmlToolkitTest {
    private Store store;
    private HttpServletResponse resp;

    @Before
    public void load() throws Exception {
        store = TestHost.fresh();
        resp = TestHost.response();
    }

    private static void admin(Consumer<WSContext> test) {
        TestHost.asAdmin(ctx -> {
            test.accept(ctx);
            return null;
        });
    }

    private static void contains(String html, String... parts) {
        for (String p : parts) assertTrue("no " + p + " in:\n" + html, html.contains(p));
    }

    @Test
    public void j72_pageFrameWithTitleScriptsFormAndDoSubmit() {
        admin(ctx -> {
            HttpServletRequest req = TestHost.request("scrollPositionX", "10", "scrollPositionY", "20");
            when(req.getQueryString()).thenReturn("servlet=sample&token=t");
            WSHtmlPage page = new WSHtmlPage(ctx, req, resp, "test");
            page.addInstructions();
            page.add(new WSHtmlInputText(ctx, req, resp, "name", "v"));
            page.setOnSubmit("check(name);");
            page.setSticky(true);
            String html = page.toString();
            assertTrue(html.startsWith("<!DOCTYPE HTML>"));
            contains(html, "Set Attributes</title>", "<link rel='stylesheet' href='styles.css' type='text/css'>",
                    "<script language=JavaScript src='ws_ext?servlet=include_proxy&fileName=ips.js&token=" + ctx.getSessionToken() + "'></script>",
                    "<body onload=\"requestFocus('name')\">", "<form style=\"width:100%; height: 100%\" method=post>",
                    "<span class=page_instructions>Enter the values and click OK.</span>",
                    "<input type=hidden name=formAction value=\"ws_ext?servlet=sample&amp;token=t&amp;random=",
                    "function doSubmit(name) {", "check(name);", "window.scrollBy(10, 20);");
            assertTrue(html.indexOf("name=\"name\"") > html.indexOf("<form") && html.indexOf("name=\"name\"") < html.indexOf("</form>"));
            assertTrue(html.trim().endsWith("</html>"));
        });
    }

    @Test
    public void j72_mend24_bodyAttributesAndFocusAttributeAreSeparate_mend23_mend35_disable() {
        admin(ctx -> {
            HttpServletRequest req = TestHost.request();
            WSHtmlPage page = new WSHtmlPage(ctx, req, resp, "test");
            page.setBodyAttributes("bgcolor=yellow");
            page.add(new WSHtmlInputText(ctx, req, resp, "name", "v"));
            contains(page.toString(), "<body bgcolor=yellow onload=\"requestFocus('name')\">");
            WSHtmlContainer box = new WSHtmlContainer(ctx, req, resp);
            box.disable();
            box.add("Name: ");
            box.add(new WSHtmlInputText(ctx, req, resp, "name", "v"));
            box.disable();
            contains(box.toString(), "Name: ", "disabled=");
        });
    }

    @Test(timeout = 20000)
    public void j73_streamingDialogSendsEachLineAndEnds() throws Exception {
        admin(ctx -> {
            HttpServletRequest req = TestHost.request("checkbox", "101", "selection_scope", "project", "openertoken", "o'1");
            WSSDKStreamingDialog dialog = new WSSDKStreamingDialog(ctx, req, resp, "test");
            contains(TestHost.text(resp), "<font class=popup_dialog_header>Set Attributes</font>",
                    "name=\"checkbox\"", "value=\"101\"", "name=\"selection_scope\"");
            dialog.add("Line 1");
            assertTrue(TestHost.text(resp).contains("Line 1"));
            dialog.add(new WSHtmlText(ctx, req, resp, "Line <2>"));
            assertTrue(TestHost.text(resp).contains("window.scrollTo(0, 100000000);</script><br><span >Line &lt;2&gt;</span>"));
            dialog.finish();
            String html = TestHost.text(resp);
            contains(html, "opener.refreshPage('o\\u00271'); self.close()", "</form>");
            assertTrue(html.trim().endsWith("</html>"));
        });
        verify(resp, atLeast(3)).flushBuffer();
        for (int i = 0; i < 50 && heartBeatRunning(); i++) Thread.sleep(20);
        assertFalse("finish() stops the heartbeat thread", heartBeatRunning());
    }

    private static boolean heartBeatRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("$ServerHeartBeat") && t.isAlive());
    }

    @Test
    public void j74_uiHookHtml() {
        admin(ctx -> {
            WSHtmlUIHook hook = new WSHtmlUIHook(ctx, TestHost.request());
            try {
                assertEquals(System.lineSeparator(), hook.getHtml());
                hook.add("<b>Café</b>");
                hook.add(new WSHtmlText(ctx, TestHost.request(), null, "a<b"));
                hook.addError("Bad");
                assertEquals("<b>Café</b><span >a&lt;b</span><p><font class=page_error>Bad</font><p>\n\n" + System.lineSeparator(), hook.getHtml());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static WSColumn[] columns() {
        return new WSColumn[]{new WSColumn("name", "Name", "50%", true, true), new WSColumn("size", "Size", "50%", true, false)};
    }

    @Test
    public void j75_sortedTableWithCheckboxesToolbarAndHiddenState() {
        admin(ctx -> {
            HttpServletRequest req = TestHost.request();
            WSButton go = new WSButton(ctx, req, resp, "Do it", "ws_ext?servlet=x", true);
            WSPagedTable table = new WSPagedTable(ctx, req, resp, "files", columns(), new WSButton[]{go}, true);
            table.addRow(new Object[]{"beta", 2000}, "2");
            table.addRow(new Object[]{"Alpha", 10}, "1");
            table.setNumRows(2);
            String html = table.toString();
            contains(html, "jquery.tablesorter.js", "sortColumn: 1,", "handleButton(true, false, 'ws_ext?servlet=x&amp;random=",
                    ">Do\u00a0it</a>", "sortkey='00000000000007d0'", "2,000");
            int alpha = html.indexOf("Alpha"), beta = html.indexOf("beta");
            assertTrue("sorted case-insensitively", 0 < alpha && alpha < beta);
            assertTrue(html.indexOf("name=\"filessortcolumn\"") > html.indexOf("</table>"));
        });
    }

    @Test
    public void j75_basicModePagingAndConfiguredView() {
        admin(ctx -> {
            HttpServletRequest req = TestHost.request("filespage", "2");
            WSPagedTable table = new WSPagedTable(ctx, req, resp, "files", columns());
            table.setSortable(false);
            table.setMaxPageSize(50);
            table.setNumRows(120);
            table.setDefaultColums("tok", new String[]{"name"});
            table.addRow(new Object[]{"only", 1});
            String html = table.toString();
            assertFalse(html.contains("tablesorter"));
            contains(html, "Only 50 rows can be shown on one page.", "handleTablePageing('files',3);",
                    "<font class=paged_table_page_nums>2</font>", "(small pages)", "handleTableSorting('files','name');",
                    "images/common/sortby.gif", "configure_paged_table?&token=" + ctx.getSessionToken() + "&table=files&openertoken=tok&def_columns=name,");
            assertFalse("only the configured column is shown", html.contains(">Size<"));
        });
    }

    @Test
    public void j75_mend72_doubleSortKeysKeepCents() {
        admin(ctx -> {
            WSPagedTable table = new WSPagedTable(ctx, TestHost.request(), resp, "files", columns(), new WSButton[0], true);
            table.addRow(new Object[]{"a", 1234567.25}, "1");
            table.addRow(new Object[]{"b", 1234567.5}, "2");
            table.setNumRows(2);
            contains(table.toString(), "sortkey='" + String.format("%016x", 1234567250L) + "'", "sortkey='" + String.format("%016x", 1234567500L) + "'");
        });
    }

    @Test
    public void mend11_configureViewImagePath() {
        admin(ctx -> {
            WSPagedTable table = new WSPagedTable(ctx, TestHost.request(), resp, "files", columns());
            table.setDefaultColums("tok", new String[]{"name", "size"});
            assertTrue(table.toString().contains("<img src='images/common/table.customize.view.gif'"));
        });
    }

    @Test
    public void j76_fixedColumnGrid() {
        admin(ctx -> {
            HttpServletRequest req = TestHost.request("q", "posted");
            WSHtmlTable grid = new WSHtmlTable(ctx, req, resp, 2);
            Object[] row = {"a<b", new WSHtmlInputText(ctx, req, resp, "q", null)};
            grid.addRow(row);
            assertEquals("a&lt;b", row[0]);
            grid.setColAttribute(1, "nowrap", null);
            grid.setCurrentRowAttribute("id", "r0");
            String html = grid.toString();
            contains(html, "<tr class=table_bg_color id='r0' >", "<td>\na&lt;b</td>", "<td nowrap >", "value=\"posted\"");
            assertEquals("q", grid.getFirstFocusableName());
            assertThrows(WSRuntimeException.class, () -> grid.addRow(new Object[]{"one"}));
        });
    }

    @Test
    public void j77_fieldsKeepPostedValuesAndLinks() {
        admin(ctx -> {
            HttpServletRequest req = TestHost.request("q", "<x>", "c", "a", "c", "v", "r", "2", "s", "b", "t", "typed");
            contains(new WSHtmlInputText(ctx, req, resp, "q", null).toString(), "value=\"&lt;x&gt;\"", "type=\"text\"");
            contains(new WSHtmlInputCheckbox(ctx, req, resp, "c", "Check", "v", null, null).toString(), " checked ", "><nobr>Check</nobr></label>");
            assertTrue(new WSHtmlInputRadioButton(ctx, req, resp, "r", "Two", "2").toString().contains(" checked "));
            WSHtmlSelect select = new WSHtmlSelect(ctx, req, resp, "s");
            select.setHasNullValue(true);
            select.addOption("A", "a");
            select.addOption("B & b", "b");
            contains(select.toString(), "<option value='-1'></option>", "<option value='b' selected>B &amp; b</option>", "<option value='a' >A</option>");
            contains(new WSHtmlTextArea(ctx, req, resp, "t", null).toString(), ">typed</textarea>");
            WSHtmlLink link = new WSHtmlLink(ctx, req, resp, "ws_ext?servlet=a", "It's <here>");
            link.setDoSubmit(true);
            contains(link.toString(), "href=\"javascript: document.forms[0].action='ws_ext?servlet=a'; ", ">It's &lt;here&gt;</a>",
                    "onmouseover=\"window.status='It\\'s <here>'; return true;\"");
            contains(new WSPopupLink(ctx, req, resp, "my-job 1", "ws_ext?servlet=b", "Open", WSPopupLink.SMALL).toString(),
                    "var hrefToOpen = 'ws_ext?servlet=b';openStandardWindow(hrefToOpen, 'my_job_1', 'smallfixed'); return false;",
                    "target=\"popup_my-job 1\"");
            assertThrows(com.peltetec.ws.WSRuntimeException.class, () -> new WSPopupLink(ctx, req, resp, "x", "u", 99));
            assertEquals("<span  class=\"hint\" >a&amp;b</span>", new WSHtmlText(ctx, req, resp, "a&b", "hint").toString());
            assertEquals("p?a=1&b=2", WSUIUtils.stripParameter("p?a=1&random=5&b=2&random=6", "random"));
        });
    }

    @Test
    public void j78_dictionaryStringsAndUserFormats() throws Exception {
        admin(ctx -> {
            WSStringDictionary dict = new WSStringDictionary(ctx);
            assertEquals("OK", dict.getString("common.ok"));
            assertEquals("no.such.key", dict.getString("no.such.key"));
            assertEquals("Page 2 of 3", dict.getFormattedString("table.pageofpages", "2", "3"));
            assertThrows(WSRuntimeException.class, () -> dict.getCheckString("no.such.key"));
            Calendar c = Calendar.getInstance();
            c.setTime(dict.parseDate("1/2/23"));
            assertEquals(2023, c.get(Calendar.YEAR));
            assertEquals(17, c.get(Calendar.HOUR_OF_DAY));
            assertEquals("1/2/23", dict.getFormattedDate(c.getTime()));
            c.setTime(dict.parseDate(dict.getFormattedDateTime(c.getTime()).replace("5:00", "9:30").replace("PM", "AM")));
            assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
            c.setTime(dict.parseDate("3/4/5"));
            assertEquals(2005, c.get(Calendar.YEAR));
            assertNull(dict.parseDate("13/45/23"));
            assertNull("before the lower bound", dict.parseDate("1/2/75"));
            assertEquals("1,234,567", dict.getFormattedNumber(1234567L));
            assertEquals("€1,234.50", dict.getFormattedCurrency(1234.5, Currency.getInstance("EUR"), true));
            assertEquals(Double.valueOf(1234.5), dict.parseCurrency("€1,234.50"));
            assertEquals(Double.valueOf(1234.5), dict.parseDouble("1,234.5"));
        });
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            admin(ctx -> {
                WSStringDictionary dict = new WSStringDictionary(ctx);
                Locale.setDefault(Locale.KOREA);
                TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
                assertNotNull("mend37: AM/PM read in the user's locale", dict.parseDate("1/2/23, 9:30 AM"));
                assertEquals("mend44: the user's time zone", "00:00", dict.getFormattedDate(new Date(0), "HH:mm"));
            });
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
        Files.write(store.aisFile("/Customization/custom_strings_en.properties").toPath(), "common.ok=Okay\n".getBytes("UTF-8"));
        admin(ctx -> assertEquals("Okay", new WSStringDictionary(ctx).getString("common.ok")));
    }
}
