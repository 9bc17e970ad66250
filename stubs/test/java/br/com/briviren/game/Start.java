/*
 * Starts the app in Robolectric as Android's launcher does: the application from the manifest,
 * then the activity of the MAIN/LAUNCHER intent through create, start and resume. Sentry is
 * initialized first with a DSN on this machine, and every breadcrumb is printed; no event is
 * sent. Run by the README's start command; the tests launch the app through launch().
 */
package br.com.briviren.game;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import io.sentry.Sentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;

/**
 * Besides create, start and resume, Robolectric's setup() also runs postCreate and postResume and
 * makes the activity visible, so launch() returns an activity already shown on screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start
{
  @Test
  public void start()
  {
    initSentry();
    System.out.println("started: " + launch().get().getClass().getName());
  }

  static void initSentry()
  {
    Sentry.init(options -> {
      options.setDsn("http://public@localhost:9/1");
      options.setBeforeBreadcrumb((breadcrumb, hint) -> {
        System.out.println("breadcrumb: " + breadcrumb.getLevel() + " " + breadcrumb.getCategory() + " "
          + breadcrumb.getMessage() + " " + breadcrumb.getData());
        return breadcrumb;
      });
    });
  }

  @SuppressWarnings("unchecked")
  static ActivityController<GameSDLActivity> launch()
  {
    ShadowGameSDLActivity.reset();
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    try
    {
      Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
      return (ActivityController<GameSDLActivity>) Robolectric.buildActivity(type, launcher).setup();
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
