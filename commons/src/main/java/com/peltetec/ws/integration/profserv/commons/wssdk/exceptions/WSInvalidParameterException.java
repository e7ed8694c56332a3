package com.peltetec.ws.integration.profserv.commons.wssdk.exceptions;

/**
 * An exception that should be thrown when an invalid parameter is passed in to the method
 * Subclasses may implement specific exceptions for particular clients
 *
 */
public class WSInvalidParameterException extends RuntimeException{

	/**
	 * Unchecked, so methods that throw it need no throws clause. The cause, when given, is kept
	 * for the stack trace.
	 */
	public WSInvalidParameterException(String msg, Exception e) {
		super(msg, e);
	}

	public WSInvalidParameterException(Exception e) {
		super(e);
	}

	public WSInvalidParameterException(String msg) {
		super(msg);
	}
}
