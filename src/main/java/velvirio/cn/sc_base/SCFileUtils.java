/*
 * Static helpers for Android file work: building an app-specific directory under external storage,
 * creating directories and files, copying, renaming, listing a directory, and writing or reading
 * text. Most methods report failure through a false or null return plus a log line rather than an
 * exception. The write helpers print IOExceptions and return nothing. The methods share no state
 * beyond the log tag. createFile(File) delegates to createFile(String, String), which relies on
 * createDir(File) to make a missing parent.
 */
package velvirio.cn.sc_base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * @Description: 文件操作工具类
 */
public class SCFileUtils {
    private static final String TAG = "SCFileUtils";

    /**
     * 在外部存储创建应用专有目录, 用来绑定数据
     *
     * @param context Context
     */
    public static String bindAppPacketToPath(Context context) {
        // From Q onward the app's own external files directory is used; earlier versions use the
        // shared storage root. getExternalFilesDir can return null when shared storage is
        // unavailable.
        File pathFile;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pathFile = context.getExternalFilesDir(""); // api29: 上下文对象调用getExternalFilesDir(name) 外部应用封装，不需要权限
        } else {
            pathFile = Environment.getExternalStorageDirectory(); // 需要添加文件写权限==> WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE
        }

        if (pathFile == null) {
            return null;
        }

        // The layout is <root>/velvirio/<package name>; the path returned is the innermost
        // directory, and it is null if any level cannot be created.
        File externalDir = new File(pathFile + File.separator + "velvirio");
        if (!externalDir.exists()) {
            // mkdirs also creates any missing ancestors of the velvirio directory.
            if (!externalDir.mkdirs()) {
                return null;
            }
        }

        File appDir = new File(externalDir + File.separator + context.getPackageName());
        if (!appDir.exists()) {
            // A single mkdir is enough here because externalDir was created just above.
            if (!appDir.mkdir()) {
                return null;
            }
        }

