/*
 * Builds SAML 2.0 service-provider metadata with OpenSAML and prints it as indented XML, while
 * main separately decodes and prints an embedded Base64 sample. generate drives the work: it
 * bootstraps OpenSAML, loads an X.509 certificate from a fixed file into a credential, and builds
 * an EntityDescriptor. That descriptor gets an SPSSODescriptor carrying the signing key info, a
 * transient NameID format, the protocol, an HTTP-POST assertion consumer and the requested
 * attributes, plus an Organization. It then hands the tree to output for marshalling and
 * serialisation. The only shared state is the constants, and bootstrap must come first because the
 * builders and marshallers rely on the registry it fills.
 */
package com.peltetec.ws.integration.profserv.commons.sso.saml.tool;

import com.peltetec.ws.integration.profserv.commons.sso.saml.util.SAMLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.LocalizedString;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.Organization;
import org.opensaml.saml2.metadata.OrganizationDisplayName;
import org.opensaml.saml2.metadata.OrganizationName;
import org.opensaml.saml2.metadata.OrganizationURL;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.w3c.dom.Document;

/**
 * Create a SAML RP for SSO
 */
public class GenerateSAMLRP {
    private static final Logger log = Logger.getLogger(GenerateSAMLRP.class);

    /**
     * Serves as both the entity ID and the base of the assertion consumer location, so changing it
     * moves both; for example, the consumer becomes this value followed by "/login?sso".
     */
    private static final String _WS_URL = "https://customer.example/ws";
    
