package com.peltetec.ws.integration.profserv.commons.wssdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WSPasswordUtil {
  public static void main(String[] args) throws IOException {
    System.out.println(args.length);
    if (args.length != 2) {
      printUsage();
    } else if ("encode".equals(args[0])) {
      System.out.println(scramble(args[1]));
    } else if ("decode".equals(args[0])) {
      System.out.println(descramble(args[1]));
    } else {
      printUsage();
    }
  }

  public static void printUsage() {
    System.out.print("Usage: WSPasswordUtil <[encode|decode]> <password>");
  }

  private static final char[] KEY = "".toCharArray();
  private static final String ENCODING = "UTF-8";

/**
 * The most bytes getBytesCompat() writes for a single char.
 */
  private static final int MAX_BYTES_PER_CHAR = 3;

/**
 * Scrambles a secure string.
 */
  public static String scramble(String in)
      throws IOException {
    char[] encrypted = encrypt(in.toCharArray(), KEY);
    byte[] encoded = Base64.encode(getBytesCompat(new String(encrypted)));
    return new String(encoded, "UTF-8");
  }

/**
 * Descrambles a secure string.
 */
  public static String descramble(String in)
      throws IOException {
    byte[] decoded = Base64.decode(getBytesCompat(in));
    char[] decrypted = decrypt(new String(decoded, "UTF-8").toCharArray(), KEY);
    return new String(decrypted);
  }

/**
 * Encrypts the data in an array of characters. It simply walks the <code>key</code> applying its character codes to <code>in</code> with a XOR
 * operation, until it reaches the end of <code>in</code>.
 *
 * @param in  the array to encrypt
 * @param key the key to use
 * @return an array with the encrypted characters
 */
  private static char[] encrypt(
      final char[] in,
      final char[] key)
      throws IOException {
    char[] result = new char[in.length];

    for (int i = 0; i < in.length; i++) {
      result[i] = (char) (in[i] ^ key[i % key.length]);
    }

    return result;
  }

/**
 * Decrypts. Uses the same algorithm as <code>encrypt</code>.
 */
  private static char[] decrypt(
      final char[] in,
      final char[] key)
      throws IOException {
    return encrypt(in, key);
  }

/**
 * Converts a string to a byte array using UTF-8. High surrogates are written as '?'.
 *
 * @param str The string to convert
 * @return A byte array representation of the string in UTF-8
 */
  public static byte[] getBytesCompat(String str) {
    char[] chars = str.toCharArray();
    ByteArrayOutputStream baos = new ByteArrayOutputStream(chars.length * MAX_BYTES_PER_CHAR);

    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];

      if (c < 0x0080) {
// 1 byte: 0xxxxxxx
        baos.write((byte) c);
      } else if (c < 0x0800) {
// 2 bytes: 110xxxxx 10xxxxxx
        baos.write((byte) (0xC0 | ((c >> 6) & 0x1F)));
        baos.write((byte) (0x80 | ((c & 0x3F))));
      } else if (c >= 0xD800 && c <= 0xDBFF) {
// high surrogate: written as '?'
        baos.write((byte) (0x3F));
      } else {
// 3 bytes: 1110xxxx 10xxxxxx 10xxxxxx
        baos.write((byte) (0xE0 | ((c >> 12) & 0x0F)));
        baos.write((byte) (0x80 | ((c >> 6) & 0x3F)));
        baos.write((byte) (0x80 | ((c) & 0x3F)));
      }
    }

    return baos.toByteArray();
  }
}
