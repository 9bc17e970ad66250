/*
 * Adds diagnostic breadcrumbs to Sentry: the three level entry points all funnel into
 * breadcrumbWithLevel. That method stamps process id, thread id, uptime and SDK level, then adds
 * caller key/value pairs read from the varargs in order. activityEvent and configChanged flatten
 * an Activity or Configuration into such pairs, writing the text "null" in place of absent pieces
 * so every key keeps a value. Any failure while building or adding a breadcrumb is swallowed, so
 * callers can log without guarding.
 */
package br.com.briviren.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.util.Locale;

/**
 * Small helper for adding diagnostic breadcrumbs to Sentry.
 */
public final class SentryDiagnostics
{
  private SentryDiagnostics()
  {
  }

  public static void breadcrumb(String category, String message, String... kv)
  {
    breadcrumbWithLevel(SentryLevel.INFO, category, message, kv);
  }

  public static void breadcrumbWarn(String category, String message, String... kv)
  {
    breadcrumbWithLevel(SentryLevel.WARNING, category, message, kv);
  }

  public static void breadcrumbError(String category, String message, String... kv)
  {
    breadcrumbWithLevel(SentryLevel.ERROR, category, message, kv);
  }

  /**
   * A null activity yields only an activity=null pair; extra is checked only for presence and
   * recorded as saved_state, and its contents are not logged.
   */
  public static void activityEvent(Activity activity, String event, Bundle extra)
  {
    if (activity == null)
    {
      breadcrumb("android.lifecycle", event, "activity", "null");
      return;
    }

    Intent intent = activity.getIntent();
    Configuration cfg = null;
    // When resources are absent, cfg stays null and orientation, density and locale all log as
    // null.
    if (activity.getResources() != null)
    {
      cfg = activity.getResources().getConfiguration();
    }

    breadcrumb(
      "android.lifecycle",
      event,
      "activity",
      activity.getClass().getSimpleName(),
      "task_id",
      Integer.toString(activity.getTaskId()),
      "finishing",
      Boolean.toString(activity.isFinishing()),
      "changing_config",
      Boolean.toString(activity.isChangingConfigurations()),
      "saved_state",
      Boolean.toString(extra != null),
      "intent_action",
      safeIntentAction(intent),
      "intent_flags",
      intent != null ? Integer.toString(intent.getFlags()) : "null",
      "orientation",
      cfg != null ? orientationToString(cfg.orientation) : "null",
      "density_dpi",
      cfg != null ? Integer.toString(cfg.densityDpi) : "null",
      "locale",
      safeLocale(cfg)
    );
  }

  public static void configChanged(String activity, Configuration cfg)
  {
    breadcrumb(
      "android.lifecycle",
      "onConfigurationChanged",
      "activity",
      activity != null ? activity : "null",
      "orientation",
      cfg != null ? orientationToString(cfg.orientation) : "null",
      "density_dpi",
      cfg != null ? Integer.toString(cfg.densityDpi) : "null",
      "screen_w_dp",
      cfg != null ? Integer.toString(cfg.screenWidthDp) : "null",
      "screen_h_dp",
      cfg != null ? Integer.toString(cfg.screenHeightDp) : "null",
      "smallest_w_dp",
      cfg != null ? Integer.toString(cfg.smallestScreenWidthDp) : "null",
      "font_scale",
      cfg != null ? Float.toString(cfg.fontScale) : "null",
      "locale",
      safeLocale(cfg)
    );
  }

  /**
   * kv alternates key and value: for ("a","1","b") the loop stops at i=2 because i+1 is not below
   * 3, so it stores a=1 and then kv_error=odd_kv_pairs. Pairs with a null key or value are
   * dropped. Caller pairs are set after the standard fields, so a repeated key keeps its last
   * value.
   */
  private static void breadcrumbWithLevel(SentryLevel level, String category, String message, String... kv)
  {
    try
    {
      Breadcrumb breadcrumb = new Breadcrumb();
      breadcrumb.setLevel(level);
      breadcrumb.setCategory(category);
      breadcrumb.setMessage(message);

      breadcrumb.setData("pid", Integer.toString(android.os.Process.myPid()));
      breadcrumb.setData("tid", Long.toString(Thread.currentThread().getId()));
      // Counts milliseconds since boot, including deep sleep, so gaps between breadcrumbs stay
      // comparable across sleep.
      breadcrumb.setData("uptime_ms", Long.toString(SystemClock.elapsedRealtime()));
      breadcrumb.setData("sdk_int", Integer.toString(Build.VERSION.SDK_INT));

      if (kv != null)
      {
        for (int i = 0; i + 1 < kv.length; i += 2)
        {
          String key = kv[i];
          String value = kv[i + 1];
          if (key != null && value != null)
          {
            breadcrumb.setData(key, value);
          }
        }

        if (kv.length % 2 == 1)
        {
          breadcrumb.setData("kv_error", "odd_kv_pairs");
        }
      }

      Sentry.addBreadcrumb(breadcrumb);
    }
    catch (Throwable ignored)
    {
    }
  }

  private static String safeIntentAction(Intent intent)
  {
    if (intent == null)
    {
      return "null";
    }
    String action = intent.getAction();
    return action != null ? action : "null";
  }

  private static String safeLocale(Configuration cfg)
  {
    if (cfg == null)
    {
      return "null";
    }
    try
    {
      Locale locale = null;
      // API 24 and later take the first entry of the locale list, after checking that it is not
      // empty; older versions read the single locale field. Any exception yields "error" instead
      // of propagating.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
        if (cfg.getLocales() != null && !cfg.getLocales().isEmpty())
        {
          locale = cfg.getLocales().get(0);
        }
      }
      else
      {
        locale = cfg.locale;
      }
      return locale != null ? locale.toString() : "null";
    }
    catch (Throwable ignored)
    {
      return "error";
    }
  }

  /**
   * Unknown values, including ORIENTATION_UNDEFINED, map to "undefined".
   */
  private static String orientationToString(int orientation)
  {
    switch (orientation)
    {
      case Configuration.ORIENTATION_PORTRAIT:
        return "portrait";
      case Configuration.ORIENTATION_LANDSCAPE:
        return "landscape";
      case Configuration.ORIENTATION_SQUARE:
        return "square";
      default:
        return "undefined";
    }
  }
}
