package com.peltetec.ws.integration.profserv.commons.wssdk.internal;

/**
 * Base64 in the standard alphabet with padding, written in MIME lines (76 characters, CRLF) so the
 * output can go into a mail part as it is.
 */
public class Base64 {

/**
 * Encodes the data; lines are wrapped at 76 characters with CRLF.
 */
  public static byte[] encode(byte[] data) {
    return java.util.Base64.getMimeEncoder().encode(data);
  }

/**
 * Decodes the data; line breaks and other characters outside the alphabet are skipped.
 */
  public static byte[] decode(byte[] data) {
    return java.util.Base64.getMimeDecoder().decode(data);
  }
}
