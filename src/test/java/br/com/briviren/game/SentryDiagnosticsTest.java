/*
 * Checks that SentryDiagnostics turns calls into Sentry breadcrumbs with the expected level,
 * category, message and data, reading them back from Sentry's combined scope. Start.initSentry
 * must run first so breadcrumbs have a scope to land in.
 */
package br.com.briviren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Configuration;
import android.os.Bundle;

import io.sentry.Breadcrumb;
import io.sentry.ScopeType;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SentryDiagnosticsTest
{
  @Test
  public void breadcrumbsReachSentryWithLevelCategoryAndPairs()
  {
    Start.initSentry();

    // Trailing arguments are key-value pairs; with an odd count the unpaired key is dropped and
    // kv_error records it.
    SentryDiagnostics.breadcrumbWarn("auth.polling", "ManualPolling.request_error", "count", "2", "error_code");

    Breadcrumb crumb = lastBreadcrumb();
    assertEquals(SentryLevel.WARNING, crumb.getLevel());
    assertEquals("auth.polling", crumb.getCategory());
    assertEquals("ManualPolling.request_error", crumb.getMessage());
    assertEquals("2", crumb.getData("count"));
    assertNull(crumb.getData("error_code"));
    assertEquals("odd_kv_pairs", crumb.getData("kv_error"));
  }

  @Test
  public void activityEventsAndConfigChangesCarryTheirFields()
  {
    Start.initSentry();
    GameSDLActivity activity = Start.launch().get();

    SentryDiagnostics.activityEvent(activity, "GameSDLActivity.onCreate.begin", new Bundle());
    Breadcrumb event = lastBreadcrumb();
    assertEquals("GameSDLActivity", event.getData("activity"));
    // saved_state is true because a non-null Bundle is passed.
    assertEquals("true", event.getData("saved_state"));
    assertEquals("android.intent.action.MAIN", event.getData("intent_action"));

    Configuration cfg = new Configuration();
    cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
    cfg.screenWidthDp = 800;
    // Calling onConfigurationChanged directly records a breadcrumb with orientation as a word and
    // width as text.
    activity.onConfigurationChanged(cfg);
    Breadcrumb changed = lastBreadcrumb();
    assertEquals("onConfigurationChanged", changed.getMessage());
    assertEquals("landscape", changed.getData("orientation"));
    assertEquals("800", changed.getData("screen_w_dp"));
  }

  private static Breadcrumb lastBreadcrumb()
  {
    List<Breadcrumb> crumbs = new ArrayList<>();
    // configureScope runs the callback before returning, so the list is filled when it is read;
    // the last element is the newest breadcrumb.
    Sentry.configureScope(ScopeType.COMBINED, scope -> crumbs.addAll(scope.getBreadcrumbs()));
    return crumbs.get(crumbs.size() - 1);
  }
}
