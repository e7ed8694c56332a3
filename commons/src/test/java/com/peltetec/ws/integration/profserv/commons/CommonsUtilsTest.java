/*
 * Checks the commons helpers on concrete inputs: CSV and JavaScript literal conversions, literal
 * text replacement and regex escaping, the two XML writers, and zip building, reading and
 * extraction. Most tests need no host. The zip tests write to temporary folders, and one adds
 * entries through WSZipUtils inside an administrator context before reading them back with
 * ZipUtils.
 */
package com.peltetec.ws.integration.profserv.commons;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSZipUtils;
import host.Store;
import org.junit.Test;
import org.w3c.dom.Document;
import testsupport.TestHost;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Stream;

import static org.junit.Assert.*;

/** J39-J42: CSV and JS conversions, literal replacement and escaping, XML writers, zip files. */
public class CommonsUtilsTest {
    @Test
    public void j39_collectionUtilsConvertCsvCollectionsAndJsLiterals() {
        // Entries are trimmed and empty ones are dropped, so a, b,,c gives three items.
        assertArrayEquals(new String[]{"a", "b", "c"}, CollectionUtils.csvToArray("a, b,,c"));
        assertEquals(List.of("a", "b"), CollectionUtils.csvToList("a,b"));
        // The entry bad has no equals sign and is skipped; the order a then b is kept, which the
        // CSV comparison below relies on.
        Map map = CollectionUtils.csvToMap("a=1,bad,b=2");
        assertEquals("a=1,b=2", CollectionUtils.mapToCsv(map));
        // reverseMap swaps keys and values, giving 1=a,2=b.
        assertEquals("1=a,2=b", CollectionUtils.mapToCsv(CollectionUtils.reverseMap(map)));
        // Passing true puts a space after each comma.
        assertEquals("a, b", CollectionUtils.arrayToCsv(new String[]{"a", "b"}, true));
        assertEquals("1,2", CollectionUtils.listToCsv(List.of(1, 2)));
        // With a name the array becomes a var statement; strings are quoted with single quotes,
        // while map values get double quotes and a tab indent.
        assertEquals("var a = [ 1,2 ];", CollectionUtils.getJSArray(new Integer[]{1, 2}, "a"));
        assertEquals("[ 'p','q' ]", CollectionUtils.getJSArray(new String[]{"p", "q"}));
        assertEquals("var m = {\n\t'a' : \"1\"\n}\n", CollectionUtils.getJSMap(Map.of("a", "1"), "m"));
    }

    @Test
    public void j40_regexHelperReplacesLiterallyAndEscapesSpecialChars() {
        // The variable is matched literally, so $N is not read as a regex, and every occurrence is
        // replaced.
        assertEquals("Hi Ann, Ann.", RegexHelper.replaceVariable("Hi $N, $N.", "$N", "Ann"));
        // Inserted text is not searched again: aXa gives abXab, with the new a left alone.
        assertEquals("abXab", RegexHelper.replaceVariable("aXa", "a", "ab"));
        // A null value leaves the text unchanged.
        assertEquals("Hi $N", RegexHelper.replaceVariable("Hi $N", "$N", null));
        // Each regex metacharacter gets a backslash: $, {, }, . and *.
        assertEquals("\\$\\{a\\}\\.\\*", RegexHelper.escapeSpecialChars("${a}.*"));
    }

    @Test
    public void mend19_escapeSpecialCharsKeepsNonAsciiText() {
        // Letters outside ASCII pass through unescaped; only the dot gets a backslash.
        assertEquals("\u00e9\\.x", RegexHelper.escapeSpecialChars("\u00e9.x"));
    }