    /**
     * Used only by main and never by generate; the MIME decoder used there also tolerates line
     * separators inside the Base64 text.
     */
    private final static String b64test = "PHNhbWxwOlJlc3BvbnNlIElEPSJfMjcwNzIyMmYtN2VlYi00NjZhLWE1OTAtMTdkODQ3NGI5OGI1IiBWZXJzaW9uPSIyLjAiIElzc3VlSW5zdGFudD0iMjAxNS0wNS0wNlQxNzo0ODoxMS43NDFaIiBEZXN0aW5hdGlvbj0iaHR0cHM6Ly9ob3NwaXJhLnNkbHByb2R1Y3RzLmNvbS93cy9sb2dpbj9zc28iIENvbnNlbnQ9InVybjpvYXNpczpuYW1lczp0YzpTQU1MOjIuMDpjb25zZW50OnVuc3BlY2lmaWVkIiB4bWxuczpzYW1scD0idXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6Mi4wOnByb3RvY29sIj48SXNzdWVyIHhtbG5zPSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6YXNzZXJ0aW9uIj5odHRwOi8vYWRmc2Rldi5ob3NwaXJhLmNvbS9hZGZzL3NlcnZpY2VzL3RydXN0PC9Jc3N1ZXI+PHNhbWxwOlN0YXR1cz48c2FtbHA6U3RhdHVzQ29kZSBWYWx1ZT0idXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6Mi4wOnN0YXR1czpTdWNjZXNzIiAvPjwvc2FtbHA6U3RhdHVzPjxBc3NlcnRpb24gSUQ9Il9lNTFlNTQxNC1iNmRiLTRjN2ItYmRjMi1kNTZjODhhNzhjOTkiIElzc3VlSW5zdGFudD0iMjAxNS0wNS0wNlQxNzo0ODoxMS43NDFaIiBWZXJzaW9uPSIyLjAiIHhtbG5zPSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6YXNzZXJ0aW9uIj48SXNzdWVyPmh0dHA6Ly9hZGZzZGV2Lmhvc3BpcmEuY29tL2FkZnMvc2VydmljZXMvdHJ1c3Q8L0lzc3Vlcj48ZHM6U2lnbmF0dXJlIHhtbG5zOmRzPSJodHRwOi8vd3d3LnczLm9yZy8yMDAwLzA5L3htbGRzaWcjIj48ZHM6U2lnbmVkSW5mbz48ZHM6Q2Fub25pY2FsaXphdGlvbk1ldGhvZCBBbGdvcml0aG09Imh0dHA6Ly93d3cudzMub3JnLzIwMDEvMTAveG1sLWV4Yy1jMTRuIyIgLz48ZHM6U2lnbmF0dXJlTWV0aG9kIEFsZ29yaXRobT0iaHR0cDovL3d3dy53My5vcmcvMjAwMS8wNC94bWxkc2lnLW1vcmUjcnNhLXNoYTI1NiIgLz48ZHM6UmVmZXJlbmNlIFVSST0iI19lNTFlNTQxNC1iNmRiLTRjN2ItYmRjMi1kNTZjODhhNzhjOTkiPjxkczpUcmFuc2Zvcm1zPjxkczpUcmFuc2Zvcm0gQWxnb3JpdGhtPSJodHRwOi8vd3d3LnczLm9yZy8yMDAwLzA5L3htbGRzaWcjZW52ZWxvcGVkLXNpZ25hdHVyZSIgLz48ZHM6VHJhbnNmb3JtIEFsZ29yaXRobT0iaHR0cDovL3d3dy53My5vcmcvMjAwMS8xMC94bWwtZXhjLWMxNG4jIiAvPjwvZHM6VHJhbnNmb3Jtcz48ZHM6RGlnZXN0TWV0aG9kIEFsZ29yaXRobT0iaHR0cDovL3d3dy53My5vcmcvMjAwMS8wNC94bWxlbmMjc2hhMjU2IiAvPjxkczpEaWdlc3RWYWx1ZT40RXBYWERPQXdqY0FTRFpmaEJ3UGxwYzY4S2d5bmR1aUd0MVUvVHJFWkIwPTwvZHM6RGlnZXN0VmFsdWU+PC9kczpSZWZlcmVuY2U+PC9kczpTaWduZWRJbmZvPjxkczpTaWduYXR1cmVWYWx1ZT5RVVZ3SUFmZG9oUGovWDNrdTdvR05zWFhXNWpiTDdKSWkvN3VmUHZZbWRHaHcwMCttRFFFaFByOVhBeis3cWg4aEptUG8rcDc3ZklySS93RnZ5OWN0YWRFWVNydmhoWlYwRXNhdEdtbEpBODhnS3V1bktDVGFZMkxKTkhWRkZudGFUZ0tXY3pYL3ZCTDlMM2JIbXJsNXlrT2puVXZKSTVzd0RaN2V6aTFIQi9CUXQ2Vm1OVG40QjdZRVNNWFJ1ZDFDLzY1VGttTHM5VFRhTE5RZ1g1OFNqOGJQalk1akVnQUM3bys3MjFSaWp3T3Rwdzl3WUNxcFczQUVqRWtwd0tpeE83RFN2ZnRXU2IwcHp1dWg2YjFETXRRK0RkRU5XMzNWdCt2cWt1OTM3bHgwV2ljUlhzVTlSSm5NMmFpQTAwRVVqdEV4eThwUkVOR3BmOFhVYVdSNlE9PTwvZHM6U2lnbmF0dXJlVmFsdWU+PEtleUluZm8geG1sbnM9Imh0dHA6Ly93d3cudzMub3JnLzIwMDAvMDkveG1sZHNpZyMiPjxkczpYNTA5RGF0YT48ZHM6WDUwOUNlcnRpZmljYXRlPk1JSUM0akNDQWNxZ0F3SUJBZ0lRZkdUS3pmZ3ArSTlNTjdYcE1HVWUyekFOQmdrcWhraUc5dzBCQVFzRkFEQXRNU3N3S1FZRFZRUURFeUpCUkVaVElGTnBaMjVwYm1jZ0xTQmhaR1p6WkdWMkxtaHZjM0JwY21FdVkyOXRNQjRYRFRFME1Ea3lPVEU0TlRjMU5sb1hEVEUxTURreU9URTROVGMxTmxvd0xURXJNQ2tHQTFVRUF4TWlRVVJHVXlCVGFXZHVhVzVuSUMwZ1lXUm1jMlJsZGk1b2IzTndhWEpoTG1OdmJUQ0NBU0l3RFFZSktvWklodmNOQVFFQkJRQURnZ0VQQURDQ0FRb0NnZ0VCQUpaZGNVc1ZlTlFRWUZMQVVuNzN3VGlVRFNiY0RFcGhsczFCVTU1a2Q1NE5JdFpoM25JZ0QyWXZ1QmlqSE5QRDBBUGZKaWtNd1AySnFhTGNhaG91alVzS3R6ZWRJbThZbENwNmxwU2dENVNRa3ZZSzBzb2FlcEVXQTFBM3o0UWNYUmdsa3FGaDhsdTNZWTVDbGY3bDFsNlVNcXhsRDVyQURDd21mVVhOcHZqVWduNGR0dWJPbjZ0NUJETUM1WVE5ZkpWWnpQWlFtekVXMkpzZmtteEJ5UW5wZW1vdHlyR2JpSS9PeW1YYVZvZ2F0NzZzSUdnMzBIQWJYM2VxTUhoOFpDY2JVekdQbTJTMXhpRnNZSzJFVGY0dDcvMllpS0NISkVYZVQvdzlZdWFVZ0NnWTRLUnVaZk9OSWdtbjN3MXV5OGQ1VUt4REIyY1dKSW45cG04aEpNa0NBd0VBQVRBTkJna3Foa2lHOXcwQkFRc0ZBQU9DQVFFQVJ2T0UwRFVWY1ltUC9acHVTejRaYmJicVJXYi9EaVYyKzk0UytkV2hNU29qV0tzU3ZDK0thRWs4SEZrbnVOb1kwR0pRNlRxUkxONnJGQXF0N2xzTWR4b1kzcFBaUXZiZE84QUlXQVR5a2drYnNyNHQyYTFIdnNnTEVwYXhERjdEYWl2QXc3N1JjRTFOZWRJaE5WOVRZdXNMVWNuUGJYMzhnbmYyQW5wUnpNbFNrQXF2Qko5UnFpM2liaXFHZW91UlBmRTdTMUlNQTN5OTdsRkN1M3Irc1BDUGMybFRucXZnK1Y3RGs2OC83VENZQ2FNMmdGZ2sybWVaajRBeE41RVZCcXpoWGQrQ21FRWM0ekdCem1haEdLdHdKZEhuWURJYTNrTTdpNjlZRzB1cUljUnlFZDVRYytld0NWZml6YzNTeXFIdkMrNnZHMk1FZ3FPZjJ1YStSdz09PC9kczpYNTA5Q2VydGlmaWNhdGU+PC9kczpYNTA5RGF0YT48L0tleUluZm8+PC9kczpTaWduYXR1cmU+PFN1YmplY3Q+PE5hbWVJRD42MDAwMDM1NTwvTmFtZUlEPjxTdWJqZWN0Q29uZmlybWF0aW9uIE1ldGhvZD0idXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6Mi4wOmNtOmJlYXJlciI+PFN1YmplY3RDb25maXJtYXRpb25EYXRhIE5vdE9uT3JBZnRlcj0iMjAxNS0wNS0wNlQxNzo1MzoxMS43NDFaIiBSZWNpcGllbnQ9Imh0dHBzOi8vaG9zcGlyYS5zZGxwcm9kdWN0cy5jb20vd3MvbG9naW4/c3NvIiAvPjwvU3ViamVjdENvbmZpcm1hdGlvbj48L1N1YmplY3Q+PENvbmRpdGlvbnMgTm90QmVmb3JlPSIyMDE1LTA1LTA2VDE3OjQ4OjExLjQyOVoiIE5vdE9uT3JBZnRlcj0iMjAxNS0wNS0wNlQxODo0ODoxMS40MjlaIj48QXVkaWVuY2VSZXN0cmljdGlvbj48QXVkaWVuY2U+aHR0cHM6Ly9ob3NwaXJhLnNkbHByb2R1Y3RzLmNvbS93czwvQXVkaWVuY2U+PC9BdWRpZW5jZVJlc3RyaWN0aW9uPjwvQ29uZGl0aW9ucz48QXV0aG5TdGF0ZW1lbnQgQXV0aG5JbnN0YW50PSIyMDE1LTA1LTA2VDE3OjQ0OjA2LjUwN1oiIFNlc3Npb25JbmRleD0iX2U1MWU1NDE0LWI2ZGItNGM3Yi1iZGMyLWQ1NmM4OGE3OGM5OSI+PEF1dGhuQ29udGV4dD48QXV0aG5Db250ZXh0Q2xhc3NSZWY+dXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6Mi4wOmFjOmNsYXNzZXM6UGFzc3dvcmRQcm90ZWN0ZWRUcmFuc3BvcnQ8L0F1dGhuQ29udGV4dENsYXNzUmVmPjwvQXV0aG5Db250ZXh0PjwvQXV0aG5TdGF0ZW1lbnQ+PC9Bc3NlcnRpb24+PC9zYW1scDpSZXNwb25zZT4=";

