// Stand-in for the host SDK's WSFilterService: the host's own filter for one configuration; segments XML text plainly (see README: stubs/).
package com.peltetec.wssdk.linguistic;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.filter.WSSegmentWriter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.Reader;

public class WSFilterService {
    /** Reads the whole XML text; each non-blank text run outside translate="no" becomes a segment. */
    public void filter(WSSegmentWriter writer, Reader reader) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(reader)).getDocumentElement();
            walk(root, true, writer);
        } catch (Exception e) {
            throw new IOException("Cannot filter: " + e.getMessage(), e);
        }
    }

    private void walk(Node node, boolean translate, WSSegmentWriter writer) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String t = ((Element) node).getAttribute("translate");
            if (!t.isEmpty()) translate = !"no".equals(t);
            writer.writeMarkup("<" + node.getNodeName() + ">");
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) walk(c, translate, writer);
        } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            String text = node.getNodeValue().trim();
            if (text.isEmpty()) return;
            if (translate) writer.writeSegment(text);
            else writer.writeMarkup(text);
        }
    }

    /** XML-escapes the text. */
    public String escapeSegmentText(WSContext context, String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Markup is kept as it is. */
    public String escapeSegmentMarkup(WSContext context, String markup) { return markup; }
}
