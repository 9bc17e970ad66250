/*
 * Stand-in for the native game engine's side of BriviRenApplication (the core library cannot be
 * had): a Robolectric shadow that keeps the settings by name, signs with HMAC-SHA256 and gives
 * URLs on this machine. Each call prints one line.
 */
package br.com.briviren.game;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(BriviRenApplication.class)
public class ShadowBriviRenApplication extends ShadowApplication
{
  public static final Map<String, String> settings = new HashMap<>();

  @Implementation
  protected static String GetHMac(String strRawValue) throws Exception
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    String key = System.getProperty("briviren.hmac.key", "local-hmac-key");
    mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    StringBuilder hex = new StringBuilder();
    for (byte b : mac.doFinal(strRawValue.getBytes(StandardCharsets.UTF_8)))
    {
      hex.append(String.format("%02x", b));
    }
    return log("GetHMac", strRawValue, hex.toString());
  }

  @Implementation
  protected static String GetWebviewBaseUrl()
  {
    return log("GetWebviewBaseUrl", "", System.getProperty("briviren.webview.url", "http://localhost:8080"));
  }

  @Implementation
  protected static void SettingWrapperSetValue(String iName, String iValue)
  {
    settings.put(iName, log("SettingWrapperSetValue", iName, iValue));
  }

  @Implementation
  protected static String SettingWrapperGetValue(String iName)
  {
    return log("SettingWrapperGetValue", iName, settings.getOrDefault(iName, ""));
  }

  static String log(String call, String argument, String result)
  {
    System.out.println("engine: " + call + "(" + argument + ") " + result);
    return result;
  }
}
