/*
 * Turns a SAML response into an OpenSAML object tree and rejects it unless it passes every check.
 * The first Assertion found depth-first must be signed with a key from a .cer file under the
 * /Customization/saml node. Its Conditions time window must hold, and its ID must not have been
 * seen before. Every signable direct child of the root must also be validly signed. All of this
 * runs in the constructor, so getAttributeValue and getAttributeValues only ever see a validated
 * assertion. The trusted credentials, the replay map and the time of the map's last sweep are
 * static, shared by every instance in the JVM.
 */
package com.peltetec.ws.integration.profserv.commons.sso.saml;

import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSNode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses and validates a SAML response and gives access to the attributes of its assertion
 */
public class SAMLValidationParser
{

  private static final Logger log = Logger.getLogger(SAMLValidationParser.class);

  /**
   * Maps the signed ID of each consumed assertion to its NotOnOrAfter time. It is static, so
   * a response is rejected the second time within this JVM.
   */
  private static final LinkedHashMap<String, Date> usedSignatures = new LinkedHashMap<String, Date>();
  
  /**
   * Filled on the first signature check and never reset here, so .cer files added later are not
   * used until the class is loaded again.
   */
  private static Credential[] cachedCredentials = null;

  /**
   * Set during validation; getAttributeValues throws while it is still null.
   */
  private Assertion samlAssertion;

  /**
   * Time of the last sweep of usedSignatures; null until the first sweep.
   */
  private static Date lastClean = null;

  /**
   * OpenSAML must be bootstrapped before its unmarshallers and validators are used, so bootstrap
   * runs ahead of validate on each construction.
   */
  public SAMLValidationParser(WSContext context, InputSource source) throws IOException 
  {
    try 
    {
      // load opensaml
      DefaultBootstrap.bootstrap();
      validate(context, source);
    } catch (ConfigurationException configException) {
      throw new IOException(configException);
    }
  }
  
  /**
   * Order matters. The assertion is found and its signature verified before checkConditions
   * records its ID, so only a signed assertion can enter the replay map. Any failure is logged and
   * rethrown as IOException.
   */
  private void validate(WSContext context, InputSource source) throws IOException
  {
    try 
    {
      XMLObject baseSAMLObject = getBaseSAMLObject(source);
      // find subject assertion
      samlAssertion = findSAMLObject(baseSAMLObject, Assertion.class);
      // A response without any Assertion goes to artifact handling, which throws, so validation
      // ends in an IOException.
      if (samlAssertion == null) 
      {
        // look for artifact
        samlAssertion = doArtifactValidation(baseSAMLObject);
      }
      // the assertion whose attributes are read must carry its own valid signature
      checkSignature(context, samlAssertion);
      checkConditions(samlAssertion);

      // Only the root's direct children are visited. A signable child that is not signed fails the
      // whole response, because checkSignature throws when isSigned is false.
      for (XMLObject o : baseSAMLObject.getOrderedChildren()) 
      {
        // validate all signable objects
        if (o instanceof SignableSAMLObject) 
        {
          checkSignature(context, (SignableSAMLObject) o);
        }
      }
    } catch (Exception e) {
      log.error("Validation error", e);
      throw new IOException(e);
    }
  }

  /**
   * The argument is the assertion. When it holds no Conditions element, no time or replay check is
   * done. Times are compared with the local clock and no tolerance: with NotOnOrAfter at 10:05, a
   * check at 10:06 is rejected.
   */
  private void checkConditions(XMLObject baseSAMLObject) throws Exception
  {
    Conditions samlCondition = findSAMLObject(baseSAMLObject, Conditions.class);
    if (samlCondition != null) 
    {
      if (samlCondition.getNotBefore() != null && new Date().before(samlCondition.getNotBefore().toDate())) 
      {
        throw new IOException("SAML request is not yet valid! :" + samlCondition.getNotBefore());
      } 
      else if (samlCondition.getNotOnOrAfter() != null && new Date().after(samlCondition.getNotOnOrAfter().toDate())) 
      {
        throw new IOException("SAML request is expired! :" + samlCondition.getNotOnOrAfter());
      } 
      //hmmm, we could use messagereply protection too
      else if (checkForConsumedSignature(samlAssertion, samlCondition)) 
      {
        throw new IOException("SAML request is already consumed!");
      }
    }
  }
  
  /**
   * A null or unsigned object is refused. The profile check validates the signature's structure
   * first; then the stored credential whose key equals the embedded one does the cryptographic
   * check, which throws on mismatch.
   */
  private void checkSignature(WSContext context, SignableSAMLObject signable) throws Exception 
  {
    if (signable != null && signable.isSigned()) 
    {
      SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
      profileValidator.validate(signable.getSignature());
      Credential validatingCredential = findCredential(context, signable.getSignature());
      SignatureValidator signatureValidator = new SignatureValidator(validatingCredential);
      signatureValidator.validate(signable.getSignature());
    } 
    else 
    {
      throw new Exception("SAML Request is not signed properly.");
    }
  }
  
