/*
 * Loads the native core game library when the class initializes, then prepares process-wide state
 * in onCreate. onCreate stores the application context first, because the storage step reads it
 * back through getContext. It then runs asset manager setup, storage path selection with debug
 * graphics overrides, density capture and networking setup. Each step sits in its own try/catch,
 * so a failure is logged as a breadcrumb and the later steps still run, while the memory and
 * terminate callbacks only record warning breadcrumbs.
 */
package br.com.briviren.game;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.androidnetworking.AndroidNetworking;

import io.sentry.android.core.performance.AppStartMetrics;

public class BriviRenApplication extends Application
{
  /**
   * Display scale factor, for example 2.0 on a 320 dpi screen; it stays 0 until onCreate sets it,
   * or if reading it throws.
   */
  static public float WindowDensity;

  /**
   * Holds the application context, never an Activity, because setContext unwraps whatever it is
   * given.
   */
  private static Context context;

  /** 加载游戏核心库。Android 7+ 使用 VK 版 so。 */
  static private final String CORE_GAME_LIBRARY = Build.VERSION.SDK_INT >= 24 ? "BriviRenCoreGameVK" : "BriviRenCoreGame";

  static public String getCoreGameLibraryName()
  {
    return CORE_GAME_LIBRARY;
  }

  public native static String  GetHMac(String strRawValue);
  public native static String  GetWebviewBaseUrl();

  public native static void    SettingWrapperSetValue(String iName, String iValue);
  public native static String  SettingWrapperGetValue(String iName);

  static
  {
    // If the chosen library is missing, UnsatisfiedLinkError aborts class initialization, so the
    // Application itself cannot start.
    System.loadLibrary(CORE_GAME_LIBRARY);
  }

  @Override
  public void onCreate()
  {
    AppStartMetrics.onApplicationCreate(this);
    super.onCreate();
    SentryDiagnostics.breadcrumb(
      "android.lifecycle",
      "BriviRenApplication.onCreate.begin"
    );
    setContext(this);

    try
    {
      PlatformFileUtils.init_asset_manager(getAssets());
      SentryDiagnostics.breadcrumb(
        "android.init",
        "PlatformFileUtils.init_asset_manager ok"
      );
    }
    catch (Throwable t)
    {
      SentryDiagnostics.breadcrumbError(
        "android.init",
        "PlatformFileUtils.init_asset_manager failed",
        "error",
        t.getClass().getSimpleName()
      );
    }

    try
    {
      // 注意：这里的 External Storage 实际上是 App 私有目录（优先 internal filesDir）
      Context ctx = getContext();
      if (ctx != null && ctx.getFilesDir() != null)
      {
        String dataPath = ctx.getFilesDir().getPath();
        // The canonical form resolves symlinks in the data path; if it throws, the plain path
        // already assigned is kept. Only the path's length is logged, not the path.
        try { dataPath = ctx.getFilesDir().getCanonicalPath(); } catch (Throwable ignored) {}
        PlatformFileUtils.set_external_storage_path(dataPath);
        SentryDiagnostics.breadcrumb(
          "android.init",
          "PlatformFileUtils.set_external_storage_path ok (internal)",
          "path_len",
          Integer.toString(dataPath != null ? dataPath.length() : 0)
        );
      }
      else if (ctx != null && ctx.getExternalFilesDir(null) != null)
      {
        // Reached only when filesDir is null; the app-specific external directory is used as
        // given, without canonicalizing.
        String dataPath = ctx.getExternalFilesDir(null).getPath();
        PlatformFileUtils.set_external_storage_path(dataPath);
        SentryDiagnostics.breadcrumb(
          "android.init",
          "PlatformFileUtils.set_external_storage_path ok (external)",
          "path_len",
          Integer.toString(dataPath != null ? dataPath.length() : 0)
        );
      }
      else
      {
        // Neither directory exists, so no storage path is set; the flags record which lookups came
        // back null.
        SentryDiagnostics.breadcrumbWarn(
          "android.init",
          "PlatformFileUtils.set_external_storage_path skipped",
          "ctx_null",
          Boolean.toString(ctx == null),
          "files_dir_null",
          Boolean.toString(ctx == null || ctx.getFilesDir() == null),
          "external_dir_null",
          Boolean.toString(ctx == null || ctx.getExternalFilesDir(null) == null)
        );
      }

      // 安装调试用的图形覆盖配置
      if (ctx != null)
      {
        // Runs whenever a context exists, whichever storage branch ran; an exception here is
        // reported under the storage path failure message because it shares this try block.
        GfxOverrides.installDebugOverrides(ctx);
      }
    }
    catch (Throwable t)
    {
      SentryDiagnostics.breadcrumbError(
        "android.init",
        "PlatformFileUtils.set_external_storage_path failed",
        "error",
        t.getClass().getSimpleName()
      );
    }

    try
    {
      WindowDensity = getResources().getDisplayMetrics().density;
      SentryDiagnostics.breadcrumb(
        "android.init",
        "BriviRenApplication.WindowDensity set",
        "density",
        Float.toString(WindowDensity)
      );
    }
    catch (Throwable t)
    {
      SentryDiagnostics.breadcrumbError(
        "android.init",
        "BriviRenApplication.WindowDensity failed",
        "error",
        t.getClass().getSimpleName()
      );
    }

    try
    {
      // A failure here is logged as a warning rather than an error, unlike the earlier steps.
      AndroidNetworking.initialize(getApplicationContext());
      SentryDiagnostics.breadcrumb("android.init", "AndroidNetworking.initialize ok");
    }
    catch (Throwable t)
    {
      SentryDiagnostics.breadcrumbWarn(
        "android.init",
        "AndroidNetworking.initialize failed",
        "error",
        t.getClass().getSimpleName()
      );
    }
    SentryDiagnostics.breadcrumb(
      "android.lifecycle",
      "BriviRenApplication.onCreate.end"
    );
    AppStartMetrics.onApplicationPostCreate(this);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    SentryDiagnostics.breadcrumbWarn(
      "android.lifecycle",
      "BriviRenApplication.onLowMemory"
    );
  }

  @Override
  public void onTrimMemory(int level)
  {
    super.onTrimMemory(level);
    SentryDiagnostics.breadcrumbWarn(
      "android.lifecycle",
      "BriviRenApplication.onTrimMemory",
      "level",
      Integer.toString(level)
    );
  }

  @Override
  public void onTerminate()
  {
    super.onTerminate();
    SentryDiagnostics.breadcrumbWarn(
      "android.lifecycle",
      "BriviRenApplication.onTerminate"
    );
  }

  public static Context getContext()
  {
      return context;
  }

  /**
   * Passing null clears the stored context, after which getContext returns null.
   */
  public static void setContext(Context iContext)
  {
      // 保存 ApplicationContext
      context = (iContext != null) ? iContext.getApplicationContext() : null;
  }

  public static String GetExternalPath()
  {
    // Reads the non-canonical filesDir path, so it can differ from the path handed to
    // PlatformFileUtils when that one was canonicalized or external.
    return context.getFilesDir().getPath();
  }
}