    /**
     * Decode a sample SAML response and print it
     * @throws Exception on issue
     */
    public static void main(String[] args) throws Exception {
        // main only decodes the b64test sample and prints it, and never calls generate(). The
        // bytes become a String in the platform default charset.
        String result = new String ( 
                                     Base64.getMimeDecoder().decode(
                                                                      b64test
                                                                      )
                                     );
        // Output goes to standard out only; nothing is written through the logger.
        System.out.println (result);
    }

    /**
     * Build the SP metadata and print it
     */
    public void generate() throws Exception {
        // OpenSaml requires explicit bootstrapping before use.

        DefaultBootstrap.bootstrap();

        // If the certificate file cannot be read or parsed, the exception leaves generate before
        // any metadata object is built.
        Credential credentials = getSPCredential();

        // Every metadata element here comes from SAMLUtil.buildSAMLObjectWithDefaultName given the
        // element's interface class.
        EntityDescriptor spEntityDescriptor = SAMLUtil.buildSAMLObjectWithDefaultName(EntityDescriptor.class);
        spEntityDescriptor.setEntityID(_WS_URL);


        // add the SPSSODescriptor to the EntityDescriptor
        SPSSODescriptor spSSODescriptor = SAMLUtil.buildSAMLObjectWithDefaultName(SPSSODescriptor.class);
        // The metadata advertises that this SP sends unsigned AuthnRequests but expects the
        // identity provider to sign its assertions.
        spSSODescriptor.setAuthnRequestsSigned(false);
        spSSODescriptor.setWantAssertionsSigned(true);

        // PUBLIC KEY
        X509KeyInfoGeneratorFactory keyInfoGeneratorFactory = new X509KeyInfoGeneratorFactory();
        // With this flag the generated KeyInfo carries the certificate itself as X509Data, which
        // the peer needs in order to check signatures against this metadata.
        keyInfoGeneratorFactory.setEmitEntityCertificate(true);
        KeyInfoGenerator keyInfoGenerator = keyInfoGeneratorFactory.newInstance();
        KeyDescriptor signKeyDescriptor = SAMLUtil.buildSAMLObjectWithDefaultName(KeyDescriptor.class);
        // The key is declared for signing use only, so no encryption KeyDescriptor is emitted.
        signKeyDescriptor.setUse(UsageType.SIGNING);
        signKeyDescriptor.setKeyInfo(keyInfoGenerator.generate(credentials));
        spSSODescriptor.getKeyDescriptors().add(signKeyDescriptor);

        // NameID
        NameIDFormat nameIDFormat = SAMLUtil.buildSAMLObjectWithDefaultName(NameIDFormat.class);
        // Transient NameIDs are requested; user identity is expected through the "id" attribute
        // requested in buildAttributes rather than a persistent NameID.
        nameIDFormat.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        spSSODescriptor.getNameIDFormats().add(nameIDFormat);

        // Sets the protocolSupportEnumeration attribute that SAML 2.0 metadata requires on the
        // role descriptor.
        spSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");


        // The descriptor is attached here, but later additions to spSSODescriptor still appear in
        // the output because the list holds the same object.
        spEntityDescriptor.getRoleDescriptors().add(spSSODescriptor);

        // Assertion
        spSSODescriptor.getAssertionConsumerServices().add(buildAssertion());

        // Attributes
        spSSODescriptor.getAttributeConsumingServices().add(buildAttributes());

        // Organization Name
        spEntityDescriptor.setOrganization(buildOrganization());


        // Serialisation happens only after the whole tree is assembled; anything added after this
        // call would not be printed.
        output(spEntityDescriptor);
    }

