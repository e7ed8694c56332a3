/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.peltetec.ws.integration.profserv.commons;

public class VendorToollsUtil {
}
