/*
 * Hosts the SDL game in an Android activity and adds the platform glue the game needs: startup
 * setup for native code, browser sign-in, a session check, a text-entry overlay and web-page
 * overlays. onCreate hands file paths, version and hardware id to native code before SDL starts,
 * then handles any view intent. Sign-in opens a Custom Tab with a random handoff token. A deep
 * link or a main-thread poll of the auth API can then deliver a code, and checkAuthCodeGameSignIn
 * exchanges it for stored credentials. The static overlay methods get the activity from
 * SDLActivity.getContext(), post their work to the UI thread and share static view fields, so
 * there is one input box and one web overlay at a time.
 */
package br.com.briviren.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import br.com.briviren.game.helper.AndroidOS;
import br.com.briviren.game.helper.MD5;
import br.com.briviren.game.launcher.AuthGameHandoffResponse;
import br.com.briviren.game.launcher.AuthGameSignInResponse;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.libsdl.app.SDLActivity;

/**
 * Relies on SDLActivity's static mLayout and getContext() for every overlay; the instance fields
 * track at most one pending sign-in at a time.
 */
public class GameSDLActivity extends SDLActivity {
    /**
     * Sent to native SetGameVersion and in the sign-in body; onCreate overwrites it with
     * resolvePlatformCode().
     */
    private int platformCode = 1;
    /**
     * Filled in onCreate and refilled by buildAuthUri when still empty; it seeds the handoff token
     * and is sent in the sign-in body and the X-Service-DHD header of checkGameSession.
     */
    private String hardwareSerial = "";
    private boolean isEmulator = false;

    /**
     * Base of the browser sign-in page; authApiHost below is the base for polling, sign-in and the
     * session check.
     */
    private final String authWebHost = "https://id.game-portal.example";
    private final String authApiHost = "https://api-auth.game-portal.example";
    private final String AuthApiServiceId = "YOUR_AUTH_SERVICE_ID";

    /**
     * Non-null only while a sign-in started by buildAuthUri waits for its code; once
     * checkAuthCodeGameSignIn sets it back to null, polling and deep-link handling stop acting.
     */
    private String authApiHandoffToken = null;
    /**
     * Last code sent to sign-in, so the same code arriving from both the deep link and the poll is
     * exchanged once.
     */
    private String previousIncomingCode = "";

