/*
 * Rejects every username and password check by reporting the password as expired, and takes
 * everything else from DefaultAuthenticator built on the given context.
 */
package com.peltetec.ws.integration.profserv.commons.sso;

import com.peltetec.ws.WSContext;
import com.peltetec.ws.security.AuthenticatorException;
import com.peltetec.ws.security.BadCredentialException;
import com.peltetec.ws.security.DefaultAuthenticator;
import com.peltetec.ws.security.PasswordExpiredException;

public class SSONonSDKCoreAuthenticatorWithExpiredPassword extends DefaultAuthenticator
{
	public SSONonSDKCoreAuthenticatorWithExpiredPassword(WSContext ctx)
	{
		super(ctx);
	}

	public boolean authenticate(String name, String password) throws AuthenticatorException, BadCredentialException
	{
		// Thrown for any name and password, including null or empty ones, so this method never
		// returns a value.
		throw new PasswordExpiredException();
	}
}
