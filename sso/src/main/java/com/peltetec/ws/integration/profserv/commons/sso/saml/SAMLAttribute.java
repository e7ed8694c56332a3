/*
 * Pairs the key that callers receive a value under with the SAML attribute name that the value is
 * read from.
 */
package com.peltetec.ws.integration.profserv.commons.sso.saml;

public class SAMLAttribute
{
  private String externalName;
  private String samlName;

  public SAMLAttribute(String externalName, String samlName)
  {
    this.externalName = externalName;
    this.samlName = samlName;
  }

  public String getExternalName()
  {
    return externalName;
  }

  public String getSamlName()
  {
    return samlName;
  }
}
