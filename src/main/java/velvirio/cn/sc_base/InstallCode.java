/*
 * Returns a random UUID that is made on the first call and stored in private preferences, so later
 * calls read back the same value until the app's data is cleared.
 */
package velvirio.cn.sc_base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * @Description: 安装码, 每次安装生成一次并保存, 之后保持不变
 */
public class InstallCode {

    private static final String PREFS_NAME = "velvirio_install";
    private static final String KEY_CODE = "install_code";

    public static synchronized String request(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String code = prefs.getString(KEY_CODE, null);
        // synchronized together with the synchronous commit keeps two first calls from producing
        // different codes.
        if (code == null) {
            code = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_CODE, code).commit();
        }
        return code;
    }
}
