/*
 * Stand-in for the native game engine's side of GameSDLActivity (the SDL2 and core libraries
 * cannot be had): a Robolectric shadow that keeps what the activity hands to the engine and gives
 * the captcha site key. Each call prints one line.
 */
package br.com.briviren.game;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(GameSDLActivity.class)
public class ShadowGameSDLActivity extends ShadowActivity
{
  public static String gameVersion;
  public static String hardwareId;
  public static boolean emulator;
  public static String committedText;
  public static boolean overlayActive;
  public static String captchaToken;

  @Implementation
  protected void SetGameVersion(String versionName, int versionCode, boolean isDebug, int platformType)
  {
    gameVersion = versionName + ", " + versionCode + ", " + isDebug + ", " + platformType;
    ShadowBriviRenApplication.log("SetGameVersion", gameVersion, "");
  }

  @Implementation
  protected void SetHardwareId(String serialNumber, boolean isEmulator)
  {
    hardwareId = serialNumber;
    emulator = isEmulator;
    ShadowBriviRenApplication.log("SetHardwareId", serialNumber + ", " + isEmulator, "");
  }

  @Implementation
  protected static void HCaptchaResultTokenJNI(String token)
  {
    captchaToken = ShadowBriviRenApplication.log("HCaptchaResultTokenJNI", token, token);
  }

  @Implementation
  protected static String GetHCaptchaSiteKeyMobile()
  {
    return ShadowBriviRenApplication.log("GetHCaptchaSiteKeyMobile", "",
      System.getProperty("briviren.hcaptcha.sitekey", "10000000-ffff-ffff-ffff-000000000001"));
  }

  @Implementation
  protected static void nativeOverlayCommit(String text)
  {
    committedText = ShadowBriviRenApplication.log("nativeOverlayCommit", text, text);
  }

  @Implementation
  protected static void nativeOverlaySetActive(boolean active)
  {
    overlayActive = active;
    ShadowBriviRenApplication.log("nativeOverlaySetActive", Boolean.toString(active), "");
  }

  /**
   * A new process starts with a new engine and empty overlays; one test JVM runs many
   * activities, so Start clears what the last one left.
   */
  static void reset()
  {
    ShadowBriviRenApplication.settings.clear();
    committedText = captchaToken = null;
    overlayActive = false;
    for (String field : new String[] { "sWebView", "sWebOverlay", "sWebCloseBtn", "sOverlayEdit", "sOverlayImeListener" })
    {
      ReflectionHelpers.setStaticField(GameSDLActivity.class, field, null);
    }
    ReflectionHelpers.setStaticField(GameSDLActivity.class, "sOverlayShown", false);
    ReflectionHelpers.setStaticField(GameSDLActivity.class, "sOverlayInputFlags", -1);
  }
}
