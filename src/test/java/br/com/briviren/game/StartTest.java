/*
 * Checks what launching sets up: the application class, SDL's context and layout, and the values
 * the activity hands to the native engine through its shadows. The second test checks that a
 * tester's gfx_overrides.ini is copied during launch.
 */
package br.com.briviren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  @Test
  public void launcherStartsTheAppAndHandsTheEngineItsSetup() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    // This is set before launch because the hardware id is handed over during startup.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "hw-1");

    GameSDLActivity activity = Start.launch().get();

    assertTrue(app instanceof BriviRenApplication);
    assertSame(activity, SDLActivity.getContext());
    assertNotNull(ShadowPlatformFileUtils.assetManager);
    // The engine receives the canonical path of the files dir.
    assertEquals(app.getFilesDir().getCanonicalPath(), ShadowPlatformFileUtils.storagePath);
    // The shadow joins version name, code, debug flag and platform type into this string.
    assertEquals("2.4.2, 1127, false, 1", ShadowGameSDLActivity.gameVersion);
    assertEquals("hw-1", ShadowGameSDLActivity.hardwareId);
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertTrue(content.getChildAt(0) instanceof RelativeLayout);
  }

  @Test
  public void gfxOverridesCopyATestersFileToTheEngineStorage() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    Files.writeString(new File(app.getExternalFilesDir(null), "gfx_overrides.ini").toPath(), "vsync=0\n");

    Start.launch();

    assertEquals("vsync=0\n", Files.readString(new File(app.getFilesDir(), "gfx_overrides.ini").toPath()));
  }
}
