/*
 * Pins the MD5 helper's lower-case hex output and its null handling with known digests.
 */
package br.com.briviren.game.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test
{
  @Test
  public void digestIsLowerCaseHexAndNullHashesAsEmpty()
  {
    assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.calculateMD5("abc"));
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.calculateMD5(null));
  }
}