        return appDir.getAbsolutePath();
    }

    /**
     * 创建文件夹
     *
     * @param parent 父目录
     * @param name   文件夹名称
     */
    public static boolean createDir(String parent, String name) {
        // Both parts are joined by File, so name may contain subdirectories.
        File dir = new File(parent, name);
        return createDir(dir);
    }

    /**
     * 创建文件夹
     *
     * @param path 路径
     */
    public static boolean createDir(File path) {
        // Any existing path, whether a directory or a file, returns true.
        if (!path.exists()) {
            // mkdirs creates every missing ancestor and returns false if any level cannot be made.
            return path.mkdirs();
        } else {
            Log.w(TAG, "dir exits. name " + path.getAbsolutePath());
        }

        return true;
    }

    /**
     * 创建文件
     *
     * @param parent 父目录
     * @param name   文件名称
     */
    public static boolean createFile(String parent, String name) {
        File file = new File(parent, name);
        // The parent comes from the joined path, so parent "/a" with name "b/c.txt" gives dir
        // "/a/b", which is created when missing.
        File dir = file.getParentFile();

        if (!dir.exists()) {
            if (!createDir(dir)) {
                return false;
            }
        }

        // An existing file counts as success; an IOException from createNewFile returns false.
        if (!file.exists()) {
            try {
                // createNewFile returns false rather than throwing if the file appears between the
                // exists check and this call.
                return file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                return false;
            }
        } else {
            Log.w(TAG, "file exits. name " + parent + "/" + name);
        }

        return true;
    }

    /**
     * 创建文件
     *
     * @param file 文件
     * @return 是否创建成功
     */
    public static boolean createFile(File file) {
        // Splitting into absolute parent path and name lets the String overload create missing
        // parent directories.
        return createFile(file.getParentFile().getAbsolutePath(), file.getName());
    }

    /**
     * @param context  Context
     * @param srcPath  源文件路径
     * @param dstDir   目标文件目录
     * @param dstName  目标文件名称
     * @param override 是否覆盖
     * @return 复制成功或失败
     */
    public static boolean copyFile(Context context, String srcPath, String dstDir, String dstName, boolean override) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            Log.e(TAG, "file is not exists. name : " + srcPath);
            return false;
        }

        if (!srcFile.isFile()) {
            Log.e(TAG, "this is a dir. src path : " + srcPath);
            return false;
        }
        File dstFile = new File(dstDir + File.separator + dstName);
        // When the destination exists and override is false, it is kept and false is returned.
        if (dstFile.exists()) {
            // dstFile已经存在
            if (override) {
                Log.i(TAG, "starting delete dst file. path : " + dstFile.getAbsolutePath());
                // With override set, the old file is removed first; a failed delete aborts before
                // any bytes are written.
                if (!dstFile.delete()) {
                    Log.e(TAG, "delete dst file failed. path : " + dstFile.getAbsolutePath());
                    return false;
                } else {
                    Log.i(TAG, "delete dst file success");
                }
            } else {
                return false;
            }
        } else {
            // 如果dstFile父目录不存在，就创建父目录
            if (!dstFile.getParentFile().exists()) {
                // The parent is only checked when the destination is new, since an existing
                // destination already has one.
                if (!dstFile.getParentFile().mkdirs()) {
                    Log.e(TAG, "failed to create destFile. path : " + dstFile.getAbsolutePath());
                    return false;
                }
            }
        }

        OutputStream dstStream = null;
        InputStream srcStream = null;
        try {
            srcStream = new FileInputStream(srcFile);
            dstStream = new FileOutputStream(dstFile);
            // The copy runs in 1024-byte chunks until read returns -1; a 2500-byte source takes
            // reads of 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = srcStream.read(buffer)) != -1) {  //循环从输入流读取 buffer字节
                dstStream.write(buffer, 0, byteCount); //将读取的输入流写入到输出流
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } catch (IOException e) {
            // A failure during the copy returns false, and the bytes already written stay in the
            // destination.
            return false;
        } finally {
            // The destination is closed before the source; close errors are printed but do not
            // change the true result.
            try {
                if (dstStream != null) {
                    dstStream.close();
                }
                if (srcStream != null) {
                    srcStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * 重命名文件
     *
     * @param context       Context
     * @param currentFilePath 当前文件路径
     * @param dstName       新的文件名称
     * @return 是否重命名成功
     */
    public static boolean reNameFile(Context context, String currentFilePath, String dstName) {
        File currentFile = new File(currentFilePath);
        // The new name is placed in the current file's directory, so only the name changes, not
        // the location.
        File desFile = new File(currentFile.getParent() + File.separator + dstName);
        if (!currentFile.exists() || !currentFile.isFile()) {
            Log.e(TAG, "renameFile  failed because file not exist or is not aFile");
            return false;
        }

        if (desFile.exists()) {
            Log.e(TAG, "dstFile is exist");
            return false;
        }

        // renameTo reports failure through its return value rather than an exception.
        return currentFile.renameTo(desFile);
    }

    /**
     * 获取开放目录下文件
     *
     * @param context Context
     * @param lookDir 寻找的文件夹路径
     * @param list    存放目录下的文件
     * @return 是否获取成功
     */
    public static boolean getCurrentDirFiles(Context context, ArrayList<File> list, String lookDir) {
        if (list == null) {
            Log.e(TAG, "list is null");
            return false;
        }
        // The list is cleared before the directory check, so on a false return the caller holds an
        // empty list.
        list.clear();
        File dir = new File(lookDir);
        // A missing path and a regular file both fail this test.
        if (dir.exists() && !dir.isFile()) {
            File[] files = dir.listFiles();
            // listFiles gives no ordering guarantee, so callers should not rely on the order of
            // the list.
            list.addAll(Arrays.asList(files));
            return true;
        }
        Log.e(TAG, "fileDir is not a dir");
        return false;
    }

    /**
     * The writer opens in append mode and creates the file if it is missing; a missing parent
     * directory ends in the printed IOException.
     */
    public static void appendContentToFile(String path, String content) {
        try {
            FileWriter writer = new FileWriter(path, true);
            writer.write(content);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening without append truncates the file first; SCLog passes an empty string here to empty
     * its log file.
     */
    public static void overlayContentToFile(String path, String content) {
        try {
            FileWriter writer = new FileWriter(path, false);
            writer.write(content);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isExits(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns false for both directories and missing paths.
     */
    public static boolean isFile(String path) {
        File file = new File(path);
        return file.isFile();
    }

    /**
     * Returns null when the file cannot be opened, otherwise the text produced by getString.
     */
    public static String getContentFromFile(String path) {
        File destFile = new File(path);

        InputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(destFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fileInputStream == null) {
            Log.e(TAG, "failed to get fileInputStream, fileInputStream is null. path : " + path);
            return null;
        }

        String result = getString(fileInputStream);
        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each line is read and followed by "\n", so "a\r\nb" becomes "a\nb\n". An empty stream gives
     * "", and an IOException mid-read returns the lines read so far.
     */
    private static String getString(InputStream is) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(is, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (inputStreamReader == null) {
            Log.e(TAG, "failed to get InputStreamReader, InputStreamReader is null.");
            return null;
        }

        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder("");
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            // Closing the reader also closes the stream passed in.
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
