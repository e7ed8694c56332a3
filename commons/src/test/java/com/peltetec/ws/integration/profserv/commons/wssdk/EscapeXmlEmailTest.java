/*
 * Exercises the escaping helpers, the XML load, query and edit helpers, e-mail sending and the
 * e-mail template parser against a host store. Every test starts from the store that setUp gets
 * from TestHost.fresh, so notifications and edits from one test never carry into the next. The
 * e-mail tests run under an admin context and then read store.notifications, where the host
 * records one entry per recipient. The XML and template tests read emailMessage.xml from the
 * store's Customization folder, both as an AIS node and as a plain file, and check that the two
 * loads match.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.ws.integration.profserv.commons.wssdk.email.EmailHelper;
import com.peltetec.ws.integration.profserv.commons.wssdk.email.EmailMessage;
import com.peltetec.ws.integration.profserv.commons.wssdk.email.EmailParser;
import com.peltetec.wssdk.WSRuntimeException;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import testsupport.TestHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;

import static org.junit.Assert.*;

/** J44-J47: escaping, XML helpers, e-mail through the host's notifications, e-mail templates. */
public class EscapeXmlEmailTest {
    /**
     * Store for the current test, replaced before each test; it holds the sample files and the
     * notifications that sendEmail produces.
     */
    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    @Test
    public void j44_wsEscapeEscapesHtmlXmlJsUrlSqlAndFileNames() {
        // Expected HTML: angle brackets, the double quote and the ampersand become named entities,
        // the apostrophe stays as it is, and the character U+0080 becomes the numeric entity 128.
        String html = "&lt;a href=&quot;x&quot;&gt;&amp;'&#128;&lt;/a&gt;";
        assertEquals(html, WSEscape.escapeHtml("<a href=\"x\">&'\u0080</a>"));
        assertEquals("&lt;&apos;&gt;", WSEscape.escapeXml("<'>"));
        // The second argument makes escapeXml insert a <wbr> break; for "abcd" and 2 the break
        // comes after the third character.
        assertEquals("abc<wbr>d", WSEscape.escapeXml("abcd", 2));
        // In the JavaScript form the apostrophe and the double quote both come out as an escaped
        // apostrophe, and the newline comes out as backslash-n.
        assertEquals("it\\'s\\n\\'\\'", WSEscape.escapeJScript("it's\n\"&#10"));
        // A space becomes %20 and a plus becomes %2B, and the next line checks that unescapeUrl
        // turns that result back into the input.
        assertEquals("a%20b%2Bc", WSEscape.escapeUrl("a b+c"));
        assertEquals("a b+c", WSEscape.unescapeUrl("a%20b%2Bc"));
        assertEquals("it''s", WSEscape.escapeSQL("it's"));
        // filterFilename drops the slash and the space and keeps the rest in order.
        assertEquals("abc.txt", WSEscape.filterFilename("a/b c.txt"));
        // When nothing usable is left, adaptFilename falls back to "newfile".
        assertEquals("newfile", WSEscape.adaptFilename("//"));
        // the fuller copy in wssdk/ui gives the same, and more
        assertEquals(html, com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSEscape.escapeHtml("<a href=\"x\">&'\u0080</a>"));
        assertEquals("it\\'s\\n\\'\\'", com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSEscape.escapeJScript("it's\n\"&#10"));
        // The ui copy of adaptFilename replaces the space with an underscore instead of dropping
        // it.
        assertEquals("my_file.txt", com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSEscape.adaptFilename("my file.txt"));
        // escapeNonTagXml leaves the tags as markup and escapes only the ampersand and the
        // apostrophe in the text between them.
        assertEquals("<b>&amp;&apos;</b>", com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSEscape.escapeNonTagXml("<b>&'</b>"));
        assertEquals("<a> & \"'", WSUnescape.unescapeXml("&lt;a&gt; &amp; &quot;&apos;"));
    }

    @Test
    public void mend18_unescapeXmlDecodesAmpLast() {
        // "&amp;quot;" must decode to the text "&quot;" and not to a quote character, so the "&"
        // made from &amp; cannot join the text after it into a second entity.
        assertEquals("&quot;", WSUnescape.unescapeXml("&amp;quot;"));
    }

    @Test
    public void j45_wsXmlUtilsLoadQueryEditAndWriteXml() throws Exception {
        // The second a element holds the text u followed by an empty child element i.
        Document doc = WSXMLUtils.loadXML(new ByteArrayInputStream("<r><a x=\"1\">t</a><a x=\"2\">u<i/></a></r>".getBytes("UTF-8")));
        Element root = doc.getDocumentElement();
        // getNodeByTagName finds the a element whose x attribute is "2", and getValueOfNode gives
        // its text "u" without the i child.
        assertEquals("u", WSXMLUtils.getValueOfNode(WSXMLUtils.getNodeByTagName(root, "a", "x", "2")));
        // No a element has x="3", so the lookup gives null.
        assertNull(WSXMLUtils.getNodeByTagName(root, "a", "x", "3"));
        // getTagAsText gives the inner markup of root without root's own tag.
        assertEquals("<a x=\"1\">t</a><a x=\"2\">u<i/></a>", WSXMLUtils.getTagAsText(root));
        // The value is parsed as markup. Afterwards the first a holds the text v and an element b,
        // and the second a is left empty.
        WSXMLUtils.setEntityValueByTagName(root, "a", "v<b/>");
        assertEquals("<a x=\"1\">v<b/></a><a x=\"2\"/>", WSXMLUtils.getTagAsText(root));
        // Sets the text of the b element made by the previous call.
        WSXMLUtils.setTextValueByTagName(root, "b", "w");
        // convertXMLToString includes the root tag itself and ends with a newline. Only the tail
        // is compared, so whatever is written before the root is not checked here.
        assertTrue(WSXMLUtils.convertXMLToString(root).endsWith("<r><a x=\"1\">v<b>w</b></a><a x=\"2\"/></r>\n"));
        // an AIS node and a file load alike
        Document node = WSXMLUtils.loadXML(store.node("/Customization/emailMessage.xml"));
        Document file = WSXMLUtils.loadXML(store.aisFile("/Customization/emailMessage.xml"));
        assertEquals("messages", node.getDocumentElement().getTagName());
        // Both loads must serialise to the same text.
        assertEquals(WSXMLUtils.convertXMLToString(node.getDocumentElement()), WSXMLUtils.convertXMLToString(file.getDocumentElement()));
    }

