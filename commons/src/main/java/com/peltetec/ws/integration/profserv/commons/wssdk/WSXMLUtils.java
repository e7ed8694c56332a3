package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.ws.integration.profserv.commons.XmlWriter;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This is XML Utilities class that would handle most common functionalities with XML Data
 */
public class WSXMLUtils {
    /**
     * Initialize logger object
     */
    private static final Category log = Category.getInstance(WSXMLUtils.class.getName());

    /*
     * The following methods would load XML Document from the specified input
     *
     * @param is Input Stream to load XML Document from
     * @param reader Reader to load XML Document from
     * @param node AIS Node to load XML Document from
     * @param file File to load XML Document from
     * @param fileName Filename to load XML Document from
     *
     * @return Loaded XML Document object
     *
     * @throws java.io.IOException Thrown if XML Document can't be loaded for some reason
     */
    public static Document loadXML(InputStream is)
            throws IOException {
        // The caller keeps ownership of the stream and must close it. Passing no resolver means
        // external entities are not resolved.
        return loadXML(is, null);
    }

    public static Document loadXML(Reader reader)
            throws IOException {
        return loadXML(reader, null);
    }

    public static Document loadXML(WSNode node)
            throws IOException {
        return loadXML(node, null);
    }

    public static Document loadXML(File file)
            throws IOException {
        return loadXML(file, null);
    }

    public static Document loadXML(String fileName)
            throws IOException {
        return loadXML(fileName, null);
    }

    public static Document loadXML(InputStream is, EntityResolver customResolver)
            throws IOException {
        // Bytes are always decoded as UTF-8 here. The parser receives characters, so an encoding
        // named in the XML declaration does not change the decoding.
        return loadXML(new InputStreamReader(is, "UTF-8"), customResolver);
    }

    public static Document loadXML(Reader reader, EntityResolver customResolver)
            throws IOException {
        return loadXMLInternal(new InputSource(reader), customResolver);
    }

