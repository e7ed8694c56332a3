/*
 * Serializes a held DOM Document's root element with the same Xerces settings as XmlWriter:
 * indented, no line wrapping, whitespace kept and not marked standalone. The string and byte
 * variants write into in-memory buffers through the stream overloads and return their contents.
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

public class XmlWriterWithAttributeOrder {
	/**
	 * Stored by reference, so later DOM changes show up in the next serialization.
	 */
	private Document doc;
	private static final Category log = Category.getInstance(XmlWriterWithAttributeOrder.class.getName());

	public XmlWriterWithAttributeOrder(Document doc) {
		this.doc = doc;

	}

	/**
	 * Leaves the writer open; the caller owns it.
	 */
	public void serializeXmlToStream(Writer writer) throws IOException {

        OutputFormat format = new OutputFormat();
        format.setIndenting(true);
        format.setLineWidth(0);
        format.setPreserveSpace(true);
        format.setStandalone(false);
        XMLSerializer serializer = new XMLSerializer(writer, format);
        serializer.asDOMSerializer();
        serializer.serialize(doc.getDocumentElement());

	}
	
	/**
	 * Same format as the Writer overload, writing to the byte stream, which is also left open.
	 */
	public void serializeXmlToStream(OutputStream stream) throws IOException{
		
        OutputFormat format = new OutputFormat();
        format.setIndenting(true);
        format.setLineWidth(0);
        format.setPreserveSpace(true);
        format.setStandalone(false);
        XMLSerializer serializer = new XMLSerializer(stream, format);
        serializer.asDOMSerializer();
        serializer.serialize(doc.getDocumentElement());

	}	
	
	/**
	 * The StringWriter collects the whole output in memory before it is returned as a string.
	 */
	public String serializeXmlToString() throws IOException{
		
		StringWriter sw = new StringWriter();
		serializeXmlToStream(sw);
		sw.close();
		return sw.getBuffer().toString();
		
	}
	
	/**
	 * Same in-memory approach for bytes; closing a ByteArrayOutputStream does not affect
	 * toByteArray.
	 */
	public byte[] serializeXmlToBytes() throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serializeXmlToStream(bos);
		bos.close();
		return bos.toByteArray();

	}

}
