/*
 * Holds process-wide settings, a default host and port, a platform user name and two feature
 * flags, in one shared instance. getInstance returns the same object every time, so a setter call
 * changes the value for every caller.
 */
package cn.velvirio.sc_uni_app.utils;

public class VersionConfig {
    /**
     * 默认连接地址
     */
    private String defaultHost = "10.20.206.89";
    /**
     * 默认连接端口
     */
    private int defaultPort = 9999;

    private String platform_username ;
  /**
   * 是否是ZS项目，默认不是
   */
  private boolean ZS_PROJ = false;
  /**
   * 是否是AR_EYE版本，默认不是
   */
  private boolean AR_EYE = false;
  
  /**
   * The JVM initialises this holder, creating the instance, on the first getInstance call, and
   * class initialisation is thread-safe.
   */
  private static class VersionConfigHolder{
          private static VersionConfig config =new VersionConfig();
  }

  public static VersionConfig getInstance(){
      return VersionConfigHolder.config;
  }

  public String getPlatform_username() {
    return platform_username;
  }

  public void setPlatform_username(String platform_username) {
    this.platform_username = platform_username;
  }

  public boolean isZS_PROJ() {
    return ZS_PROJ;
  }

  public boolean isAR_EYE() {
    return AR_EYE;
  }

  public String getDefaultHost() {
        return defaultHost;
    }

    public void setDefaultHost(String defaultHost) {
        this.defaultHost = defaultHost;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }
}
