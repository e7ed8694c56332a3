package com.peltetec.ws.integration.profserv.commons.sso;

import com.peltetec.wssdk.WSContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public interface SSOAuthorization
{
	/**
	 * This will authenticate/authorize for SSO access.
	 *
	 * @param context            The WSContext associated with the request
	 * @param httpServletRequest The HttpServletRequest object associated with the request
	 *
	 * @return An SSO user instance.
	 */
	public SSOUser authenticate(WSContext context, HttpServletRequest httpServletRequest) throws IOException;

	/**
	 * The location you expect to go to when authenticated.
	 *
	 * @return The appropriate URL
	 */
	public String getRedirectTo();

	/**
	 * Returns the SSO data that identifies the user if present. 'null' is returned
	 * if the data is not present, or is invalid.
	 *
	 * @param httpServletRequest The servlet request to process.
	 * @return The SSO data that identifies the user
	 */
	public String getSSOData(final HttpServletRequest httpServletRequest);
}
