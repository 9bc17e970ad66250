/*
 * Declares two native entry points that hand the engine the app's AssetManager and a storage path.
 */
package br.com.briviren.game;

import android.content.res.AssetManager;

/**
 * Native file access of the game engine; the methods live in the core library that
 * BriviRenApplication loads.
 */
public class PlatformFileUtils
{
  public native static void init_asset_manager(AssetManager iAssetManager);
  public native static void set_external_storage_path(String iPath);
}
