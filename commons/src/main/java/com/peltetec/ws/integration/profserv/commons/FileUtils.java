package com.peltetec.ws.integration.profserv.commons;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Category;

/**
 * Utilities for reading, copying and closing files, streams and readers
 * 
 */
public class FileUtils {

	/** Buffer size for reading/writing */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * log4j Logger
	 */
	private static final Category log = Category.getInstance(FileUtils.class);

	/**
	 * Closes a stream, reader or writer. Null does nothing; an IOException is logged, not thrown.
	 */
	public static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			log.warn("Failed to close " + c, e);
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text. The stream is left open; the caller closes it.
	 */
	public static String getStreamAsString(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads the whole reader into a String and closes the reader.
	 */
	public static String getReaderAsString(Reader r) throws IOException {
		try {
			StringWriter sw = new StringWriter();
			copyReader(r, sw);
			return sw.toString();
		} finally {
			close(r);
		}
	}

	/**
	 * Copies all characters from in to out and flushes out. Neither is closed.
	 */
	public static void copyReader(Reader in, Writer out) throws IOException {
		char[] buffer = new char[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	/**
	 * Copies src to dest byte by byte; an existing dest is overwritten.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes the whole stream into dest, overwriting it. The output is closed, the input is not.
	 */
	public static void streamToFile(InputStream in, File dest) throws IOException {
		OutputStream out = new FileOutputStream(dest);
		try {
			in.transferTo(out);
		} finally {
			out.close();
		}
	}

	/**
	 * Copies all bytes of src into out and flushes out. The output is left open.
	 */
	public static void fileToStream(File src, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			in.transferTo(out);
			out.flush();
		} finally {
			in.close();
		}
	}

	/**
	 * The text after the last '.' of the path's last segment, without the dot; "" if there is none.
	 * Example: /a/b.c/d.XML gives XML.
	 */
	public static String getExtension(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The last segment of the path, after the final '/' or '\'.
	 */
	public static String getFileName(String path) {
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(sep + 1);
	}
}
