package com.peltetec.ws.integration.profserv.commons.sso.sample;

import com.peltetec.ws.integration.profserv.commons.sso.SSOAuthorization;
import com.peltetec.ws.integration.profserv.commons.sso.SSORequestConsumer;

/**
 * The SSO login page of the sample: SAML responses are read by SampleSAMLAuthorization.
 */
public class SampleSSORequestConsumer extends SSORequestConsumer
{
	private final SSOAuthorization authorizer = new SampleSAMLAuthorization();

	public SSOAuthorization getSSOAuthorizer()
	{
		return authorizer;
	}
}