    /**
     * Builds the single assertion consumer endpoint; index 0 is its identifier among consumer
     * services, and HTTP-POST means the identity provider posts the response to the location under
     * _WS_URL.
     */
    private AssertionConsumerService buildAssertion() throws Exception {
        AssertionConsumerService assertionConsumerService = SAMLUtil.buildSAMLObjectWithDefaultName(AssertionConsumerService.class);
        assertionConsumerService.setIndex(0);
        assertionConsumerService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        assertionConsumerService.setLocation(_WS_URL + "/login?sso");
        return assertionConsumerService;
    }

    /**
     * Requests six attributes in a fixed order; all but the last, userType, are marked required
     * through the two-argument overload.
     */
    private AttributeConsumingService buildAttributes() throws Exception {
        AttributeConsumingService attributeConsumingService = SAMLUtil.buildSAMLObjectWithDefaultName(AttributeConsumingService.class);

        attributeConsumingService.getRequestAttributes().add(generateAttribute("username", "Username"));
        attributeConsumingService.getRequestAttributes().add(generateAttribute("email", "E-Mail"));
        attributeConsumingService.getRequestAttributes().add(generateAttribute("firstName", "First name"));
        attributeConsumingService.getRequestAttributes().add(generateAttribute("lastName", "Last name"));

        // MUST BE UNIQUE
        attributeConsumingService.getRequestAttributes().add(generateAttribute("id", "Unique SAML ID -- e.g., unique if your name changes"));
        // Passing false marks this attribute optional, so an identity provider may omit it.
        attributeConsumingService.getRequestAttributes().add(generateAttribute("userType", "To map WorldServer permissions (OPTIONAL)", false));

        return attributeConsumingService;
    }

