/*
 * Makes a throwaway SAML identity provider for tests. The constructor runs the JDK's keytool to
 * write an RSA key pair and self-signed certificate into a temporary PKCS12 store, loads both into
 * fields and deletes the files. response builds a SAML Response as text, parses it into OpenSAML
 * objects and, when asked, signs the first Assertion with that key. It returns the result
 * Base64-encoded. trusted() hands every caller the same instance, so responses verify against the
 * certificate that SSOTestHost.fresh writes into the store.
 */
package testsupport;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

/** A test identity provider: an RSA key pair with a self-signed certificate made at test time, and SAML responses it signs. */
public class TestIdentityProvider {
    /**
     * Made lazily on first call and then kept for the rest of the JVM.
     */
    private static TestIdentityProvider trusted;
    private final PrivateKey key;
    private final X509Certificate certificate;

    /** The provider whose certificate SSOTestHost.fresh() puts in the store; one per test run, as the parser caches certificates. */
    public static synchronized TestIdentityProvider trusted() throws Exception {
        // synchronized so that callers racing on the first call still share one key pair.
        if (trusted == null) trusted = new TestIdentityProvider();
        return trusted;
    }

    /** A new provider with its own key pair (made with the JDK's keytool). */
    public TestIdentityProvider() throws Exception {
        File dir = Files.createTempDirectory("idp").toFile();
        File keyStore = new File(dir, "idp.p12");
        char[] pass = "test-only".toCharArray();
        // A two-day validity covers a test run. The same password guards the store and the key, so
        // one value loads both.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "idp",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=idp.example", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        // Output (stderr merged in) is read before waitFor, so keytool cannot block on a full
        // pipe. The output is also kept for the error message.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, pass);
        }
        key = (PrivateKey) ks.getKey("idp", pass);
        certificate = (X509Certificate) ks.getCertificate("idp");
        // After loading, the key and certificate live only in memory.
        keyStore.delete();
        dir.delete();
    }

    public X509Certificate certificate() { return certificate; }

    /** A signed response for these attributes (name, value, ...), valid from a minute ago for five minutes. */
    public String response(String... attributes) throws Exception {
        // -60000 ms puts NotBefore one minute back and 300000 ms puts NotOnOrAfter five minutes
        // ahead. This absorbs small clock differences between the builder and the parser.
        return response(-60_000, 300_000, true, attributes);
    }

    /**
     * The SAML response an identity provider posts: Base64 in 76-character lines of a Response whose Assertion
     * (subject = the "id" attribute) carries the attributes, valid from now+fromMs to now+toMs, signed or not.
     * fromMs Long.MIN_VALUE or toMs Long.MAX_VALUE leaves that bound out.
     */
    public String response(long fromMs, long toMs, boolean signed, String... attributes) throws Exception {
        // OpenSAML must be bootstrapped before the unmarshaller and builder factories used below
        // return anything.
        DefaultBootstrap.bootstrap();
        DateTime now = new DateTime(DateTimeZone.UTC);
        StringBuilder attrs = new StringBuilder();
        // With no "id" attribute the NameID stays empty. With several, the last one wins.
        String subject = "";
        for (int i = 0; i < attributes.length; i += 2) {
            // Names and values go into the XML unescaped, so they must not contain characters such
            // as < or &.
            attrs.append("<saml:Attribute Name='").append(attributes[i]).append("'><saml:AttributeValue>")
                    .append(attributes[i + 1]).append("</saml:AttributeValue></saml:Attribute>");
            if (attributes[i].equals("id")) subject = attributes[i + 1];
        }
        // The "_" prefix is needed because an XML ID may not start with a digit, and a UUID can.
        String xml = "<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'"
                + " ID='_" + UUID.randomUUID() + "' Version='2.0' IssueInstant='" + now + "'>"
                + "<saml:Issuer>https://idp.example/saml</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status>"
                + "<saml:Assertion ID='_" + UUID.randomUUID() + "' Version='2.0' IssueInstant='" + now + "'>"
                + "<saml:Issuer>https://idp.example/saml</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + subject + "</saml:NameID></saml:Subject>"
                + "<saml:Conditions" + (fromMs == Long.MIN_VALUE ? "" : " NotBefore='" + now.plus(fromMs) + "'")
                + (toMs == Long.MAX_VALUE ? "" : " NotOnOrAfter='" + now.plus(toMs) + "'") + "/>"
                + "<saml:AttributeStatement>" + attrs + "</saml:AttributeStatement></saml:Assertion></samlp:Response>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the samlp: and saml: prefixes would not resolve, and no SAML
        // unmarshaller would match the root.
        factory.setNamespaceAware(true);
        Element element = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Response response = (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
        if (signed) {
            BasicX509Credential credential = new BasicX509Credential();
            credential.setEntityCertificate(certificate);
            credential.setPrivateKey(key);
            Signature signature = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME)
                    .buildObject(Signature.DEFAULT_ELEMENT_NAME);
            signature.setSigningCredential(credential);
            signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
            // The certificate is embedded in KeyInfo so the verifier can read it from the
            // signature.
            keyInfo.setEmitEntityCertificate(true);
            signature.setKeyInfo(keyInfo.newInstance().generate(credential));
            // Only the Assertion is signed, not the outer Response.
            response.getAssertions().get(0).setSignature(signature);
            // The cached DOM is dropped so marshalling rebuilds it with the Signature element in
            // place. Signer.signObject computes over that marshalled DOM, so it has to run after
            // marshall.
            response.releaseDOM();
            response.releaseChildrenDOM(true);
            Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
            Signer.signObject(signature);
        }
        // The MIME encoder breaks the Base64 into 76-character lines joined by CRLF.
        return Base64.getMimeEncoder().encodeToString(XMLHelper.nodeToString(response.getDOM()).getBytes(StandardCharsets.UTF_8));
    }
}