  private Assertion doArtifactValidation(XMLObject baseSAMLObject) throws IOException
  {
    // code not provided ...
    throw new UnsupportedOperationException("Artifact resolution is not implemented!");   
  }
  
  /**
   * Returns the first value in document order, or null when no attribute matches.
   */
  public String getAttributeValue(String keyName) 
  {
    String[] values = getAttributeValues(keyName);
    if (values.length == 0)
    {
      return null;
    }
    return values[0];
  }
  
  /**
   * The key SUBJECT is reserved and returns the subject NameID. Other keys match an attribute name
   * exactly or as its last path segment, so "mail" matches a name ending in "/mail". Values come
   * back in statement and attribute order, and the array is empty when nothing matches.
   */
  public String[] getAttributeValues(String keyName) 
  {
    if (samlAssertion == null) {
      throw new IllegalStateException("Cannot read assertion attributes before validation!");
    }
    if (keyName.equals("SUBJECT")) {
      return new String[]{samlAssertion.getSubject().getNameID().getValue()};
    }
    
    List<String> ret = new ArrayList<String>();

    for(AttributeStatement parent : samlAssertion.getAttributeStatements()) 
    {
      for (Attribute attr : parent.getAttributes()) 
      {
        log.debug("SNAME="+attr.getName());
        if (attr.getName().equals(keyName) || attr.getName().endsWith("/" + keyName)) 
        {
          for (XMLObject attrValue : attr.getAttributeValues()) 
          {
            ret .add( asXml(attrValue).getTextContent());
          }
        }
      }
    }
    return ret.toArray(new String[ret.size()]);
  }

