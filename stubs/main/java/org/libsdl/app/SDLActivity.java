/*
 * Stand-in for SDL's Java half (org.libsdl.app.SDLActivity), which no registry serves here. It
 * loads the native libraries and gives SDL's layout and context to the app; there is no surface
 * and no renderer.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity
{
  protected static SDLActivity mSingleton;
  protected static RelativeLayout mLayout;

  /**
   * The native libraries, loaded in this order.
   */
  protected String[] getLibraries()
  {
    return new String[] { "SDL2", "main" };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    for (String library : getLibraries())
    {
      // A failed load throws here; SDL's own onCreate catches it and shows an error dialog.
      System.loadLibrary(library);
    }
    mSingleton = this;
    mLayout = new RelativeLayout(this);
    setContentView(mLayout);
  }

  public static Context getContext()
  {
    return mSingleton;
  }
}