    /**
     * Polling state: a start time of 0 means no cycle is running, and stopManualPollingAuthResult
     * resets both the flag and the time; the error count and breadcrumb time feed only
     * diagnostics.
     */
    private boolean manualPollingAuthResultCancel = false;
    private long manualPollingAuthResultStartTime = 0;
    private int authPollingErrorCount = 0;
    private long lastAuthPollingErrorBreadcrumbTimeMs = 0;
    /**
     * Bound to the main looper, so every poll step and reschedule runs on the UI thread.
     */
    private final Handler manualPollingAuthResultHandler = new Handler(Looper.getMainLooper());
    /**
     * One poll step. Any response ends the cycle, with or without a code; only a request error
     * schedules the next step. Polling therefore continues while the API answers with errors, and
     * stops at the first success, a cancel, a cleared token or the timeout.
     */
    private final Runnable manualPollingAuthResultRunnable = new Runnable() {
        @Override
        public void run() {
            // stopManualPollingAuthResult does not remove an already posted step, so that step
            // lands here and exits.
            if (manualPollingAuthResultCancel) {
                stopManualPollingAuthResult();
                return;
            }

            // checkAuthCodeGameSignIn clears the token when a code arrives by deep link, which
            // ends polling at the next step.
            if (authApiHandoffToken == null || authApiHandoffToken.isEmpty()) {
                stopManualPollingAuthResult();
                return;
            }

            // 5 * 60 * 1000 = 300000 ms. A cycle that began at t = 0 and reaches t = 301000 ms
            // stops here without sending another request.
            if (manualPollingAuthResultStartTime != 0
                    && ((System.currentTimeMillis() - manualPollingAuthResultStartTime) > (5 * 60 * 1000))) {
                SentryDiagnostics.breadcrumbWarn("auth.polling", "ManualPolling.timeout");
                stopManualPollingAuthResult();
                return;
            }

            // Asks the auth API whether the browser sign-in for this service and handoff token has
            // produced a code yet.
            AndroidNetworking.get(authApiHost + "/v1/auth/request/{serviceId}/{token}")
                    .addPathParameter("serviceId", AuthApiServiceId)
                    .addPathParameter("token", authApiHandoffToken)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsObject(AuthGameHandoffResponse.class, new ParsedRequestListener<AuthGameHandoffResponse>() {
                        @Override
                        public void onResponse(AuthGameHandoffResponse response) {
                            // Stopped before the code check, so a body without a code also ends
                            // the cycle and no further poll is scheduled.
                            stopManualPollingAuthResult();
                            if (response != null && response.authCode != null && !response.authCode.isEmpty()) {
                                checkAuthCodeGameSignIn(response.authCode);
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            // The count grows over the life of the activity and is reported with
                            // the error code.
                            authPollingErrorCount++;

                            long now = System.currentTimeMillis();
                            // Limits breadcrumbs to one per 10000 ms. Errors at 0, 3 and 12
                            // seconds are logged at 0 and 12 only; the first error always logs
                            // because the stored time starts at 0.
                            if ((now - lastAuthPollingErrorBreadcrumbTimeMs) > 10000) {
                                lastAuthPollingErrorBreadcrumbTimeMs = now;
                                SentryDiagnostics.breadcrumbWarn("auth.polling", "ManualPolling.request_error",
                                        "count", Integer.toString(authPollingErrorCount), "error_code",
                                        error != null ? Integer.toString(error.getErrorCode()) : "null");
                            }

                            // false keeps the original start time, so the five-minute limit counts
                            // from the first poll, not from the last error.
                            startManualPollingAuthResult(false);
                        }
                    });
        }
    };

    /**
     * Native side of the captcha flow: one method receives the solved token, the other supplies
     * the site key used in the page URL.
     */
    public static native void HCaptchaResultTokenJNI(String token);
    public static native String GetHCaptchaSiteKeyMobile();
    /**
     * Static overlay views shared by all the static show and hide methods; each is created on the
     * UI thread and added to SDL's mLayout.
     */
    private static WebView sWebView;
    private static RelativeLayout sWebOverlay;
    private static Button sWebCloseBtn;
    private static EditText sOverlayEdit;
    /**
     * True between showKeyboardOverlay and hideKeyboardOverlay; the layout listener skips passes
     * while it is false.
     */
    private static boolean sOverlayShown = false;
    /**
     * Input type chosen by setKeyboardType; -1 means none has been chosen, so the default case
     * falls back to plain text without suggestions.
     */
    private static int sOverlayInputFlags = -1;
    /**
     * The single keyboard-aware layout listener; non-null means it is registered on the root view.
     */
    private static ViewTreeObserver.OnGlobalLayoutListener sOverlayImeListener;

    @Override
    protected String[] getLibraries() {
        SentryDiagnostics.breadcrumb("sdl", "GameSDLActivity.getLibraries");
        // Listed in load order for SDLActivity, SDL2 before the game library that uses it.
        return new String[] {
                "SDL2",
                BriviRenApplication.getCoreGameLibraryName()
        };  
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup below runs before super.onCreate(), so native code has files, paths, version
        // and hardware id when SDL starts. Each step is wrapped, so a failure (even a missing
        // native symbol) only leaves a diagnostic and startup goes on.
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onCreate.begin", savedInstanceState);
        platformCode = resolvePlatformCode();
        // Ensure app context is ready before SDLActivity.onCreate().
        try {
            BriviRenApplication.setContext(this);
        } catch (Throwable t) {
            SentryDiagnostics.breadcrumbWarn("android.init", "BriviRenApplication.setContext failed",
                    "error", t.getClass().getSimpleName());
        }
        // Ensure native file access is ready before SDL native init.
        try {
            PlatformFileUtils.init_asset_manager(getAssets());
            SentryDiagnostics.breadcrumb("android.init", "PlatformFileUtils.init_asset_manager ok (GameSDLActivity)");
        } catch (Throwable t) {
            SentryDiagnostics.breadcrumbError("android.init",
                    "PlatformFileUtils.init_asset_manager failed (GameSDLActivity)",
                    "error", t.getClass().getSimpleName());
        }
        // Prefers the canonical internal files path and keeps the plain path if canonicalisation
        // throws. It uses the external files dir only when getFilesDir() is null. The breadcrumbs
        // record only the path length.
        try {
            if (getFilesDir() != null) {
                String path = getFilesDir().getPath();
                try {
                    path = getFilesDir().getCanonicalPath();
                } catch (Throwable ignored) {}
                PlatformFileUtils.set_external_storage_path(path);
                SentryDiagnostics.breadcrumb("android.init",
                        "PlatformFileUtils.set_external_storage_path ok (GameSDLActivity, internal)",
                        "path_len", Integer.toString(path != null ? path.length() : 0));
            } else {
                File dir = getExternalFilesDir(null);
                if (dir != null) {
                    String path = dir.getPath();
                    PlatformFileUtils.set_external_storage_path(path);
                    SentryDiagnostics.breadcrumb("android.init",
                            "PlatformFileUtils.set_external_storage_path ok (GameSDLActivity, external)",
                            "path_len", Integer.toString(path != null ? path.length() : 0));
                } else {
                    SentryDiagnostics.breadcrumbWarn("android.init",
                            "PlatformFileUtils.set_external_storage_path skipped (GameSDLActivity)",
                            "files_dir_null", "true", "external_dir_null", "true");
                }
            }
            // Install debug overrides before super.onCreate() starts SDL.
            GfxOverrides.installDebugOverrides(this);
        } catch (Throwable t) {
            // An exception from the path setup or from the debug overrides lands here under the
            // same storage-path label.
            SentryDiagnostics.breadcrumbError("android.init",
                    "PlatformFileUtils.set_external_storage_path failed (GameSDLActivity)",
                    "error", t.getClass().getSimpleName());
        }

        try {
            SetGameVersion(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.DEBUG, platformCode); // Version name, Version Code, DebugMode, Platform
        } catch (Throwable t) {
            SentryDiagnostics.breadcrumbWarn("android.init", "SetGameVersion failed",
                    "error", t.getClass().getSimpleName());
        }
        try {
            // The id and the emulator guess are kept in fields for later sign-in and session
            // requests, as well as being passed to native code.
            AndroidOS os = new AndroidOS();
            hardwareSerial = os.getHardwareId(this);
            isEmulator = os.isProbablyEmulator(this);
            SetHardwareId(hardwareSerial, isEmulator);
        } catch (Throwable t) {
            SentryDiagnostics.breadcrumbWarn("android.init", "SetHardwareId failed",
                    "error", t.getClass().getSimpleName());
        }
        // SDLActivity.onCreate() starts SDL and creates the layout and static context the overlay
        // methods use.
        super.onCreate(savedInstanceState);
        
        // Recorded because a null SDL context makes every static overlay method return early.
        boolean contextNull = (getContext() == null);
        SentryDiagnostics.breadcrumb("android.lifecycle", "GameSDLActivity.onCreate.afterSuper",
                "sdl_context_null", Boolean.toString(contextNull));

        // Handles a view intent that launched the activity. A fresh instance has no handoff token
        // yet, so handleAuthCodeFromUri ignores the link at this point.
        Intent initialIntent = getIntent();
        if (initialIntent != null && Intent.ACTION_VIEW.equals(initialIntent.getAction())) {
            Uri data = initialIntent.getData();
            handleAuthCodeFromUri(data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onStart", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onResume", null);
    }

    @Override
    protected void onPause() {
        // Pause and stop are logged before handing off to SDL; start and resume are logged after
        // it.
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onPause", null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onStop", null);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Logs the new configuration before SDL reacts to it.
        SentryDiagnostics.configChanged("GameSDLActivity", newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        SentryDiagnostics.breadcrumbWarn("android.lifecycle", "GameSDLActivity.onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // The trim level is logged as its raw integer.
        SentryDiagnostics.breadcrumbWarn("android.lifecycle", "GameSDLActivity.onTrimMemory",
                "level", Integer.toString(level));
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SentryDiagnostics.breadcrumb("android.lifecycle", "GameSDLActivity.onWindowFocusChanged",
                "has_focus", Boolean.toString(hasFocus));
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the intent that reopened the running
        // activity instead of the launch intent.
        setIntent(intent);

        if (intent != null) {
            // String.valueOf turns a null action into the text null.
            SentryDiagnostics.breadcrumb("android.lifecycle", "GameSDLActivity.onNewIntent",
                    "intent_action", String.valueOf(intent.getAction()), "intent_flags", Integer.toString(intent.getFlags()));
        } else {
            SentryDiagnostics.breadcrumb("android.lifecycle", "GameSDLActivity.onNewIntent",
                    "intent_action", "null", "intent_flags", "null");
        }

        // Passes a view intent's data to handleAuthCodeFromUri, which signs in only when a handoff
        // is pending and the URI carries a code.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            handleAuthCodeFromUri(data);
        }
    }

    /**
     * Starts browser sign-in on the UI thread. buildAuthUri creates a new handoff token, a Custom
     * Tab opens the page, and polling starts alongside as a second route to the code.
     */
    public void startAuthentication() {
        SentryDiagnostics.breadcrumb("auth.ui", "GameSDLActivity.startAuthentication",
                "platform", Integer.toString(platformCode));
        final GameSDLActivity activity = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri authUri = buildAuthUri();
                    // Custom Tab without a share menu or page title.
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                            .setShowTitle(false)
                            .build();
                    customTabsIntent.launchUrl(activity, authUri);

                    // true starts a cycle only if none is running. A second call during an active
                    // cycle schedules nothing more, and the existing cycle then polls with the new
                    // token.
                    startManualPollingAuthResult(true);
                } catch (Throwable t) {
                    SentryDiagnostics.breadcrumbWarn("auth.flow", "StartAuthentication.failed",
                            "error", t.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Builds the sign-in URL and, as a side effect, replaces authApiHandoffToken, so each call
     * supersedes the token of any earlier request.
     */
    private Uri buildAuthUri() {
        // A saved display language wins. Otherwise the device language is kept only if it is one
        // of the five listed, e.g. fr becomes en and vi stays vi.
        String langFromSetting = BriviRenApplication.SettingWrapperGetValue("display_language");
        String language;
        if (langFromSetting != null && !langFromSetting.isEmpty()) {
            language = langFromSetting;
        } else {
            String defaultLang = Locale.getDefault().getLanguage();
            defaultLang = defaultLang.toLowerCase();
            switch (defaultLang) {
                case "en":
                case "pt":
                case "zh":
                case "vi":
                case "es":
                    language = defaultLang;
                    break;
                default:
                    language = "en";
                    break;
            }
        }

        // Refills the hardware id if onCreate could not read it; if reading fails again, the token
        // seed is just the random UUID.
        if (hardwareSerial == null || hardwareSerial.isEmpty()) {
            try {
                AndroidOS os = new AndroidOS();
                hardwareSerial = os.getHardwareId(this);
            } catch (Throwable t) {
                hardwareSerial = "";
            }
        }

        // The handoff token must not be guessable from the hardware id and time.
        String handoffToken = hardwareSerial + UUID.randomUUID().toString();
        // The hashed value goes into the ht query parameter and is the key the poll step asks
        // about.
        authApiHandoffToken = MD5.calculateMD5(handoffToken);

        // The language is the path segment and the rest are query values. Locale.ROOT keeps %d as
        // plain ASCII digits, and the referrer is percent-encoded so its scheme and slashes stay
        // inside one value.
        String authUrlFormat = authWebHost + "/%s/?service-id=%s&referrer=%s&service-version=%d&platform=%s"
                + "&system-version=%s&device-manufacturer=%s&device-brand=%s&device-model=%s&ht=%s";
        String authUrl = String.format(Locale.ROOT, authUrlFormat,
                language,
                AuthApiServiceId,
                Uri.encode("portal-game-vn://authenticate"),
                BuildConfig.VERSION_CODE,
                "android",
                android.os.Build.VERSION.RELEASE,
                android.os.Build.MANUFACTURER,
                android.os.Build.BRAND,
                android.os.Build.MODEL,
                authApiHandoffToken);

        return Uri.parse(authUrl);
    }

    /**
     * With isStart true it begins a cycle; with false it schedules the next step of the current
     * one. Either way the step runs 1500 ms after this call.
     */
    private void startManualPollingAuthResult(boolean isStart) {
        if (isStart) {
            // Already started polling, do nothing
            if (manualPollingAuthResultStartTime != 0) {
                return;
            }
            // Clears a cancel left over from an earlier cycle; otherwise the new first step would
            // stop at once.
            manualPollingAuthResultCancel = false;
            manualPollingAuthResultStartTime = System.currentTimeMillis();
        }

        // Schedule the next poll
        manualPollingAuthResultHandler.postDelayed(manualPollingAuthResultRunnable, 1500);
    }

    /**
     * Marks the cycle finished without removing a posted step; that step sees the flag and stops.
     * A start time of 0 lets the next startManualPollingAuthResult(true) begin a new cycle.
     */
    private void stopManualPollingAuthResult() {
        manualPollingAuthResultCancel = true;
        manualPollingAuthResultStartTime = 0;
    }

    /**
     * Deep-link route: reads the code query parameter from a returning URI. A null URI or one
     * without a code changes nothing, and polling goes on.
     */
    private void handleAuthCodeFromUri(Uri data) {
        if (data == null) {
            return;
        }

        // Only accept a code while this app has its own handoff request pending.
        if (authApiHandoffToken == null || authApiHandoffToken.isEmpty()) {
            return;
        }

        String code = data.getQueryParameter("code");
        if (code != null && !code.isEmpty()) {
            // Polling stops first so it does not fetch the same code again while sign-in runs.
            stopManualPollingAuthResult();
            checkAuthCodeGameSignIn(code);
        }
    }

    /**
     * Exchanges an auth code for credentials; both routes end here. A repeat of the last code is
     * dropped, and clearing the token ends the pending request, so later links and polls are
     * ignored.
     */
    private void checkAuthCodeGameSignIn(String authCode) {
        if (authCode == null || authCode.isEmpty() || previousIncomingCode.equals(authCode)) {
            return;
        }
        previousIncomingCode = authCode;
        authApiHandoffToken = null;

        // A null hardware id is sent as an empty string.
        String hardwareId = hardwareSerial != null ? hardwareSerial : "";

        // Form-encoded POST; on success the three credential values are saved and a success toast
        // is shown.
        AndroidNetworking.post(authApiHost + "/v1/game/sign-in")
                .addBodyParameter("authCode", authCode)
                .addBodyParameter("hardwareId", hardwareId)
                .addBodyParameter("platform", String.valueOf(platformCode))
                .addBodyParameter("systemName", "Android")
                .addBodyParameter("systemVersion", android.os.Build.VERSION.RELEASE)
                .addBodyParameter("deviceBrand", android.os.Build.BRAND)
                .addBodyParameter("deviceModel", android.os.Build.MODEL)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsObject(AuthGameSignInResponse.class, new ParsedRequestListener<AuthGameSignInResponse>() {
                    @Override
                    public void onResponse(AuthGameSignInResponse response) {
                        // A missing response or field becomes an empty string, and the three
                        // values still overwrite whatever login was stored before.
                        String username = response != null && response.username != null ? response.username : "";
                        String token = response != null && response.sessionId != null ? response.sessionId : "";
                        String jwtToken = response != null && response.accessToken != null ? response.accessToken : "";
                        saveAuthenticationToken(username, token, jwtToken);

                        Toast.makeText(GameSDLActivity.this,
                                getString(R.string.auth_api_signin_success),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(ANError error) {
                        // On error nothing is saved and the handoff token stays cleared, so
                        // signing in again needs a new startAuthentication call.
                        Toast.makeText(GameSDLActivity.this,
                                getString(R.string.auth_api_signin_error),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Persists the login under three setting keys: checkGameSession reads the JWT key and
     * showCouponOverlay reads the username key.
     */
    private void saveAuthenticationToken(String username, String token, String jwtToken) {
        BriviRenApplication.SettingWrapperSetValue("authentication_username", username != null ? username : "");
        BriviRenApplication.SettingWrapperSetValue("authentication_token", token != null ? token : "");
        BriviRenApplication.SettingWrapperSetValue("authentication_jwt_token", jwtToken != null ? jwtToken : "");
    }

    /**
     * Blocking session check against /v1/me. It returns 0 for a 2xx status, 1 when no token is
     * stored or for any other status, and -1 after three failed attempts. It does network I/O on
     * the calling thread, which Android rejects on the main thread.
     */
    public int checkGameSession() {
        String jwtToken = BriviRenApplication.SettingWrapperGetValue("authentication_jwt_token");
        if (jwtToken == null || jwtToken.isEmpty()) {
            Log.d("Launcher", "checkGameSession: no JWT token, returning invalid");
            return 1;
        }

        // Only exceptions trigger a retry; any HTTP answer returns at once. Worst case: three
        // attempts of up to 10 s connect plus 10 s read, with two fixed 500 ms pauses, about 61 s.
        final int maxRetries = 3;
        int retryDelayMs = 500;
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(authApiHost + "/v1/me");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Authorization", "Bearer " + jwtToken);
                conn.setRequestProperty("X-Service-DHD", hardwareSerial);
                int responseCode = conn.getResponseCode();
                Log.d("Launcher", "checkGameSession: attempt=" + attempt + " responseCode=" + responseCode);

                if (responseCode >= 200 && responseCode < 300) {
                    return 0; // valid
                } else {
                    return 1; // invalid
                }
            } catch (Exception e) {
                Log.e("Launcher", "checkGameSession: attempt=" + attempt + " error=" + e.getMessage());
                if (attempt < maxRetries) {
                    // No pause follows the last attempt; an interrupt only cuts the pause short.
                    try { Thread.sleep(retryDelayMs); } catch (InterruptedException ignored) {}
                }
            } finally {
                // Runs on the early returns inside try as well, so each attempt's connection is
                // closed.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        Log.w("Launcher", "checkGameSession: all retries exhausted, returning network error");
        return -1;
    }

    // Kills the game process, on the UI thread when an activity is available.
    public static void performExitGame() {
        SentryDiagnostics.breadcrumbError("android.lifecycle", "GameSDLActivity.performExitGame");
        final Activity a = (Activity) SDLActivity.getContext();
        // With no SDL context the process is killed at once on the calling thread; otherwise the
        // kill is posted to the UI thread, and a caller on another thread returns first.
        if (a == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return;
        }

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }

    /**
     * Native receivers for the input box: one gets the committed text, the other whether the box
     * is active.
     */
    public static native void nativeOverlayCommit(String text);
    public static native void nativeOverlaySetActive(boolean active);

    /**
     * Shows the single-line input box over the game on the UI thread, reusing it if it exists.
     * Type 1 is a password, 2 a number and anything else text; a maxLen of 0 or less means 255.
     */
    public static void showKeyboardOverlay(String initial, int maxLen, int type) {
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built only when missing. hideKeyboardOverlay sets it back to null, so each show
                // after a hide builds and wires a new box.
                if (sOverlayEdit == null) {
                    sOverlayEdit = new EditText(a);
                    sOverlayEdit.setSingleLine(true);
                    sOverlayEdit.setLines(1);
                    sOverlayEdit.setMaxLines(1);

                    // Avoid fullscreen-extract mode on landscape
                    sOverlayEdit.setImeOptions(EditorInfo.IME_ACTION_SEND
                            | EditorInfo.IME_FLAG_NO_FULLSCREEN
                            | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    sOverlayEdit.setHorizontallyScrolling(true);
                    GradientDrawable bg = new GradientDrawable();
                    // White at alpha 200 of 255, 8 dp corners and a faint 1 dp border; all sizes
                    // go through dp() so they scale with screen density.
                    bg.setColor(Color.argb(200, 255, 255, 255));
                    bg.setCornerRadius(dp(a, 8));
                    bg.setStroke(dp(a, 1), Color.argb(64, 0, 0, 0));
                    sOverlayEdit.setBackground(bg);
                    sOverlayEdit.setElevation(dp(a, 2));
                    sOverlayEdit.setTextColor(Color.BLACK);
                    int pad = dp(a, 10);
                    sOverlayEdit.setPadding(pad, pad, pad, pad);
                    sOverlayEdit.setTextIsSelectable(true);

                    sOverlayEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Done, Go and Send actions and a hardware Enter down-press all
                            // commit; any other action returns false and is left to default
                            // handling.
                            if (actionId == EditorInfo.IME_ACTION_DONE
                                    || actionId == EditorInfo.IME_ACTION_GO
                                    || actionId == EditorInfo.IME_ACTION_SEND
                                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                                commitOverlayText();
                                return true;
                            }
                            return false;
                        }
                    });

                    sOverlayEdit.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Back on release closes the box without sending its text.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                hideKeyboardOverlay(false);
                                return true;
                            }
                            return false;
                        }
                    });
                }

                // Types 1 and 2 ignore setKeyboardType; only the default case uses the stored
                // flags.
                int inputType;
                switch (type) {
                    case 1:
                        inputType = InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                        break;
                    case 2:
                        inputType = InputType.TYPE_CLASS_NUMBER;
                        break;
                    case 0:
                    default:
                        inputType = (sOverlayInputFlags != -1)
                                ? sOverlayInputFlags
                                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        break;
                }
                // The multi-line flag is cleared whatever its source, keeping the box single-line
                // so Enter acts as a commit.
                inputType &= ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                sOverlayEdit.setInputType(inputType);

                // Replaces any earlier filter, e.g. maxLen 16 allows 16 characters, while 0 or -1
                // allows 255.
                int limit = (maxLen > 0) ? maxLen : 255;
                sOverlayEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(limit) });

                sOverlayEdit.setText(initial != null ? initial : "");
                // Puts the cursor at the end of the initial text.
                sOverlayEdit.setSelection(sOverlayEdit.getText().length());

                DisplayMetrics dm = a.getResources().getDisplayMetrics();
                // Width is 80% of the display, e.g. 864 px on a 1080 px screen. The box sits
                // bottom-centre with 5 dp margins, and the layout listener later lifts it above
                // the keyboard.
                int width = (int) (dm.widthPixels * 0.8f);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        width, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                int m = dp(a, 5);
                lp.setMargins(m, m, m, m);
                sOverlayEdit.setLayoutParams(lp);

                sOverlayEdit.setMinHeight(dp(a, 40));

                // Added to SDL's layout only when not already attached, so a reused box is not
                // added twice.
                if (sOverlayEdit.getParent() == null) {
                    mLayout.addView(sOverlayEdit);
                }
                sOverlayEdit.setVisibility(View.VISIBLE);
                sOverlayEdit.setFocusableInTouchMode(true);
                sOverlayEdit.requestFocus();

                final InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                final EditText target = sOverlayEdit;
                // Posted so the keyboard request runs after the current UI work, once the view is
                // attached and focused. restartInput makes the IME pick up the new input type.
                target.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imm != null && target != null) {
                            imm.restartInput(target);
                            imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
                        }
                    }
                });

