package com.peltetec.ws.integration.profserv.commons.sso.sample;

import com.peltetec.ws.integration.profserv.commons.sso.SSOUser;
import com.peltetec.ws.integration.profserv.commons.sso.saml.SAMLAttribute;
import com.peltetec.ws.integration.profserv.commons.sso.saml.SAMLAuthorization;
import com.peltetec.wssdk.WSContext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Maps the attributes that GenerateSAMLRP asks the identity provider for (id, username, email, firstName,
 * lastName and the optional userType) into an SSO user.
 */
public class SampleSAMLAuthorization extends SAMLAuthorization
{
	/**
	 * The identity provider's login address, where the login page sends a user who comes with "?sso" but
	 * without a SAML response. Set it to your identity provider's.
	 */
	private static final String _IDP_URL = "https://idp.example/saml/sso";

	public SSOUser authenticate(WSContext context, HttpServletRequest request) throws IOException
	{
		Map<String, String> values = getVariables(context, request,
				new SAMLAttribute("id", "id"),
				new SAMLAttribute("userName", "username"),
				new SAMLAttribute("email", "email"),
				new SAMLAttribute("firstName", "firstName"),
				new SAMLAttribute("lastName", "lastName"),
				new SAMLAttribute("userType", "userType"));

		// userType is optional: a type the host does not know (or none) gives a Translator
		String userType = values.get("userType");
		if (userType == null || context.getUserManager().getUserType(userType) == null)
		{
			userType = "Translator";
		}
		return new SSOUser(values.get("id"), values.get("userName"), values.get("email"), values.get("firstName"),
				values.get("lastName"), userType);
	}

	public String getRedirectTo()
	{
		return _IDP_URL;
	}
}
