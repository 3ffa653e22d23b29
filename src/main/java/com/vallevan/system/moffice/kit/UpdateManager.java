/*
 * Checks the installed app's version code against values read from ConfigProvider, offers an
 * update, downloads the APK and opens the system installer once the download finishes. An instance
 * built with an Activity drives checkVersion, hasNewVersion, currentVersion and download, which
 * all read that Activity. checkVersion keeps the dialog it shows so that dialogDismis can close it
 * later. onReceive uses only the Context it is given, so it also works on an instance made with
 * the no-argument constructor. download and onReceive are linked only through the download
 * manager: a finished download is matched by the saved file's path, not by a stored id.
 */
package com.vallevan.system.moffice.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.vallevan.system.moffice.unit.ConfigProvider;

import java.io.File;

import update.UpdateAppUtils;

public class UpdateManager extends BroadcastReceiver {

    private Activity activity;

    /**
     * Set only by checkVersion when it shows an update dialog; it stays null otherwise.
     */
    private AlertDialog alertDialog;

    /**
     * Leaves activity null, so only onReceive can be used on such an instance.
     */
    public UpdateManager() {

    }

    public UpdateManager(Activity ma) {
        activity = ma;
    }

    /**
     * Returns the configured version name and shows the update dialog when the configured version
     * code is greater than the installed one; otherwise it returns null and shows nothing.
     */
    public String checkVersion() {
        String version = null;
        int newVersion;
        String url_download;
        String newVersionDes = "";
        int curVersion = AppConstants.getPackInfo(activity).versionCode;

        // An empty versioncode counts as 1, so with no configured code only an installed version
        // code of 0 or less sees an update. A non-numeric value makes parseInt throw
        // NumberFormatException.
        String strNewVersionCode = (ConfigProvider.getConfigUrl("versioncode").equals("") ? "1" : ConfigProvider.getConfigUrl("versioncode"));
        newVersion = Integer.parseInt(strNewVersionCode);
        strNewVersionCode = ConfigProvider.getConfigUrl("version");
        url_download = ConfigProvider.getConfigUrl("downloadurl");
        // Turns each literal backslash-n pair in the configured text into a real line break, so a
        // description stored on one line is shown on several.
        newVersionDes = ConfigProvider.getConfigUrl("newversiondes").trim().replaceAll("\\\\n", "\n");


        // Example: with installed code 5, a configured code of 7 shows the dialog, while a
        // configured code of 5 or less does not.
        if (curVersion < newVersion) {
            alertDialog = new AlertDialog.Builder(activity).setTitle("发现新版本(" + strNewVersionCode + ")")
                    .setMessage(newVersionDes).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            download(url_download);
                        }
                    }).setNegativeButton("以后再说", null).show();
            // The message view exists only after show(), so this lookup must come after it.
            TextView msgTxt = (TextView) alertDialog.findViewById(android.R.id.message);
            msgTxt.setTextSize(14);
            version = strNewVersionCode;
        }
        return version;
    }

    /**
     * Hands the whole update flow to UpdateAppUtils, using the configured download URL and the
     * version name in the title. The content text is fixed and is not taken from newversiondes.
     */
    public void checkUpdate() {
        UpdateAppUtils
                .getInstance()
                .apkUrl(ConfigProvider.getConfigUrl("downloadurl"))
                .updateTitle("发现新版本(" + ConfigProvider.getConfigUrl("version") + ")")
                .updateContent("1:修改已知问题\n2:优化相关功能")
                .update();
    }

    /**
     * Uses the same comparison and the same empty-means-1 rule as checkVersion, but never shows a
     * dialog.
     */
    public boolean hasNewVersion() {
        boolean hasnew;
        int newVersion;

        String url_download = "";
        String newVersionDes = "";
        String strNewVersionCode = "";
        int curVersion = AppConstants.getPackInfo(activity).versionCode;

        String tmp = (ConfigProvider.getConfigUrl("versioncode").equals("") ? "1" : ConfigProvider.getConfigUrl("versioncode"));
        newVersion = Integer.parseInt(tmp);
        strNewVersionCode = ConfigProvider.getConfigUrl("version");
        url_download = ConfigProvider.getConfigUrl("downloadurl");
        newVersionDes = ConfigProvider.getConfigUrl("newversiondes");

        if (curVersion < newVersion) {
            hasnew = true;
        } else {
            hasnew = false;
        }
        return hasnew;
    }

    /**
     * Returns the display name, not the numeric code that the checks compare.
     */
    public String currentVersion() {
        return AppConstants.getPackInfo(activity).versionName;
    }

    /**
     * Does nothing when checkVersion never showed a dialog.
     */
    public void dialogDismis() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * A null URL is ignored. Otherwise the download is queued, and the id returned by enqueue is
     * not kept.
     */
    public void download(String url) {
        if (url != null) {
            DownloadManager manager = (DownloadManager) activity
                    .getSystemService(activity.DOWNLOAD_SERVICE);
            Uri url_download = Uri.parse(url);
            DownloadManager.Request requ = new DownloadManager.Request(url_download);
            // Every download is saved under the same file name in the public Downloads folder.
            requ.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "syhealthy.apk");
            requ.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            manager.enqueue(requ);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

            // Falls back to 0 when the broadcast carries no id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);

            DownloadManager dManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);

            Cursor cur = dManager.query(query);

            int displayColumnCount = cur.getColumnCount();


            // Scans every column of each matching row for local_filename instead of looking that
            // column up by name.
            while (cur.moveToNext()) {

                for (int j = 0; j < displayColumnCount; j++) {

                    String columnName = cur.getColumnName(j);

                    String columnValue = cur.getString(j);

                    if (columnName.equals("local_filename")) {
                        // Only a path containing AppConstants.APP_NAME is treated as the update
                        // package; other finished downloads are ignored.
                        if (columnValue != null && columnValue.contains(AppConstants.APP_NAME)) {
                            File filePath = new File(columnValue);

                            if (!filePath.exists()) {
                                return;
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri contentUri = FileProvider.getUriForFile(context,
                                        "healthapp.shunkangtiyu.com.fileprovider", filePath);
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                // Needed because the Context a receiver gets is not an Activity.
                                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标应用一个临时授权
                                install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                context.startActivity(install);
                            } else {
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                install.setDataAndType(Uri.parse("file://" + filePath.toString()),
                                        "application/vnd.android.package-archive");
                                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(install);
                            }
                        }
                    }
                }
            }
            cur.close();
        }
    }
}
