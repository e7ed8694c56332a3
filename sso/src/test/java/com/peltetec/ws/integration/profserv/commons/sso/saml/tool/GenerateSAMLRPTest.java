/*
 * Runs the metadata tool. main prints a decoded sample SAML response, and generate prints
 * service-provider metadata built from a certificate file at a fixed path. Output is captured from
 * stdout. Checked exceptions are wrapped in RuntimeException so that they fail the test from
 * inside the lambda.
 */
package com.peltetec.ws.integration.profserv.commons.sso.saml.tool;

import org.junit.Test;
import testsupport.SSOTestHost;
import testsupport.TestIdentityProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.*;

/** J37, J83: the metadata tool. */
public class GenerateSAMLRPTest {
    @Test
    public void j37_mainPrintsTheDecodedSampleResponse() {
        String out = SSOTestHost.stdout(() -> {
            try {
                GenerateSAMLRP.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(out, out.startsWith("<samlp:Response ID="));
        assertTrue(out, out.trim().endsWith("</samlp:Response>"));
    }

    @Test
    public void j83_generatePrintsServiceProviderMetadataForTheCertificateFile() throws Exception {
        // the tool reads the certificate file it names (relative to the working folder off Windows)
        File cer = new File("c:/projects/customer/public.cer");
        // Off Windows the path is relative, so a "c:" folder is created in the working folder and
        // must be removed afterwards. On Windows top stays null, and no folders are deleted.
        File top = cer.isAbsolute() ? null : new File("c:");
        cer.getParentFile().mkdirs();
        // The file holds the trusted provider's DER-encoded certificate. The metadata must contain
        // the base64 of these bytes once its whitespace is removed.
        byte[] der = TestIdentityProvider.trusted().certificate().getEncoded();
        Files.write(cer.toPath(), der);
        try {
            String out = SSOTestHost.stdout(() -> {
                try {
                    new GenerateSAMLRP().generate();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertTrue(out, out.startsWith("metadataXML=<?xml"));
            assertTrue(out, out.contains("entityID=\"https://customer.example/ws\""));
            assertTrue(out, out.contains("Location=\"https://customer.example/ws/login?sso\""));
            // The metadata asks for the attributes the sample authorization reads, including
            // userType and id.
            assertTrue(out, out.contains("Name=\"userType\"") && out.contains("Name=\"id\""));
            assertTrue(out, out.replaceAll("\\s", "").contains(Base64.getEncoder().encodeToString(der)));
        } finally {
            // The file goes first, then the folders from the innermost out, because File.delete
            // removes only empty folders.
            cer.delete();
            if (top != null) {
                new File("c:/projects/customer").delete();
                new File("c:/projects").delete();
                top.delete();
            }
        }
    }
}
