/*
 * Copies one optional settings file from the app's external files dir into its internal files dir,
 * replacing any earlier copy, and lets copy failures escape as exceptions.
 */
package br.com.briviren.game;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Lets a tester change graphics settings without a new build.
 */
public final class GfxOverrides
{
  private static final String FILE_NAME = "gfx_overrides.ini";

  private GfxOverrides()
  {
  }

  /**
   * Copies gfx_overrides.ini from the app's external files dir, where a tester can put it, into
   * the internal files dir that the engine reads. Without that file nothing changes.
   */
  public static void installDebugOverrides(Context context) throws Exception
  {
    File externalDir = context.getExternalFilesDir(null);
    // getExternalFilesDir gives null when shared storage is unavailable, and that returns early
    // just like a missing file.
    File source = externalDir != null ? new File(externalDir, FILE_NAME) : null;
    if (source == null || !source.isFile())
    {
      return;
    }
    Files.copy(source.toPath(), new File(context.getFilesDir(), FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
