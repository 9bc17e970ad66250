/*
 * Gives two device facts from platform APIs: the secure-settings ANDROID_ID, and a guess from
 * Build constants at whether this is an emulator. Neither method keeps state.
 */
package br.com.briviren.game.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device facts handed to the engine and the auth API.
 */
public class AndroidOS
{
  /**
   * The device's ANDROID_ID, or "" when there is none.
   */
  public String getHardwareId(Context context)
  {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // A null from the settings provider becomes an empty string, so callers never see null.
    return id != null ? id : "";
  }

  /**
   * True when the Build fields carry the values that emulator images report.
   */
  public boolean isProbablyEmulator(Context context)
  {
    // A single match among these prefix, substring and equality tests is enough for true.
    return Build.FINGERPRINT.startsWith("generic")
      || Build.FINGERPRINT.contains("emulator")
      || Build.MODEL.contains("Emulator")
      || Build.MODEL.contains("Android SDK built for")
      || Build.MANUFACTURER.contains("Genymotion")
      || Build.HARDWARE.equals("goldfish")
      || Build.HARDWARE.equals("ranchu")
      || Build.PRODUCT.startsWith("sdk");
  }
}