    /**
     * The node's stream is decoded as UTF-8, like the InputStream overload. The reader is closed in
     * finally, and that also closes the node's stream, even when parsing fails.
     */
    public static Document loadXML(WSNode node, EntityResolver customResolver) throws IOException {
        Reader reader = null;
        try {
            reader = new InputStreamReader(node.getInputStream(), "UTF-8");
            return loadXML(reader, customResolver);
        } catch (WSAisException e) {
            throw new IOException("Can't load AIS node");
        } catch (IOException e) {
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

    }

    /**
     * The file is decoded as UTF-8, like the InputStream overload. The reader is closed in finally
     * whether parsing succeeds or throws.
     */
    public static Document loadXML(File file, EntityResolver customResolver) throws IOException {
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            return loadXML(reader, customResolver);
        } catch (IOException e) {
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static Document loadXML(String fileName, EntityResolver customResolver)
            throws IOException {
        return loadXML(new File(fileName), customResolver);
    }

    /**
     * A new factory is built on every call, so settings never carry over between calls. A parse or
     * configuration failure is logged and surfaces as an IOException. An IOException from the
     * source is rethrown unchanged.
     */
    private static Document loadXMLInternal(InputSource is, EntityResolver customResolver)
            throws IOException {
        Document document = null;
        DocumentBuilderFactory factory = DocumentBuilderFactoryImpl.newInstance();
        try {
            // Without a custom resolver, external entities are not resolved
            if (customResolver == null) {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } else {
                factory.setValidating(true);
                factory.setNamespaceAware(true);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            if (customResolver != null) {
                builder.setEntityResolver(customResolver);
            }
            document = builder.parse(is);
        } catch (Exception e) {
            log.error("XML Error", e);
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException("Error loading XML file " + e);
            }
        }
        return document;
    }

    /**
     * This would return first occurance of XML Tag with specified name from XML Document
     *
     * @param xml XML Document to find tag in
     * @param tagName Name of the tag to find
     * @return First occurance of tag in XML
     */
    public static Node getNodeByTagName(Element xml, String tagName) {
        return getNodeByTagName(xml, tagName, null, null);
    }

    /**
     * This would return first occurance of specified attribute with value of XML Tag with specified name from XML Document
     *
     * @param xml XML Document to find tag in
     * @param tagName Name of the tag to find
     * @param attributeName Name of the parameter to examine
     * @param attrbuteValue Value of attribute to find
     * @return First occurance of specified attribute with value of XML Tag with specified name from XML Document
     */
    public static Node getNodeByTagName(Element xml, String tagName, String attributeName, String attrbuteValue) {
        // Returns null when the tag is absent, when no element has the wanted attribute value, or
        // on any exception, for example a null attrbuteValue with a non-null attributeName.
        // Matches come from all descendants in document order, not only direct children.
        try {
            if ((xml.getElementsByTagName(tagName) != null) && (xml.getElementsByTagName(tagName).getLength() != 0)) {
                NodeList matches = xml.getElementsByTagName(tagName);
                if (attributeName == null) {
                    // With no attributeName, attrbuteValue is ignored and the first match wins.
                    return matches.item(0);
                } else {
                    for (int x = 0; x < matches.getLength(); x++) {
                        // An element without the attribute yields null here and never matches.
                        if (attrbuteValue.equals(getAttributeOfElement(matches.item(x), attributeName))) {
                            return matches.item(x);
                        }
                    }
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static String getValueByTagName(Element xml, String tagName) {
        // Throws NullPointerException when no element has the tag.
        return getValueOfNode(xml.getElementsByTagName(tagName).item(0));
    }

    public static String getValueOfNode(Node node) {
        // Only the first child is read: for content "a<b/>c" this returns "a". Throws when the
        // node has no children.
        return node.getChildNodes().item(0).getNodeValue();
    }

    /**
     * Returns node contents as text with nested nodes too
     *
     * @param topNode Node to convert to text
     *
     * @return String of Node contents
     */
    public static String getTagAsText(Node topNode) {
        // Only the children are rendered, not topNode's own tag. For <r><a x="1">t</a><b/></r> the
        // result is <a x="1">t</a><b/>. The result is trimmed, so outer whitespace from text nodes
        // is lost.
        if (topNode == null) {
            return "";
        }
        NodeList nl = topNode.getChildNodes();
        StringBuffer strBuf = new StringBuffer(2048);
        for (int n = 0; n < nl.getLength(); n++) {
            Node node = nl.item(n);
            boolean alreadySet = false;
            if (node.hasChildNodes()) {
                alreadySet = true;
                strBuf.append("<").append(node.getNodeName()).append(getNodeAttributes(node)).append(">");
                strBuf.append(getTagAsText(node));
                strBuf.append("</").append(node.getNodeName()).append(">");
            }
            if (!alreadySet) {
                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        strBuf.append("<").append(node.getNodeName()).append(getNodeAttributes(node)).append("/>");
                        break;
                    case Node.TEXT_NODE:
                        // Text is escaped, but CDATA content is written as-is, without the CDATA
                        // markers.
                        strBuf.append(WSEscape.escapeXml(node.getNodeValue()));
                        break;
                    case Node.CDATA_SECTION_NODE:
                        strBuf.append(node.getNodeValue());
                        break;
                    case Node.COMMENT_NODE:
                        strBuf.append("<!--").append(node.getNodeValue()).append("-->");
                        break;
                    default:
                        strBuf.append(node.getNodeType());
                }
            }
        }
        return strBuf.toString().trim();
    }

    /**
     * Each attribute gets a leading space: attributes a=1 and b=2 give ' a="1" b="2"'. Values are
     * escaped, and the result is empty when there are none.
     */
    private static String getNodeAttributes(Node node) {
        StringBuffer strBuf = new StringBuffer(1024);
        node.getNodeName();
        NamedNodeMap attrs = node.getAttributes();
        for (int a = 0; a < attrs.getLength(); a++) {
            Node attrNode = attrs.item(a);
            String attrName = attrNode.getNodeName();
            String attrVal = attrNode.getNodeValue();
            strBuf.append(" ").append(attrName).append("=\"").append(WSEscape.escapeXml(attrVal)).append("\"");
        }
        return strBuf.toString();
    }

    /**
     * Sets the entity value stored under tag in some XML Document
     *
     * @param xml XML Document to set the values in
     * @param tagName Name of the tag to retrieve
     * @param content Value represented as XML to put under specified tag
     */
    public static void setEntityValueByTagName(Element xml, String tagName, String content) {
        StringReader strReader = null;
        // Wrapping lets content be plain text or several top-level nodes, but it must be
        // well-formed once wrapped. For tag "t" and content "x<b/>", the text parsed is
        // <t>x<b/></t>.
        content = "<" + tagName + ">" + content + "</" + tagName + ">";
        try {
            // Clearing happens after parsing, so invalid content leaves every matching tag as it was.
            // Every match is emptied, but only the first receives the new nodes.
            strReader = new StringReader(content);
            Document doc = loadXML(strReader);
            clearAllTags(xml.getElementsByTagName(tagName));
            Element elem = doc.getDocumentElement();
            NodeList nl = elem.getChildNodes();
            for (int x = 0; x < nl.getLength(); x++) {
                // Nodes from the temporary document must be imported before appending, or the DOM
                // raises WRONG_DOCUMENT_ERR. Importing copies them, so nl keeps its length during
                // the loop.
                Node importedNode = xml.getOwnerDocument().importNode(nl.item(x), true);
                xml.getElementsByTagName(tagName).item(0).appendChild(importedNode);
            }
        } catch (IOException e) {
            log.error("Invalid content: ", e);
        } finally {
            try {
                if (strReader != null) {
                    strReader.close();
                }
            } catch (Exception e) {
                log.error("Can't close stream: ", e);
            }
        }
    }

    /**
     * Every match is emptied, but only the first gets the text. Throws when no element has the
     * tag. Null content becomes an empty text node.
     */
    public static void setTextValueByTagName(Element xml, String tagName, String content) {
        clearAllTags(xml.getElementsByTagName(tagName));
        if (content == null) {
            content = "";
        }
        xml.getElementsByTagName(tagName).item(0).appendChild(xml.getOwnerDocument().createTextNode(content));
    }

    /**
     * Only the listed nodes' contents are removed; the nodes themselves stay in place.
     */
    public static void clearAllTags(NodeList list) {
        Node child;
        for (int x = 0; x < list.getLength(); x++) {
            child = list.item(x);
            if (child.hasChildNodes()) {
                removeAllChildren(child);
            }
        }
    }

    /**
     * Empties each direct child of xml while keeping the children. Text children have no children,
     * so they remain.
     */
    public static void clearAllTags(Element xml) {
        clearAllTags(xml.getChildNodes());
    }

    public static void removeAllChildren(Node node) {
        // The list is live, so item(0) is always the next remaining child and the loop ends when
        // none are left. Descendants are cleared before their parent is removed.
        NodeList nl = node.getChildNodes();
        while (nl.getLength() > 0) {
            if (nl.item(0).hasChildNodes()) {
                removeAllChildren(nl.item(0));
            }
            node.removeChild(nl.item(0));
        }
    }

    /**
     * Returns null when the attribute is missing or the node has no attribute map.
     */
    public static String getAttributeOfElement(Node elementNode, String attribute) {
        try {
            return elementNode.getAttributes().getNamedItem(attribute).getNodeValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serializes the whole owner document, not just the given element; the bytes and writer
     * variants do the same.
     */
    public static String convertXMLToString(Element assetXML)
            throws IOException {
        XmlWriter xmlWriter = new XmlWriter(assetXML.getOwnerDocument());
        return xmlWriter.serializeXmlToString();
    }

    public static byte[] convertXMLToBytes(Element assetXML)
            throws IOException {
        XmlWriter xmlWriter = new XmlWriter(assetXML.getOwnerDocument());
        return xmlWriter.serializeXmlToBytes();
    }

    public static void convertXMLToWriter(Element assetXML, Writer writer)
            throws IOException {
        XmlWriter xmlWriter = new XmlWriter(assetXML.getOwnerDocument());
        xmlWriter.serializeXmlToStream(writer);
    }
}
