/*
 * Hashes a string's UTF-8 bytes with MD5 and hex-encodes the 16-byte digest; null hashes like the
 * empty string, and an unavailable algorithm returns "" instead of throwing.
 */
package br.com.briviren.game.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helper for MD5 hashing.
 *
 * Output: lower-case hex, 32 characters.
 */
public final class MD5
{
  private MD5()
  {
  }

  public static String calculateMD5(String value)
  {
    try
    {
      String input = value != null ? value : "";
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] hashed = digest.digest(input.getBytes(StandardCharsets.UTF_8));
      return toHexLower(hashed);
    }
    catch (NoSuchAlgorithmException e)
    {
      return "";
    }
  }

  private static String toHexLower(byte[] bytes)
  {
    char[] out = new char[bytes.length * 2];
    char[] hex = "0123456789abcdef".toCharArray();
    for (int i = 0; i < bytes.length; i++)
    {
      // The mask stops sign extension: byte 0xA5 becomes 165, giving hex[10]='a' and hex[5]='5'.
      int v = bytes[i] & 0xFF;
      out[i * 2] = hex[v >>> 4];
      out[i * 2 + 1] = hex[v & 0x0F];
    }
    return new String(out);
  }
}
