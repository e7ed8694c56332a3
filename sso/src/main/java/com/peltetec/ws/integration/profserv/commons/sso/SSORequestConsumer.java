package com.peltetec.ws.integration.profserv.commons.sso;

import com.peltetec.webservices.client.WSRuntimeException;
import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.sso.nonsdk.NonSDK_PasswordExpiredHandler;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSEscape;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlUIHook;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSJavaScriptSnippet;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import com.peltetec.wssdk.WSRunnable;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.user.WSUser;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class SSORequestConsumer
{
	private static final Logger log = Logger.getLogger(SSORequestConsumer.class);

	public SSORequestConsumer()
	{
	}

	/**
	 * Builds the SSO login page for the given request.
	 *
	 * @param context    The WSContext associated with this request
	 * @param request    The request being made
	 * @param uiExtender The UI extender
	 * @return Returns html/javascript goodness
	 */
	public String displaySSOLoginPage(final WSContext context, HttpServletRequest request, WSHtmlUIHook uiExtender)
	{
		log.setLevel(Level.DEBUG);
		try
		{

			// Add the JS that contains the bulk of the client side interface

			embed(context, uiExtender, "saml/js/sso.htm");
			embedJS(context, uiExtender, "saml/js/sso.js");
			log.debug("SSORequestConsumer");

			uiExtender.add(new WSJavaScriptSnippet(context, request, null,
					"var redirectTo = '" + getSSOAuthorizer().getRedirectTo() + "';\n" +
							"var autoRedirect = false;" +
							"var expired = false;" +
							"var expiredFailed = false;" +
							"var expiredUser;" +
							"var passwordDetails;"
			));

			// We are going to see if we think this user has an expired password
			String username = request.getParameter("username");
			WSUser user = context.getUserManager().getUser(username);
			log.debug("username=" + username);
			log.debug("user=" + user);
			log.debug("NonSDK_PasswordExpiredHandler.isPasswordExpired(user)=" + NonSDK_PasswordExpiredHandler.isPasswordExpired(user));
			if (username != null && NonSDK_PasswordExpiredHandler.isPasswordExpired(user))
			{
				if (NonSDK_PasswordExpiredHandler.isPasswordExpired(user))
				{
					uiExtender.add(new WSJavaScriptSnippet(context, request, null,
							"expired = true;" +
									"expiredUser = " + toJsString(username) + ";"
					));
				}
			}

			// Then we are going to see if we are updating their password
			if (request.getParameter("newPassword") != null && NonSDK_PasswordExpiredHandler.isPasswordExpired(user))
			{
				System.out.println("Set new password ...");
				try
				{
					final String oldPassword = request.getParameter("password");
					final String newPassword = request.getParameter("newPassword");
					final String confirmPassword = request.getParameter("confirmPassword");
					NonSDK_PasswordExpiredHandler.updatePassword(user, oldPassword, newPassword, confirmPassword);
					uiExtender.add(new WSJavaScriptSnippet(context, request, null, "expired = false;"));
				}
				catch (Exception e)
				{
					uiExtender.add(new WSJavaScriptSnippet(context, request, null,
							"expiredFailed = true;" +
									"passwordDetails = " + toJsString(e.getMessage()) + ";"
					));
					return uiExtender.getHtml(); // Throw them back
				}
				return uiExtender.getHtml(); // Throw them back
			}
			// check for an SSO session, and if it exists, process it
			else if (request.getParameter("sso") != null && getSSOAuthorizer().getSSOData(request) != null)
			{
				log.debug("getSSOAuthorizer().getSSOData(request)=" + getSSOAuthorizer().getSSOData(request));
				log.debug("SSO processing!!!");
				SSOAuthorization sso = getSSOAuthorizer();
				SSOUser ssoUserDetails = sso.authenticate(context, request);

				if (!ssoUserDetails.isValid())
					uiExtender.addError("SSO Error! Requires fields are missing!");
				else
				{

					WSUser wsUser = ssoUserDetails.getUser(context);
					String randomPassword = ssoUserDetails.resetPassword(context);
					Date now = new Date();

					wsUser.setAttribute("sso_hash", randomPassword);
					uiExtender.add(new WSJavaScriptSnippet(context, request, null,
							"var ssoUser = " + toJsString(wsUser.getUserName()) + ";\n" +
									"var ssoRawToken = '" + randomPassword + "';\n" +
									"var ssoDate = '" + now.getTime() + "';\n" +
									"var ssoEncodedToken = '" + getHashedPassword(wsUser, randomPassword, now) + "';\n" +
									""
					));

				}
			} else if (request.getParameter("sso") != null)
			{
				uiExtender.add(new WSJavaScriptSnippet(context, request, null,
						"autoRedirect = true;"
				));
			} else
			{
				log.debug("Normal display ...");
			}

			return uiExtender.getHtml();
		}
		catch (Exception e)
		{
			log.error("SSO Error", e);
			String error = e.getMessage();
			if (error != null)
			{
				//Strip off the exception name
				error = error.replaceAll(".*?Exception:\\s", "");
			}
			try
			{
				return uiExtender.getHtml() + "<span style='color:red'>" + WSEscape.escapeHtml(error) + "<span>";
			}
			catch (IOException e1)
			{
				return "CRITICAL INTERNAL ERROR";
			}
		}
	}

	/**
	 * Gets the SSO authorizer to use to authorize SSO users.
	 *
	 * @return The SSO authorizer to use to authorize SSO users
	 */
	public abstract SSOAuthorization getSSOAuthorizer();


	/**
	 * Embed js from WS, wrapped in a script tag.
	 */
	private static void embedJS(WSContext context, WSHtmlUIHook uiExtender, String name) throws WSAisException, IOException
	{
		uiExtender.add("<script>\n");
		SSORequestConsumer.embed(context, uiExtender, name);
		uiExtender.add("\n</script>\n");
	}

	/**
	 * Embed html/js from WS.
	 *
	 * @param context The WSContext to load this script in.
	 * @param ui      The UI extender to add to
	 * @param name    The name of the resource to add
	 * @throws WSAisException if AIS cannot load the resource from the required directory on WS
	 * @throws IOException    if there was a problem reading the resource from WS
	 */
	private static void embed(final WSContext context, final WSHtmlUIHook ui, final String name) throws WSAisException, IOException
	{
		WSNode node = context.getAisManager().getNode("/Customization/" + name);
		InputStream inputStream = node.getInputStream();
		ui.add(FileUtils.getStreamAsString(inputStream));
		FileUtils.close(inputStream);
	}

	/**
	 * Quotes a value as a JavaScript string literal, escaping characters that could end the literal or the script.
	 */
	private static String toJsString(String value)
	{
		if (value == null)
		{
			return "null";
		}
		StringBuilder sb = new StringBuilder("'");
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\':
					sb.append("\\\\");
					break;
				case '\'':
					sb.append("\\'");
					break;
				case '"':
					sb.append("\\\"");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '<':
					sb.append("\\x3c");
					break;
				case '>':
					sb.append("\\x3e");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	public static String getHashedPassword(WSUser user, String password, Date date) throws IOException
	{
		return Base64.getEncoder().encodeToString(hash(user, password, date.getTime()).getBytes());
	}

	public static void main(String[] args)
	{
		WSContextManager.runAsUser("admin", "<password>", new WSRunnable()
		{

			public boolean run(WSContext context)
			{
				try
				{
					for (int x = 0; x < 100; x++)
					{
						Date d = new Date();
						System.out.println(d);
						System.out.println(hash(context.getUser(), "test", d.getTime()));
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}
				return true;
			}
		});

	}

	private static String hash(WSUser user, String password, long date) throws IOException
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA1");
			for (int x = 0; x < 100; x++)
			{
				md.update(SALT);
				md.update(user.getUserName().getBytes());
				md.update((date + "").getBytes());
			}
			return Base64.getEncoder().encodeToString(md.digest(password.getBytes()));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new WSRuntimeException(e);
		}
	}

	private static final SecureRandom random = new SecureRandom();

	private static byte[] SALT = new byte[32];

	static
	{
		random.nextBytes(SALT);
	}
}