    @Test
    public void j41_xmlWritersWriteTheDocumentKeepingItsWhitespace() throws Exception {
        // preserveSpace wins over indenting in the serializer: the document's own layout is written as it is
        String text = "<r>\n  <a x=\"1\">t\u00e9</a><b/>\n</r>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // The expected output is the XML declaration naming UTF-8, a newline, the original text
        // and a final newline; the byte form is that same text in UTF-8, and the attribute-order
        // writer gives the same result, since no element here has more than one attribute.
        String xml = new XmlWriter(doc).serializeXmlToString();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text + "\n", xml);
        assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), new XmlWriter(doc).serializeXmlToBytes());
        assertEquals(xml, new XmlWriterWithAttributeOrder(doc).serializeXmlToString());
        assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), new XmlWriterWithAttributeOrder(doc).serializeXmlToBytes());
    }

    @Test
    public void j42_zipUtilsAddReplaceReadAndExtract() throws Exception {
        Store store = TestHost.fresh();
        File zip = new File(store.temporaryDirectory(), "kit.zip");
        File added = new File(store.temporaryDirectory(), "b.txt");
        Files.writeString(added.toPath(), "bee");
        TestHost.asAdmin(ctx -> {
            try {
                // kit.zip does not exist yet, so the first add creates it.
                WSZipUtils.addToZipFile(ctx, zip, "a.txt", "one".getBytes());
                // Adding a.txt again replaces its content, so reading it gives two, not one.
                WSZipUtils.addToZipFile(ctx, zip, "a.txt", "two".getBytes());
                // A file is stored under its own name, b.txt.
                WSZipUtils.addToZipFile(ctx, zip, new File[]{added});
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("two", new String(ZipUtils.readFromZip(zip, "a.txt")));
        // An entry that is not in the zip reads as null, not as an exception.
        assertNull(ZipUtils.readFromZip(zip, "c.txt"));
        File out = Files.createTempDirectory("unzip").toFile();
        // Extraction returns the written files in entry order, a.txt then b.txt, so files[1] is
        // b.txt.
        File[] files = ZipUtils.readAllFromZip(zip, out);
        assertEquals(List.of(new File(out, "a.txt"), new File(out, "b.txt")), Arrays.asList(files));
        assertEquals("bee", Files.readString(files[1].toPath()));
    }

    @Test
    public void mend26_53_readingAndLookingUpCloseTheZip() throws Exception {
        File tmp = Files.createTempDirectory("zip").toFile();
        File zip = new File(tmp, "r.zip");
        ZipUtils.addToZipFile(zip, "a.txt", "a".getBytes(), tmp);
        assertEquals("a", new String(ZipUtils.readFromZip(zip, "a.txt")));
        // getFilePath gives the entry's path inside the zip, here just a.txt.
        assertEquals("a.txt", new ZipUtils().getFilePath(zip, "a.txt"));
        // Each link in /proc/self/fd points at a file this process has open; no link may point at
        // the zip, so reading an entry and looking up its path must both have closed it. This
        // check needs a Linux /proc.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            Path real = zip.toPath().toRealPath();
            assertFalse(fds.anyMatch(fd -> {
                try {
                    // A descriptor can close while the list is read; a failed link read counts as
                    // no match.
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }

    @Test
    public void mend16_flatExtractionListsOnlyTheFiles() throws Exception {
        File tmp = Files.createTempDirectory("zip").toFile();
        File zip = new File(tmp, "d.zip");
        // An entry whose name ends with / and holds no bytes is a directory entry.
        ZipUtils.addToZipFile(zip, "d/", new byte[0], tmp);
        ZipUtils.addToZipFile(zip, "d/x.txt", "x".getBytes(), tmp);
        File flat = new File(tmp, "flat"), deep = new File(tmp, "deep");
        flat.mkdir();
        deep.mkdir();
        // With false the entries are extracted flat: only x.txt is returned, placed straight in
        // the target folder, while the default keeps the d/ path and lists the directory entry as
        // well.
        assertEquals(List.of(new File(flat, "x.txt")), Arrays.asList(ZipUtils.readAllFromZip(zip, flat, false)));
        assertEquals(List.of(new File(deep, "d/"), new File(deep, "d/x.txt")), Arrays.asList(ZipUtils.readAllFromZip(zip, deep)));
    }
}
