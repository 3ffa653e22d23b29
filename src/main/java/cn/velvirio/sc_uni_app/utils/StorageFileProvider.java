package cn.velvirio.sc_uni_app.utils;

import android.support.v4.content.FileProvider;

/**
 * 调度模块的 FileProvider（authority 为包名 + ".fileprovider"，见 StorageUtil）
 */
public class StorageFileProvider extends FileProvider {
}