    /**
     * Defaults required to true so mandatory attributes need only a name and a friendly label.
     */
    private RequestedAttribute generateAttribute(String name, String friendly) throws Exception {
        return generateAttribute(name, friendly, true);
    }

    /**
     * Sets the attribute's Name, FriendlyName and isRequired; no NameFormat is set, so none is
     * emitted.
     */
    private RequestedAttribute generateAttribute(String name, String friendly, boolean required) throws Exception {
        RequestedAttribute r = SAMLUtil.buildSAMLObjectWithDefaultName(RequestedAttribute.class);
        r.setName(name);
        r.setFriendlyName(friendly);
        r.setIsRequired(required);
        return r;
    }

    /**
     * Builds an Organization with matching display name and name plus a URL, each tagged with the
     * language "en" as SAML metadata localised strings require.
     */
    private Organization buildOrganization() throws Exception {
        Organization org = SAMLUtil.buildSAMLObjectWithDefaultName(Organization.class);

        OrganizationDisplayName displayName = SAMLUtil.buildSAMLObjectWithDefaultName(OrganizationDisplayName.class);
        displayName.setName(new LocalizedString("Vendor", "en"));
        org.getDisplayNames().add(displayName);

        OrganizationName orgName = SAMLUtil.buildSAMLObjectWithDefaultName(OrganizationName.class);
        orgName.setName(new LocalizedString("Vendor", "en"));
        org.getOrganizationNames().add(orgName);


        OrganizationURL url = SAMLUtil.buildSAMLObjectWithDefaultName(OrganizationURL.class);
        url.setURL(new LocalizedString("http://www.vendor.example/", "en"));
        org.getURLs().add(url);

        return org;
    }

    /**
     * Marshals the descriptor into a fresh DOM document and serialises that document through an
     * identity Transformer, then prints the text with a "metadataXML=" prefix.
     */
    private void output(EntityDescriptor spEntityDescriptor) throws Exception {
        // Create a DOM
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();

        // Marshall the EntityDescriptor
        Marshaller out = Configuration.getMarshallerFactory().getMarshaller(spEntityDescriptor);
        // The marshaller is looked up in the registry filled by DefaultBootstrap.bootstrap(), so
        // output only works after generate's bootstrap step has run.
        out.marshall(spEntityDescriptor, document);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // OutputKeys.INDENT alone does not fix the width; this Apache-specific key, honoured by
        // the JDK's built-in transformer, sets two spaces per nesting level.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);

        DOMSource source = new DOMSource(document);
        transformer.transform(source, streamResult);

        // Closing a StringWriter has no effect on its buffer, so toString below still returns the
        // full text.
        stringWriter.close();

        String metadataXML = stringWriter.toString();
        System.out.println("metadataXML=" + metadataXML);
    }

	/**
	 * Get the (IdP/AuthenticationSystem) SAML Certificate
	 * @return the certificate
	 * @throws IOException if the certificate file cannot be read
	 * @throws CertificateException if the certificate cannot be parsed
	 */
	public static Certificate getSAMLCertficate() throws IOException, CertificateException {
		//
		// GET SAML PUBLIC CERT
		//
		InputStream is = new FileInputStream(new File("c:/projects/customer/public.cer"));
        // Buffering lets the certificate factory read the file efficiently; closing bis in the
        // finally block also closes the underlying file stream.
        BufferedInputStream bis = new BufferedInputStream(is);
    	// An X.509 factory accepts the file in DER or in Base64 form with BEGIN/END CERTIFICATE
    	// lines.
    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	try {
    		// Only the first certificate in the stream is parsed; any further content is not read
    		// as another certificate.
    		return cf.generateCertificate(bis);
    	} finally {
    		bis.close();
    	}
	}

    /**
     * Wraps the loaded certificate as the credential's entity certificate with no private key,
     * which is enough here because the KeyInfo generator needs only public data; the cast holds
     * because getSAMLCertficate uses an X.509 factory.
     */
    private Credential getSPCredential() throws Exception {
        BasicX509Credential credential = new BasicX509Credential();

        X509Certificate certificate = (X509Certificate) getSAMLCertficate();
        
        credential.setEntityCertificate(certificate);

        return credential;
    }

}
