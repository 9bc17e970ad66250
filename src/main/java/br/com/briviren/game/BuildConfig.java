package br.com.briviren.game;

/**
 * 应用构建配置类，包含应用ID、构建类型、版本等信息
 */
public final class BuildConfig {
  /** 调试模式标志 */
  public static final boolean DEBUG = false;
  /** 应用程序ID */
  public static final String APPLICATION_ID = "com.devilz.game.vn";
  /** 构建类型 */
  public static final String BUILD_TYPE = "release";
  /** 应用程序方案（URL scheme） */
  public static final String APP_SCHEME = "briviren-game-vn";
  /** 版本代码 */
  public static final int VERSION_CODE = 1127;
  /** 版本名称 */
  public static final String VERSION_NAME = "2.4.2";
  /** 应用风格 */
  public static final String FLAVOR = "VN";
}
