/*
 * Holds string keys and default values for app configuration entries; nothing here reads or stores
 * the values the keys name.
 */
package cn.velvirio.sc_uni_app.vo;

public class AppConfigurationEntry {
    private static final String TAG = "AppConfigurationEntry";
    public static final String MIN_SERVICE_VERSION = "r1.4.3.4_20180910";

    //自定义ModuleConfigurationEntry
    public static final String ACCOUTHOST = "ACCOUTHOST.AppConfigurationEntry";
    /**
     * Each key's value is the constant's name plus the suffix ".AppConfigurationEntry". The
     * GPS-only location key below drops that suffix, so keys can't all be rebuilt from their names
     * by one pattern.
     */
    public static final String ACCOUTPORT = "ACCOUTPORT.AppConfigurationEntry";
    public static final String ACCUSERNAME = "ACCUSERNAME.AppConfigurationEntry";
    public static final String ACCPASSWORD = "ACCPASSWORD.AppConfigurationEntry";
    public static final String ACCHOST = "ACCHOST.AppConfigurationEntry";
    public static final String ACCPORT = "ACCPORT.AppConfigurationEntry";
    public static final String TOKEN = "TOKEN.AppConfigurationEntry";

    //是否验证版本号
    public static final String VERSION_VERIFY = "VERSION_VERIFY.AppConfigurationEntry";

    //是否只通过GPS获取位置信息
    public static final String GENERIC_LOCATION_ONLY_GPS = "GENERIC_LOCATION_ONLY_GPS";

    public static final boolean DEFAULT_VERSION_VERIFY = false; //默认不验证版本号
    public static final boolean DEFAULT_LOCATION_ONLY_GPS = false; //默认不仅通过GPS获取位置信息
}
