package com.peltetec.ws.integration.profserv.commons.sso;

import com.peltetec.ws.integration.profserv.commons.sso.nonsdk.NonSDK_PasswordExpiredHandler;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.wssdk.WSAuthenticatorException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.security.WSAuthenticator;
import com.peltetec.wssdk.user.WSUser;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SSOAuthenticator extends WSAuthenticator
{
	private static final String _IS_SSO = "isSSO";

	private static final Logger log = Logger.getLogger(SSOAuthenticator.class);

	/**
	 * This will authenticate users as they log in.  The login process will
	 * fail if this fails.
	 */
	public void authenticate(WSContext context, WSUser user, String password) throws WSAuthenticatorException
	{
		log.setLevel(Level.DEBUG);
		if (isSSOUser(user))
		{
			Date now = new Date();
			//This will authenticate SSO users
			try
			{
				final String[] parts = password.split("::");
				if (parts.length != 3)
				{
					throw new WSAuthenticatorException("Bad SSO!");
				}
				final String ssoRawToken = parts[0];
				final Date ssoDate = new Date(Long.parseLong(parts[1]));
				final String ssoEncodedToken = parts[2];

				final String validHash = user.getAttribute("sso_hash");
				if ("".equals(validHash))
				{
					throw new WSAuthenticatorException("Invalid SSO state");
				}
				if (!validHash.equals(ssoRawToken))
				{
					throw new WSAuthenticatorException("Invalid SSO credentials!");
				}
				if (now.before(ssoDate))
				{
					throw new WSAuthenticatorException("Invalid date specified (too early)!");
				}
				if (now.after(getOffsetInSeconds(ssoDate, 10)))
				{
					throw new WSAuthenticatorException("Invalid date specified (too late)!");
				}

				String checkToken = SSORequestConsumer.getHashedPassword(user, ssoRawToken, ssoDate);

				if (!ssoEncodedToken.equals(checkToken))
				{
					throw new WSAuthenticatorException("Invalid SSO credentials!");
				}
				//Invalidate this hash
				user.setAttribute("sso_hash", "");
			}
			catch (Exception e)
			{
				throw new WSAuthenticatorException(e);
			}
		}
		else
		{
			//Users not logged in via SSO keep username/password access, unless their password has expired
			if (NonSDK_PasswordExpiredHandler.isPasswordExpired(user))
				throw new WSAuthenticatorException("Expired Password");

			new WSAuthenticator()
			{
				@Override
				public void authenticate(WSContext context, WSUser user, String password) throws WSAuthenticatorException
				{
					//do nothing
				}

				public String getName()
				{
					return null;
				}

				public String getDescription()
				{
					return null;
				}

				public String getVersion()
				{
					return null;
				}
			};
		}
	}

	private Date getOffsetInSeconds(Date startDate, int seconds)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.SECOND, seconds);
		return calendar.getTime();
	}


	/**
	 * Determines if the given user is an SSO user.
	 *
	 * @param user the user to check
	 * @return <code>true</code> if the user is an SSO user; <code>false</code> otherwise
	 */
	public static boolean isSSOUser(WSUser user)
	{
		return WSAttributeUtils.getBooleanAttribute(null, user, _IS_SSO);
	}

	public String getName()
	{
		return "SAML SSO Authenticator";
	}

	public String getDescription()
	{
		return "SAML SSO Authenticator";
	}

	public String getVersion()
	{
		return "1.0";
	}
}
