package com.peltetec.ws.integration.profserv.commons.wssdk;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Small XML helpers: DOM loading, XPath queries and serialization
 */
public class XML {

    /**
     * Parses the input into a DOM. The parser is not namespace aware, so an XPath step such as
     * translateRule also matches the prefixed element its:translateRule.
     */
    public static Document load(InputSource in)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        return factory.newDocumentBuilder().parse(in);
    }

    /**
     * All nodes the XPath selects from ctx; an empty list when nothing matches.
     */
    public static NodeList getNodes(Node ctx, String xpath) throws XPathExpressionException {
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, ctx, XPathConstants.NODESET);
    }

    /**
     * The text value of the first node the XPath selects from ctx, or null when nothing matches.
     */
    public static String getField(Node ctx, String xpath) throws XPathExpressionException {
        Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, ctx, XPathConstants.NODE);
        return node == null ? null : node.getTextContent();
    }

    /**
     * The whole document as text, written as is by an identity transform.
     */
    public static String getRequestXML(Document doc) throws IOException {
        try {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