                // Marked shown before the listener is attached, since the listener skips passes
                // while the flag is false.
                sOverlayShown = true;
                nativeOverlaySetActive(true);

                attachOverlayImeListener(a);
            }
        });
    }

    /**
     * Rounds dp times density: at density 2.75, 8 dp gives 22 px and 1 dp gives 3 px.
     */
    private static int dp(Context ctx, int dp) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    /**
     * The text is read before hideKeyboardOverlay, which clears it and drops the view.
     */
    private static void commitOverlayText() {
        if (sOverlayEdit == null) return;
        String value = sOverlayEdit.getText().toString();
        nativeOverlayCommit(value);
        hideKeyboardOverlay(true);
    }

    public static void hideKeyboardOverlay(boolean commit) {
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return;
        // Native code is told the overlay is inactive, and the listener is removed, even when no
        // box exists.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sOverlayEdit != null) {
                    InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(sOverlayEdit.getWindowToken(), 0);
                        imm.restartInput(sOverlayEdit);
                    }
                    sOverlayEdit.clearFocus();

                    // Cleared and detached so the next showKeyboardOverlay starts with a new,
                    // empty box.
                    sOverlayEdit.setText("");
                    sOverlayEdit.setVisibility(View.GONE);
                    if (sOverlayEdit.getParent() instanceof ViewGroup) {
                        ((ViewGroup) sOverlayEdit.getParent()).removeView(sOverlayEdit);
                    }
                    sOverlayEdit = null;
                }

                sOverlayShown = false;
                nativeOverlaySetActive(false);

                detachOverlayImeListener(a);
            }
        });
    }

    /**
     * Loads the captcha page in the shared web overlay. The page calls
     * AndroidBridge.handleCallback with the token, which is sent to native code and then closes
     * the overlay.
     */
    public static void showCaptchaOverlay() {
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureWebOverlay(a);

                String captchaUrlFormat = "https://captcha.game-portal.example/android.html?sitekey=%s&lang=%s";
                // The native site key and the saved display language are inserted as they are.
                String captchaUrl = String.format(captchaUrlFormat, 
                    GetHCaptchaSiteKeyMobile(), 
                    BriviRenApplication.SettingWrapperGetValue("display_language")
                );

                sWebView.getSettings().setJavaScriptEnabled(true);
                // Methods marked @JavascriptInterface run on a WebView background thread, so the
                // callback closes the overlay through hideWebOverlay, which posts to the UI
                // thread.
                sWebView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void handleCallback(String token) {
                        HCaptchaResultTokenJNI(token);
                        hideWebOverlay();
                    }
                }, "AndroidBridge");
                sWebView.loadUrl(captchaUrl);

                sWebOverlay.setVisibility(View.VISIBLE);
                sWebOverlay.bringToFront();
            }
        });
    }

    /**
     * Shows game news for the saved display language from the app's webview base URL, in the same
     * overlay and WebView as the other pages.
     */
    public static void showNewsOverlay() {
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureWebOverlay(a);

                String language = BriviRenApplication.SettingWrapperGetValue("display_language");
                String webviewBaseUrl = BriviRenApplication.GetWebviewBaseUrl();
                String newsUrl = webviewBaseUrl + "/game-news/" + language;
                sWebView.getSettings().setJavaScriptEnabled(true);
                sWebView.loadUrl(newsUrl);

                sWebOverlay.setVisibility(View.VISIBLE);
                sWebOverlay.bringToFront();
            }
        });
    }

    /**
     * Coupon page for the signed-in user: the stored username goes in the query together with a
     * signature from GetHMac(username).
     */
    public static void showCouponOverlay() {
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureWebOverlay(a);

                String language = BriviRenApplication.SettingWrapperGetValue("display_language");
                String webviewBaseUrl = BriviRenApplication.GetWebviewBaseUrl();
                String username = BriviRenApplication.SettingWrapperGetValue("authentication_username");
                String couponUrl = webviewBaseUrl + "/coupon-redeem/" + language + "?username=" + username + "&sign=" + BriviRenApplication.GetHMac(username);
                sWebView.getSettings().setJavaScriptEnabled(true);
                sWebView.loadUrl(couponUrl);

                sWebOverlay.setVisibility(View.VISIBLE);
                sWebOverlay.bringToFront();
            }
        });
    }

    /**
     * server 1 selects one guide site; every other value selects the other.
     */
    public static void showGuideOverlay(int server) {
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureWebOverlay(a);

                String guideUrl = "";
                switch (server) {
                  case 1: guideUrl = "https://wiki-ex.game-portal.example/"; break;
                  default: guideUrl = "https://wiki-blue.game-portal.example/"; break;
                }
                sWebView.getSettings().setJavaScriptEnabled(true);
                sWebView.loadUrl(guideUrl);

                sWebOverlay.setVisibility(View.VISIBLE);
                sWebOverlay.bringToFront();
            }
        });
    }

    /**
     * Only hides the overlay. The WebView keeps its page and stays in the layout, and
     * ensureWebOverlay reuses both next time.
     */
    public static void hideWebOverlay() {
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sWebOverlay != null) {
                    sWebOverlay.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds the web overlay once: a full-screen layer with a black tint at alpha 64 of 255, a
     * full-size WebView, and a 32 dp close button 20 dp from the top and end edges. The button is
     * added after the WebView, so it draws on top of it.
     */
    private static void ensureWebOverlay(Activity a) {
        if (sWebOverlay != null && sWebView != null) return;

        sWebOverlay = new RelativeLayout(a);
        sWebOverlay.setLayoutParams(
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        );
        sWebOverlay.setBackgroundColor(Color.argb(64, 0, 0, 0));
        
        sWebView = new WebView(a);
        sWebView.setLayoutParams(
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) {{
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }}
        );
        sWebOverlay.addView(sWebView);

        sWebCloseBtn = new Button(a);
        sWebCloseBtn.setBackgroundResource(R.drawable.button_circle);
        sWebCloseBtn.setText("");
        sWebCloseBtn.setTextColor(Color.WHITE);
        sWebCloseBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sWebCloseBtn.setGravity(Gravity.CENTER);
        int buttonSize = dp(a, 32);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        int margin = dp(a, 20);
        btnParams.setMargins(margin, margin, margin, 0);
        sWebCloseBtn.setLayoutParams(btnParams);
        sWebCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWebOverlay();
            }
        });
        sWebOverlay.addView(sWebCloseBtn);

        // Starts hidden; each show method makes it visible after starting the load and brings it
        // to the front of SDL's layout.
        mLayout.addView(sWebOverlay);
        sWebOverlay.setVisibility(View.GONE);
    }

    /**
     * Registers the one listener that keeps the input box above the soft keyboard; it returns at
     * once if a listener is already registered.
     */
    private static void attachOverlayImeListener(Activity a) {
        final View root = (mLayout != null) ? mLayout : a.findViewById(android.R.id.content);
        if (root == null || sOverlayImeListener != null) return;
        sOverlayImeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (sOverlayEdit == null || !sOverlayShown) return;
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                // The keyboard height is the root view height minus the bottom of the visible
                // frame, and above 15% counts as open. On a 2400 px screen with bottom 1500, 900 >
                // 360, so the box moves up 900 px plus 5 dp. With bottom 2300, the 100 px is
                // treated as system bars and the margin stays 5 dp.
                int screenHeight = root.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sOverlayEdit.getLayoutParams();
                int margin = dp(root.getContext(), 5);
                if (keypadHeight > screenHeight * 0.15f) {
                    lp.bottomMargin = keypadHeight + margin;
                } else {
                    lp.bottomMargin = margin;
                }
                sOverlayEdit.setLayoutParams(lp);
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(sOverlayImeListener);
    }

    /**
     * Uses the same root choice as attach, so the listener is removed from the observer it was
     * added to. Clearing the field lets a later show register again.
     */
    private static void detachOverlayImeListener(Activity a) {
        final View root = (mLayout != null) ? mLayout : a.findViewById(android.R.id.content);
        if (root != null && sOverlayImeListener != null) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(sOverlayImeListener);
            sOverlayImeListener = null;
        }
    }

    /**
     * Stores the chosen type for later default-type shows and applies it at once to a box that is
     * showing. The codes match showKeyboardOverlay: 1 password, 2 number, anything else text
     * without suggestions.
     */
    public static void setKeyboardType(int type) {
        switch (type) {
            case 1:
                sOverlayInputFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case 2:
                sOverlayInputFlags = InputType.TYPE_CLASS_NUMBER;
                break;
            case 0:
            default:
                sOverlayInputFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
        }
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sOverlayEdit != null) {
                    sOverlayEdit.setInputType(sOverlayInputFlags & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // Moves the cursor back to the end after the input type change.
                    sOverlayEdit.setSelection(sOverlayEdit.getText().length());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The overlays are hidden while SDL still has its context; this runs on the UI thread, so
        // the posted hides run right away.
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onDestroy", null);
        hideKeyboardOverlay(false);
        hideWebOverlay();
        super.onDestroy();

        // Attempt to finish the task first
        try {
            finishAndRemoveTask();
        } catch (IllegalStateException e) {
            // Fall back to finish() if finishAndRemoveTask fails
            finish();
        }
        
        // Make sure process/threads die
        android.os.Process.killProcess(android.os.Process.myPid());
        // After this the activity is never recreated in the same process, so static overlay fields
        // and native state do not carry over to a later launch.
        System.exit(0);
    }

    /**
     * Native setters called from onCreate before SDL starts.
     */
    private native void SetGameVersion(String versionName, int versionCode, boolean isDebug, int platformType);
    private native void SetHardwareId(String serialNumber, boolean isEmulator);

    /**
     * Always returns 1, and both platformCode and the sign-in platform field come from here.
     */
    private int resolvePlatformCode() {
        return 1;
    }
}
