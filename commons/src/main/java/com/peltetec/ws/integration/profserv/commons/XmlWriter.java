/*
 * Wraps a DOM Document and serializes its root element with the Xerces XMLSerializer, indented,
 * without line wrapping and with whitespace preserved. The Writer and OutputStream overloads set
 * up the same format. serializeXmlToString and serializeXmlToBytes pass an in-memory sink to those
 * overloads and return its contents.
 */
package com.peltetec.ws.integration.profserv.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Category;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

/**
 * A utility class for writing to an XML stream
 *
 */
public class XmlWriter {
    /**
     * Held by reference, so each call serializes the document as it is at that moment.
     */
    private Document doc;
    private static final Category log =
            Category.getInstance(XmlWriter.class.getName());

    public XmlWriter(Document doc) {
        this.doc = doc;
    }

    public void serializeXmlToStream(Writer writer) throws IOException {

        // A line width of 0 turns off wrapping, so indentation is the only layout change and long
        // text stays on one line.
        OutputFormat format = new OutputFormat();
        format.setIndenting(true);
        format.setLineWidth(0);
        format.setPreserveSpace(true);
        format.setStandalone(false);
        XMLSerializer serializer = new XMLSerializer(writer,
                format);
        serializer.asDOMSerializer();
        // Only the document element's subtree is passed, not the Document node itself.
        serializer.serialize(doc.getDocumentElement());

    }

    /**
     * Same format as the Writer overload; the stream is not closed here, so the caller keeps
     * ownership of it.
     */
    public void serializeXmlToStream(OutputStream stream) throws IOException {

        OutputFormat format = new OutputFormat();
        format.setIndenting(true);
        format.setLineWidth(0);
        format.setPreserveSpace(true);
        format.setStandalone(false);
        XMLSerializer serializer = new XMLSerializer(stream,
                format);
        serializer.asDOMSerializer();
        serializer.serialize(doc.getDocumentElement());


    }


    public String serializeXmlToString() throws IOException {

        StringWriter sw = new StringWriter();
        serializeXmlToStream(sw);
        // Closing a StringWriter has no effect, so the buffer stays readable afterward.
        sw.close();
        return sw.getBuffer().toString();

    }

    public byte[] serializeXmlToBytes() throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        serializeXmlToStream(bos);
        // Closing a ByteArrayOutputStream has no effect; toByteArray still returns everything
        // written.
        bos.close();
        return bos.toByteArray();

    }



}
