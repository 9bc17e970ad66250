/*
 * Exercises the activity's browser sign-in, deep-link sign-in and session check against a local
 * HTTPS server that plays the auth API. Each test queues canned replies and triggers the activity.
 * It then pumps the main looper with runUntil until the engine shadow's settings show the outcome,
 * and reads the recorded requests in the order they arrived. Replies arrive on OkHttp threads but
 * listeners run on the main looper, so the looper must be advanced before any result is saved.
 * ANDROID_ID is set to hw-1 before launch so that requests carry a known hardware id.
 */
package br.com.briviren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The auth API answers from a local server under its own name (see the surefire settings).
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest
{
  private static final String SIGN_IN = "{\"username\":\"ana\",\"sessionId\":\"s-1\",\"accessToken\":\"jwt-1\"}";

  private final MockWebServer authApi = new MockWebServer();
  private ActivityController<GameSDLActivity> controller;
  private GameSDLActivity activity;

  @Before
  public void startAuthApiAndApp() throws Exception
  {
    // The store named by the trust-store properties is also loaded as the server's key store, so
    // the server presents the certificate the client trusts; both use the one password.
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
    {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    authApi.useHttps(tls.getSocketFactory(), false);
    // Port 443 is the https default, so the app's URLs reach this server without naming a port.
    authApi.start(InetAddress.getByName("127.0.0.1"), 443);

    // This must precede launch, because startup hands the hardware id to the engine, as StartTest
    // checks.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "hw-1");
    controller = Start.launch();
    activity = controller.get();
  }

  @After
  public void stopAuthApi() throws Exception
  {
    authApi.shutdown();
  }

  @Test
  public void browserSignInPollsTheHandoffAndSavesTheSession() throws Exception
  {
    // Queue order matters: the first reply answers the handoff poll and the second answers the
    // sign-in POST.
    authApi.enqueue(new MockResponse().setBody("{\"authCode\":\"code-1\"}"));
    authApi.enqueue(new MockResponse().setBody(SIGN_IN));

    activity.startAuthentication();

    // startAuthentication opens the login page in a browser; its URL carries the handoff token as
    // ht and the deep link as referrer.
    Uri authUrl = shadowOf(activity).getNextStartedActivity().getData();
    assertEquals("id.game-portal.example", authUrl.getHost());
    assertEquals("portal-game-vn://authenticate", authUrl.getQueryParameter("referrer"));
    // Polling and sign-in finish in the background, so the test waits until the JWT shows up in
    // settings.
    runUntil(AuthTest::signedIn);
    // The poll path ends in the same ht token the browser page was given.
    assertEquals("/v1/auth/request/YOUR_AUTH_SERVICE_ID/" + authUrl.getQueryParameter("ht"), authApi.takeRequest().getPath());
    RecordedRequest signIn = authApi.takeRequest();
    assertEquals("/v1/game/sign-in", signIn.getPath());
    // Only the start of the form body is fixed; fields after systemName are not checked.
    assertTrue(signIn.getBody().readUtf8().startsWith("authCode=code-1&hardwareId=hw-1&platform=1&systemName=Android"));
    assertEquals("ana", ShadowBriviRenApplication.settings.get("authentication_username"));
    assertEquals("s-1", ShadowBriviRenApplication.settings.get("authentication_token"));
    assertEquals(activity.getString(R.string.auth_api_signin_success), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void deepLinkSignsInOnceWhileALoginIsPending() throws Exception
  {
    authApi.enqueue(new MockResponse().setBody(SIGN_IN));
    activity.startAuthentication();

    // The same link is sent twice so the test can show that only one sign-in goes out.
    controller.newIntent(authLink("code-2"));
    controller.newIntent(authLink("code-2"));
    runUntil(AuthTest::signedIn);
    // Three more seconds of looper time give a duplicate sign-in or a poll the chance to fire
    // before the check below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

    RecordedRequest signIn = authApi.takeRequest();
    assertEquals("/v1/game/sign-in", signIn.getPath());
    assertTrue(signIn.getBody().readUtf8().startsWith("authCode=code-2&"));
    // Nothing else reached the server within a second, so neither the second link nor polling sent
    // a request.
    assertNull(authApi.takeRequest(1, TimeUnit.SECONDS));
  }

  @Test
  public void sessionCheckSendsTheSavedJwtAndHardwareId() throws Exception
  {
    // checkGameSession reads the JWT from engine settings, so seeding the shadow map looks like an
    // earlier sign-in.
    ShadowBriviRenApplication.settings.put("authentication_jwt_token", "jwt-1");
    authApi.enqueue(new MockResponse());

    // The call is synchronous and returns a status: 0 for a valid session (any 2xx reply), 1 for
    // invalid, -1 when the server cannot be reached.
    assertEquals(0, activity.checkGameSession());

    RecordedRequest me = authApi.takeRequest();
    assertEquals("/v1/me", me.getPath());
    assertEquals("Bearer jwt-1", me.getHeader("Authorization"));
    assertEquals("hw-1", me.getHeader("X-Service-DHD"));
  }

  @Test
  public void sessionCheckIsInvalidWithoutJwtOrOnRefusalAndFailsWithoutConnection() throws Exception
  {
    // With no saved JWT the result is 1 without a request; the count of 1 below proves that only
    // the 401 call went out.
    assertEquals(1, activity.checkGameSession());
    ShadowBriviRenApplication.settings.put("authentication_jwt_token", "jwt-1");
    authApi.enqueue(new MockResponse().setResponseCode(401));
    assertEquals(1, activity.checkGameSession());
    assertEquals(1, authApi.getRequestCount());

    authApi.shutdown();
    assertEquals(-1, activity.checkGameSession());
  }

  @Test
  public void signInErrorShowsTheErrorToast() throws Exception
  {
    authApi.enqueue(new MockResponse().setBody("{\"authCode\":\"code-3\"}"));
    // A 500 on the sign-in POST must show the error toast and save no JWT.
    authApi.enqueue(new MockResponse().setResponseCode(500));

    activity.startAuthentication();
    String error = activity.getString(R.string.auth_api_signin_error);
    // The test waits on the toast, since a failure writes no setting to wait on.
    runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));

    assertNull(ShadowBriviRenApplication.settings.get("authentication_jwt_token"));
  }

  @Test
  public void linkWithoutPendingLoginIsIgnored() throws Exception
  {
    // Without startAuthentication first, the link has no pending login to finish, so no request
    // follows.
    controller.newIntent(authLink("code-4"));
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(authApi.takeRequest(1, TimeUnit.SECONDS));
  }

  @Test
  public void failedPollIsRetried() throws Exception
  {
    // A 503 on the first poll must not stop polling: the next poll gets the code.
    authApi.enqueue(new MockResponse().setResponseCode(503));
    authApi.enqueue(new MockResponse().setBody("{\"authCode\":\"code-5\"}"));
    authApi.enqueue(new MockResponse().setBody(SIGN_IN));

    activity.startAuthentication();
    runUntil(AuthTest::signedIn);

    // Both polls use the same path, so a retry reuses the handoff token.
    assertEquals(authApi.takeRequest().getPath(), authApi.takeRequest().getPath());
    assertEquals("/v1/game/sign-in", authApi.takeRequest().getPath());
  }

  private static boolean signedIn()
  {
    // Signed in means SIGN_IN's accessToken was saved as the JWT setting.
    return "jwt-1".equals(ShadowBriviRenApplication.settings.get("authentication_jwt_token"));
  }

  private static Intent authLink(String code)
  {
    // Matches the referrer the login page is given, so the activity takes it as the login's
    // return.
    return new Intent(Intent.ACTION_VIEW, Uri.parse("portal-game-vn://authenticate?code=" + code));
  }

  /**
   * Runs the main looper, moving its clock on, while replies come in on OkHttp's threads.
   */
  private static void runUntil(BooleanSupplier done) throws InterruptedException
  {
    // Up to 200 rounds of 100 ms looper time, about 20 s simulated. A real 20 ms sleep each round
    // lets OkHttp threads post their replies, so a timeout takes at least 4 s of wall time.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
    {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    // Checked once more so that a timeout fails the test.
    assertTrue(done.getAsBoolean());
  }
}
