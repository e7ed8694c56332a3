/*
 * Checks the WSServletUtils request helpers against a test request built from name/value pairs,
 * where a repeated name gives several values. The required variants throw WSRuntimeException on a
 * missing or malformed value, and the optional ones give null or -1. getMultipartFile turns a path
 * stored in a session attribute into a File and removes the attribute, unless it is told not to.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSRuntimeException;
import org.junit.Test;
import testsupport.TestHost;

import javax.servlet.http.HttpServletRequest;
import java.io.File;

import static com.peltetec.ws.integration.profserv.commons.wssdk.WSServletUtils.*;
import static org.junit.Assert.*;

/** J54: request parameters and the uploaded file the host keeps in the session. */
public class WSServletUtilsTest {

    @Test
    public void j54_parameterValuesAndUploadedFile() throws Exception {
        // "loc" is posted twice, so it has two values.
        HttpServletRequest req = TestHost.request("id", "42", "loc", "2", "loc", "3", "bad", "x");
        assertEquals(42, getRequiredIntParameter(req, "id"));
        assertEquals("x", getRequiredParameter(req, "bad"));
        assertArrayEquals(new String[]{"2", "3"}, getRequiredParameters(req, "loc"));
        // Several values are joined with a comma and no space, a single value comes back as it is,
        // and a missing name gives null.
        assertEquals("2,3", getParameterValues(req, "loc"));
        assertEquals("42", getParameterValues(req, "id"));
        assertNull(getParameterValues(req, "none"));
        // A value that is not a number and a missing one both give -1.
        assertEquals(-1, getIntParameter(req, "bad"));
        assertEquals(-1, getIntParameter(req, "none"));
        File up = File.createTempFile("upload", ".txt");
        req.getSession().setAttribute("uploadedFile", up.getAbsolutePath());
        // With false the attribute is read and kept; the two-argument form reads it and removes
        // it, so the third call gives null.
        assertEquals(up, getMultipartFile(req, "uploadedFile", false));
        assertEquals(up, getMultipartFile(req, "uploadedFile"));
        assertNull("read once, then removed", getMultipartFile(req, "uploadedFile"));
    }

    @Test
    public void j54_missingOrMalformedRequiredParameterThrows() {
        HttpServletRequest req = TestHost.request("bad", "x");
        for (Runnable r : new Runnable[]{() -> getRequiredParameter(req, "none"), () -> getRequiredIntParameter(req, "bad"),
                () -> getRequiredIntParameter(req, "none"), () -> getRequiredParameters(req, "none")}) {
            // Each Runnable is wrapped in a lambda so assertThrows checks each call on its own.
            assertThrows(WSRuntimeException.class, () -> r.run());
        }
        // The path names a file that does not exist, so the helper gives null.
        req.getSession().setAttribute("uploadedFile", new File("/no/such/upload").getPath());
        assertNull(getMultipartFile(req, "uploadedFile"));
        assertNull("removed even when unreadable", req.getSession().getAttribute("uploadedFile"));
    }
}