    @Test
    public void mend17_getValueByTagNameGivesTheElementText() throws Exception {
        Document doc = WSXMLUtils.loadXML(new ByteArrayInputStream("<r><a>t</a></r>".getBytes("UTF-8")));
        // getValueByTagName gives the text of the child element named a.
        assertEquals("t", WSXMLUtils.getValueByTagName(doc.getDocumentElement(), "a"));
    }

    @Test
    public void mend16_loadWithACustomResolverIsNamespaceAware() throws Exception {
        // The resolver lambda returns null for every entity. The assertion checks that the default
        // namespace is kept, which needs a namespace-aware parser.
        Document doc = WSXMLUtils.loadXML(new StringReader("<r xmlns=\"urn:x\"/>"), (publicId, systemId) -> null);
        assertEquals("urn:x", doc.getDocumentElement().getNamespaceURI());
    }

    @Test
    public void mend46_49_invalidContentKeepsTheTagAndAttributeValuesAreEscaped() throws Exception {
        // The attribute value holds three escaped entities: a quote, an ampersand and a less-than
        // sign.
        Element root = WSXMLUtils.loadXML(new StringReader("<r><a x=\"&quot;&amp;&lt;\">t</a></r>")).getDocumentElement();
        // The value cannot be parsed as markup, so the element keeps its old content, and when it
        // is written out its attribute is escaped again.
        WSXMLUtils.setEntityValueByTagName(root, "a", "<unclosed");
        assertEquals("<a x=\"&quot;&amp;&lt;\">t</a>", WSXMLUtils.getTagAsText(root));
    }

    @Test
    public void j46_sendEmailSendsOneNotificationPerToAndCc() {
        // One attachment, which every notification must carry.
        File[] attachments = {store.aisFile("/Customization/emailMessage.xml")};
        TestHost.asAdmin(ctx -> {
            // One To address, one CC address, the admin user as sender, then the subject, the text
            // body and the HTML body.
            EmailMessage msg = new EmailMessage("to@example.org", new String[]{"cc@example.org"}, ctx.getUser(), "S", "B", "<p>B</p>");
            msg.setAttachments(attachments);
            EmailHelper.sendEmail(ctx, msg);
            return null;
        });
        // One notification per address, the To address first and then the CC address. Each carries
        // the text body and the same attachments.
        assertEquals(2, store.notifications.size());
        assertEquals("to@example.org", store.notifications.get(0).to);
        assertEquals("cc@example.org", store.notifications.get(1).to);
        assertEquals("B", store.notifications.get(1).body);
        assertArrayEquals(attachments, store.notifications.get(1).attachments);
    }

    @Test
    public void j46_sendEmailRejectsABadAddressAndValidatesFormat() {
        try {
            // "nobody" has no domain, so sendEmail throws before it sends anything.
            TestHost.asAdmin(ctx -> { EmailHelper.sendEmail(ctx, new EmailMessage("nobody", ctx.getUser(), "S", "B")); return null; });
            fail();
        } catch (WSRuntimeException e) {
            assertEquals("Invalid e-mail address: nobody", e.getMessage());
        }
        assertTrue(store.notifications.isEmpty());
        assertTrue(EmailHelper.validateEmailAddress("a.b@example.org"));
        // A host without a dot in it and a '<' in the local part both fail validation.
        assertFalse(EmailHelper.validateEmailAddress("a@localhost"));
        assertFalse(EmailHelper.validateEmailAddress("a<b@example.org"));
    }

    @Test
    public void j47_emailParserReadsTheTemplateParts() throws Exception {
        // The config directory is looked up through a context, so the template file is resolved
        // under admin.
        File template = TestHost.asAdmin(ctx -> new File(WSUtils.getConfigDirectory(ctx), "emailMessage.xml"));
        EmailParser email = new EmailParser(template);
        try {
            // The getters throw until loadMessageType has picked a message.
            email.getTo();
            fail("no message type loaded yet");
        } catch (WSRuntimeException expected) {
        }
        email.loadMessageType("default");
        assertEquals("user@example.org", email.getTo());
        assertEquals("copy@example.org", email.getCC());
        assertEquals("admin", email.getFromUser());
        // The %%NAME%% placeholders come back as they are written in the template; the parser does
        // not fill them in.
        assertEquals("Project %%PROJECT_NAME%%", email.getSubject());
        assertEquals("Project %%PROJECT_NAME%% (%%LOCALE%%) is done. %%TXT_VAR%", email.getBody("text"));
        assertEquals("<p>Project %%PROJECT_NAME%% (%%LOCALE%%) is done. %%HTML_VAR%</p>", email.getBody("html"));
        assertEquals(0, email.getAttachmentAttributes().length);
        // getHeader and getFooter below are called with null.
        assertEquals("no", email.getType());
        assertEquals("Projects:", email.getHeader(null));
        assertEquals("End of list.", email.getFooter(null));
    }
}
