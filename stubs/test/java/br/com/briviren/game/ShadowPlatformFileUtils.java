/*
 * Stand-in for the native game engine's file access (the core library cannot be had): a
 * Robolectric shadow that keeps what it is handed. Each call prints one line.
 */
package br.com.briviren.game;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these bodies in place of the real methods, so they only store and log.
 */
@Implements(PlatformFileUtils.class)
public class ShadowPlatformFileUtils
{
  public static AssetManager assetManager;
  public static String storagePath;

  @Implementation
  protected static void init_asset_manager(AssetManager iAssetManager)
  {
    assetManager = iAssetManager;
    ShadowBriviRenApplication.log("init_asset_manager", String.valueOf(iAssetManager), "");
  }

  @Implementation
  protected static void set_external_storage_path(String iPath)
  {
    storagePath = ShadowBriviRenApplication.log("set_external_storage_path", iPath, iPath);
  }
}
