package com.peltetec.ws.integration.profserv.commons.sso.sample;

import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlUIHook;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.ui.WSUIHooksComponent;

import javax.servlet.http.HttpServletRequest;

/**
 * Puts the SSO login page on the host's login page. The identity provider posts its SAML response to
 * "login?sso"; the page then logs the user in through the host's login with a one-time token, which
 * SSOAuthenticator (registered as the host's authenticator) accepts.
 */
public class SampleSSOLoginHook extends WSUIHooksComponent
{
	private final SampleSSORequestConsumer consumer = new SampleSSORequestConsumer();

	public String generateLoginPageSnippet(WSContext context, HttpServletRequest request)
	{
		return consumer.displaySSOLoginPage(context, request, new WSHtmlUIHook(context, request));
	}

	public String getDescription()
	{
		return "SAML single sign-on login page";
	}

	public String getVersion()
	{
		return "1.0";
	}
}
