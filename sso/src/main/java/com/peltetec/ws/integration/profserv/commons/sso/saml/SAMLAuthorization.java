/*
 * Base class for SAML single sign-on authorizations. It takes the Base64 SAMLResponse posted by
 * the identity provider, validates it through SAMLValidationParser, and returns the requested
 * attributes keyed by their external names. The request overload only reads the form parameter and
 * passes it to the string overload, which decodes, validates and maps.
 */
package com.peltetec.ws.integration.profserv.commons.sso.saml;

import com.peltetec.ws.integration.profserv.commons.sso.SSOAuthorization;
import com.peltetec.wssdk.WSContext;

import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public abstract class SAMLAuthorization implements SSOAuthorization
{

  private static final Logger log = Logger.getLogger(SAMLAuthorization.class);
  
  protected Map<String, String> getVariables(WSContext context, HttpServletRequest request, SAMLAttribute... keys) throws IOException
  {
    return getVariables(context, request.getParameter("SAMLResponse"), keys);
  }

  protected Map<String, String> getVariables(WSContext context, String base64SAML, SAMLAttribute... keys) throws IOException
  {
    log.setLevel(Level.DEBUG);
    // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
    // wrapped form values still decode.
    String samlAssertionXML = new String(Base64.getMimeDecoder().decode(base64SAML));
    log.debug("Checking ...!");
    // Constructing the parser runs the whole validation and throws IOException on any failure, so
    // attributes are only read from a response that passed.
    SAMLValidationParser samlValidator = new SAMLValidationParser(context, new InputSource(new StringReader(samlAssertionXML)));
    log.debug("OK!");

    Map<String, String> ret = new HashMap<String, String>();

    for (SAMLAttribute key : keys)
    {
        // An attribute that is missing from the assertion maps to null. When two keys share an
        // external name, the later key's value is kept.
        ret.put(key.getExternalName(), samlValidator.getAttributeValue(key.getSamlName()));
    }
    return ret;
  }

  @Override
  public String getSSOData(HttpServletRequest request)
  {
    return request.getParameter("SAMLResponse");
  }

}