  /**
   * Namespace awareness is needed so OpenSAML can choose the unmarshaller by the element's
   * qualified name. With DOCTYPE declarations disallowed, a document that contains one fails in
   * parse with a SAXException.
   */
  private XMLObject getBaseSAMLObject(InputSource input) throws IOException, UnmarshallingException, SAXException
  {
    // parses xml input
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // SAML never needs a DOCTYPE; refuse it to block external entities
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(input);
      Element element = document.getDocumentElement();
      return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }
    catch (ParserConfigurationException e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Returns the first match in depth-first pre-order, or null when there is none.
   */
  private <T extends XMLObject> T findSAMLObject(XMLObject baseObject, Class samlObjectClass) throws IOException, UnmarshallingException, SAXException 
  {
    T[] ret = (T[]) findSAMLObjects(baseObject, samlObjectClass, true);
    if (ret.length >= 1) 
    {
      return ret[0];
    }
    return null;
  }

  private <T extends XMLObject> T[] findSAMLObjects(XMLObject baseObject, Class samlObjectClass) throws IOException, UnmarshallingException, SAXException 
  {
    return findSAMLObjects(baseObject, samlObjectClass, false);
  }

  /**
   * With first set, the search stops after a match on this object, or after the first child
   * subtree that yields matches. Recursive calls pass false, so a subtree returns all of its
   * matches, and ret[0] is still the pre-order first.
   */
  private <T extends XMLObject> T[] findSAMLObjects(XMLObject baseObject, Class samlObjectClass, boolean first) throws IOException, UnmarshallingException, SAXException 
  {
    List<T> ret = new ArrayList<T>();
    if (baseObject == null) 
    {
      return null;
    }
    
    if (samlObjectClass.isAssignableFrom(baseObject.getClass())) 
    {
      // found it!
      ret.add((T) baseObject);
    }
    if ((!first || ret.size() <= 0))//we havent found it yet or there can be more than one 
    {
      if (baseObject.hasChildren())
      {
        // traverse all children
        for (XMLObject samlObj : baseObject.getOrderedChildren()) 
        {
          if (samlObj == null) continue;
          T[] childObjects = findSAMLObjects(samlObj, samlObjectClass, false);
          if (childObjects != null && childObjects.length > 0) 
          {
             ret.addAll(Arrays.asList(childObjects));
            // if we are retturing looking for first we found it
            if (first) 
            {
              break;
            }
          }
        }
      }
    }

    // The array is created with the searched class as its runtime type, so callers' casts to T[]
    // succeed, which a plain Object[] would not allow.
    T[] retArray = (T[]) Array.newInstance(samlObjectClass, ret.size());
    return ret.toArray(retArray);
  }

  /**
   * Reads one X.509 certificate from the node and keeps only its public key, rebuilt through an
   * RSA KeyFactory; a certificate with a non-RSA key makes generatePublic throw. The stream is
   * closed even when parsing fails.
   */
  private Credential loadCredential(WSNode node) throws Exception
  {
    InputStream is = null;
    try
    {
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      is = node.getInputStream();
      X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(is);
      BasicX509Credential cred = new BasicX509Credential();
      X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(certificate.getPublicKey().getEncoded());
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey key = keyFactory.generatePublic(publicKeySpec);
      cred.setPublicKey(key);
      return cred;
    }
    finally
    {
      FileUtils.close(is);
    }
  }
  
  
  
  /**
   * The embedded key only chooses which stored credential to use. Equality with a stored key is
   * what ties the signature to a configured provider, and a key with no match fails validation.
   */
  private Credential findCredential(WSContext context, Signature requestSignature) throws Exception
  {
    // find the save key as the embedded one in requestSignature
    // a multiple key keystore  will mean that it is possible to have more than a single saml provider
    PublicKey findKey = getEmbeddedKey(requestSignature);
    if (findKey == null)
    {
      throw new IOException("Signature key could not be found!");
    }
    
    for(Credential c : getCredentials(context)) 
    {
      if (c.getPublicKey().equals(findKey))
      {
        return c;
      }
    }
   
    throw new IOException("Unknown public key!");
  }
  
  /**
   * Takes the key from the first certificate of the first X509Data that has one. It returns null
   * when the KeyInfo carries no certificate.
   */
  private PublicKey getEmbeddedKey(Signature signature) throws Exception 
  {
    // get embedded key
    for (X509Data x509data : signature.getKeyInfo().getX509Datas())
    {
      for (org.opensaml.xml.signature.X509Certificate samlCertificate : x509data.getX509Certificates())
      {
        return KeyInfoHelper.getCertificate(samlCertificate).getPublicKey();
      }
    }
    return null;
  }
  
  /**
   * Only children whose names end in ".cer" (case-sensitive) are loaded. One certificate that
   * cannot be parsed makes the whole load throw, and nothing is cached.
   */
  private Credential[] getCredentials(WSContext context) throws Exception 
  {
    if (cachedCredentials == null)
    {
      List<Credential> storedCredentials = new ArrayList<Credential>();
    /*
     * Customization node contains any and all files that need to be uploaded for integration
     * Other applications can also use these names for their authentications like PKI
     */
      WSNode[] possibleCerts = context.getAisManager().getNode("/Customization/saml").getAllChildren(false);
      for (WSNode n : possibleCerts)
      {
        log.warn("Retrieving Certificate "+n.getName());
        if (n.getName().endsWith(".cer"))
        {
          storedCredentials.add(loadCredential(n));
        }
      }
      cachedCredentials = storedCredentials.toArray(new Credential[storedCredentials.size()]);
    }

    return cachedCredentials;
  }

  /**
   * Returns true when this assertion ID was already recorded. Otherwise it records the ID
   * until its NotOnOrAfter time (for good without one). Expired entries are removed during the sweep before the lookup.
   */
  private static synchronized boolean checkForConsumedSignature(Assertion samlAssertion, Conditions conditions) throws IOException
  {
    // at most once a day, drop expired signatures from usedSignatures
    String sigValue = samlAssertion.getID();
    // Sweeps when the last sweep is over a day old. After a sweep at 09:00 Monday, a call at 08:00
    // Tuesday skips the sweep and a call at 10:00 Tuesday runs it. Removing only expired IDs does
    // not reopen replay, because checkConditions rejects expired assertions before this point.
    if (lastClean == null || lastClean.before(getDaysAgo(1)))
    {
      List<String> toRemove = new ArrayList<String>();
      for (String key : usedSignatures.keySet())
      {
        Date expireDate = usedSignatures.get(key);
        if (expireDate.before(new Date()))
        {
          toRemove.add(key);
        }
      }
      for (String r : toRemove)
      {
        usedSignatures.remove(r);
      }
      lastClean = new Date();
    }
    if (usedSignatures.containsKey(sigValue))
    {
      return true;
    }
    // An assertion with no NotOnOrAfter is kept until Long.MAX_VALUE, so the sweep never removes
    // it.
    usedSignatures.put(sigValue, conditions.getNotOnOrAfter() == null ? new Date(Long.MAX_VALUE) : conditions.getNotOnOrAfter().toDate());
    return false;
  }

  /**
   * Moves back by calendar days in the default time zone; getDaysAgo(1) at 10:00 gives 10:00 on
   * the previous day.
   */
  private static Date getDaysAgo(int days)
  {
    Calendar daysAgo = Calendar.getInstance();
    daysAgo.setTime(new Date());
    daysAgo.add(Calendar.DAY_OF_MONTH, days * -1);
    return daysAgo.getTime();
  }
  
  /**
   * Returns the DOM element that the object was unmarshalled from; attribute values are read as
   * its text content.
   */
  private static Element asXml(XMLObject samlXmlObject)
  {
    return samlXmlObject.getDOM(); 
  }
}
