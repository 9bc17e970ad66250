/*
 * Drives the activity's static overlay methods and checks the views they add to SDL's layout and
 * what they report to the engine shadow. A keyboard overlay adds an EditText that commits or
 * cancels through IME actions and keys. Web overlays share one RelativeLayout holding a WebView
 * and a close Button. Views are found by type among direct children only, so at most one view of
 * each type is expected at each level.
 */
package br.com.briviren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
  private GameSDLActivity activity;

  @Before
  public void launch()
  {
    activity = Start.launch().get();
    // display_language is set after launch yet still reaches the URLs as vi, so it is read each
    // time an overlay opens.
    ShadowBriviRenApplication.settings.put("display_language", "vi");
  }

  @Test
  public void keyboardOverlayCommitsOnTheImeAction()
  {
    // The arguments are initial text, maximum length and keyboard type; a length of 0 gives the
    // 255 filter checked below.
    GameSDLActivity.showKeyboardOverlay("Ana", 0, 0);
    EditText edit = sdlChild(activity, EditText.class);
    assertEquals("Ana", edit.getText().toString());
    assertEquals(255, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());
    // The engine is told an overlay is active while the EditText is shown.
    assertTrue(ShadowGameSDLActivity.overlayActive);

    edit.setText("Bia");
    // IME_ACTION_SEND commits the edited text, marks the overlay inactive and removes the
    // EditText.
    edit.onEditorAction(EditorInfo.IME_ACTION_SEND);

    assertEquals("Bia", ShadowGameSDLActivity.committedText);
    assertFalse(ShadowGameSDLActivity.overlayActive);
    assertNull(sdlChild(activity, EditText.class));
  }

  @Test
  public void keyboardTypesAndLengths()
  {
    GameSDLActivity.showKeyboardOverlay("", 6, 1);
    EditText edit = sdlChild(activity, EditText.class);
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
    assertEquals(6, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());

    // Showing again reuses the same EditText, which is why the old reference sees the new input
    // type.
    GameSDLActivity.showKeyboardOverlay("", 6, 2);
    assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());

    // setKeyboardType overrides the type passed to showKeyboardOverlay: after 1, a type-0 call
    // still gives password input.
    GameSDLActivity.setKeyboardType(1);
    GameSDLActivity.showKeyboardOverlay("", 6, 0);
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
    // Setting 0 changes the shown field at once, without showing it again, to text without
    // suggestions.
    GameSDLActivity.setKeyboardType(0);
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, edit.getInputType());
  }

  @Test
  public void backCancelsAndEnterCommits()
  {
    GameSDLActivity.showKeyboardOverlay("Ana", 0, 0);
    EditText edit = sdlChild(activity, EditText.class);
    // A full back press cancels the overlay: nothing is committed, so committedText keeps the null
    // that reset left.
    edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertNull(ShadowGameSDLActivity.committedText);
    assertFalse(ShadowGameSDLActivity.overlayActive);
    assertNull(sdlChild(activity, EditText.class));

    GameSDLActivity.showKeyboardOverlay("Ana", 0, 0);
    // Enter commits on key-down alone, with the initial text unchanged.
    sdlChild(activity, EditText.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    assertEquals("Ana", ShadowGameSDLActivity.committedText);
  }

  @Test
  public void captchaPageHandsItsTokenToTheEngine() throws Exception
  {
    GameSDLActivity.showCaptchaOverlay();
    WebView web = webOverlayChild(WebView.class);
    // The site key comes from the engine and lang comes from the display_language setting.
    assertEquals("https://captcha.game-portal.example/android.html?sitekey=" + GameSDLActivity.GetHCaptchaSiteKeyMobile()
      + "&lang=vi", shadowOf(web).getLastLoadedUrl());
    // JavaScript must be on for the page to call the bridge.
    assertTrue(web.getSettings().getJavaScriptEnabled());

    // The bridge is fetched by its JavaScript name and called by reflection, as the page would
    // call it; setAccessible allows invoking a public method on a class that is not public.
    Object bridge = shadowOf(web).getJavascriptInterface("AndroidBridge");
    Method callback = bridge.getClass().getMethod("handleCallback", String.class);
    callback.setAccessible(true);
    callback.invoke(bridge, "captcha-token");

    assertEquals("captcha-token", ShadowGameSDLActivity.captchaToken);
    // Receiving a token hides the overlay container, which is the WebView's parent.
    assertEquals(View.GONE, ((View) web.getParent()).getVisibility());
  }

  @Test
  public void newsCouponAndGuideShareTheOverlayAndItsCloseButton()
  {
    ShadowBriviRenApplication.settings.put("authentication_username", "ana");
    // The engine shadow gives the base URL from the briviren.webview.url property, or
    // localhost:8080 when it is unset.
    String base = BriviRenApplication.GetWebviewBaseUrl();

    GameSDLActivity.showNewsOverlay();
    WebView web = webOverlayChild(WebView.class);
    assertEquals(base + "/game-news/vi", shadowOf(web).getLastLoadedUrl());
    GameSDLActivity.showCouponOverlay();
    // The coupon URL adds the saved username and the engine's HMAC of it as sign.
    assertEquals(base + "/coupon-redeem/vi?username=ana&sign=" + BriviRenApplication.GetHMac("ana"), shadowOf(web).getLastLoadedUrl());
    // Guide types 1 and 2 pick different fixed wikis, and all four calls load into the same
    // WebView.
    GameSDLActivity.showGuideOverlay(1);
    assertEquals("https://wiki-ex.game-portal.example/", shadowOf(web).getLastLoadedUrl());
    GameSDLActivity.showGuideOverlay(2);
    assertEquals("https://wiki-blue.game-portal.example/", shadowOf(web).getLastLoadedUrl());
    assertEquals(View.VISIBLE, ((View) web.getParent()).getVisibility());

    // The close Button sits in the same container and hides it.
    webOverlayChild(Button.class).performClick();

    assertEquals(View.GONE, ((View) web.getParent()).getVisibility());
  }

  private <T extends View> T webOverlayChild(Class<T> type)
  {
    // The web overlay is the RelativeLayout among the children of SDL's layout.
    return child(sdlChild(activity, RelativeLayout.class), type);
  }

  /**
   * A view of the given type on SDL's layout, or null.
   */
  private static <T extends View> T sdlChild(Activity activity, Class<T> type)
  {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // SDL's layout is the first child of the content frame, because SDLActivity sets it as the
    // content view.
    return child((ViewGroup) content.getChildAt(0), type);
  }

  private static <T extends View> T child(ViewGroup parent, Class<T> type)
  {
    // The first match wins; null when none matches, which tests use to assert that a view was
    // removed.
    for (int i = 0; i < parent.getChildCount(); i++)
    {
      if (type.isInstance(parent.getChildAt(i)))
      {
        return type.cast(parent.getChildAt(i));
      }
    }
    return null;
  }
}
