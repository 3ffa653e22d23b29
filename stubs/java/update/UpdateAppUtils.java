/*
 * Stand-in for UpdateAppUtils (update.UpdateAppUtils), which is not served here.
 * update() shows the update dialog on the activity in front; its update button downloads the
 * given APK URL into the app's external Downloads folder and hands the file to the installer.
 */
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import model.UiConfig;

public class UpdateAppUtils {

    private static final String TAG = "UpdateAppUtils";
    private static final UpdateAppUtils INSTANCE = new UpdateAppUtils();
    private static Application sApplication;
    private static Activity sCurrent;

    private String apkUrl;
    private CharSequence updateTitle = "版本更新";
    private CharSequence updateContent = "";
    private UiConfig uiConfig = new UiConfig();

    public static UpdateAppUtils getInstance() {
        return INSTANCE;
    }

    /** keeps the application and follows the activity in front, where the dialog is shown */
    public static void init(Context context) {
        sApplication = (Application) context.getApplicationContext();
        sApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                sCurrent = activity;
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
                if (sCurrent == activity) {
                    sCurrent = null;
                }
            }
        });
    }

    public UpdateAppUtils apkUrl(String url) {
        apkUrl = url;
        return this;
    }

    public UpdateAppUtils updateTitle(CharSequence title) {
        updateTitle = title;
        return this;
    }

    public UpdateAppUtils updateContent(CharSequence content) {
        updateContent = content;
        return this;
    }

    public UpdateAppUtils uiConfig(UiConfig config) {
        uiConfig = config;
        return this;
    }

    /**
     * The library opens its own update activity from the application context, whereas this stub
     * puts a plain AlertDialog on the last resumed activity and throws when there is none.
     */
    public void update() {
        Activity activity = sCurrent;
        if (activity == null) {
            throw new IllegalStateException("UpdateAppUtils.init(Context) has not been called or no activity is shown");
        }
        // Of UiConfig only the title colour and size, the cancel text and the update button colour
        // are applied here; the library's other UiConfig settings have no effect.
        SpannableString title = new SpannableString(updateTitle);
        if (uiConfig.getTitleTextColor() != null) {
            title.setSpan(new ForegroundColorSpan(uiConfig.getTitleTextColor()), 0, title.length(), 0);
        }
        if (uiConfig.getTitleTextSize() != null) {
            title.setSpan(new AbsoluteSizeSpan(Math.round(uiConfig.getTitleTextSize()), true), 0, title.length(), 0);
        }
        final String url = apkUrl;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(updateContent)
                .setPositiveButton("立即更新", (d, which) -> download(url))
                .setNegativeButton(uiConfig.getCancelBtnText(), null)
                .show();
        Button update = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (update != null && uiConfig.getUpdateBtnBgColor() != null) {
            update.setBackgroundColor(uiConfig.getUpdateBtnBgColor());
        }
    }

    /**
     * Unlike the library, this stub shows no download progress or notification, and a failed
     * download is only logged.
     */
    private void download(final String url) {
        final Context context = sApplication;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String name = Uri.parse(url).getLastPathSegment();
                if (name == null || !name.endsWith(".apk")) {
                    name = context.getPackageName() + ".apk";
                }
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) {
                    dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
                }
                dir.mkdirs();
                File file = new File(dir, name);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                main.post(() -> install(context, file));
            } catch (Exception e) {
                Log.e(TAG, "download " + url, e);
            }
        }).start();
    }

    private static void install(Context context, File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(FileProvider.getUriForFile(context, fileProviderAuthority(context), file),
                "application/vnd.android.package-archive");
        context.startActivity(install);
    }

    /** the authority of the app's FileProvider, as the manifest declares it */
    private static String fileProviderAuthority(Context context) {
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    if (FileProvider.class.getName().equals(provider.name)) {
                        return provider.authority;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        throw new IllegalStateException("no FileProvider in the manifest");
    }
}
