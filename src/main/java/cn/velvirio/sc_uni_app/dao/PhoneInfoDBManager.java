/*
 * Keeps one process-wide manager that copies a bundled phone number location database from the
 * app's assets into the app's database directory and opens it read-only through a PhoneInfoDao.
 * init() does the copy and the opening on a new background thread, and only at the end of that
 * thread are the helper and DAO fields set. Until then, and again after closeConnection() or
 * destroy(), getPhoneInfoDao() returns null, so callers must handle a null DAO.
 */
package cn.velvirio.sc_uni_app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import velvirio.cn.message.utils.FileUtils;
import cn.velvirio.sc_uni_app.vo.BaseDao.DBOpenHelper;

import java.io.File;
import java.io.IOException;

/**
 * 手机归属数据库管理类
 */
public class PhoneInfoDBManager {

    /**
     * 手机归属数据库名字
     */
    public static final String DB_NAME = "phone_info.db";

    /**
     * 单例实例
     */
    private volatile static PhoneInfoDBManager instance = null;
    /**
     * Only the application context from the first getInstance call is kept; contexts passed on
     * later calls are ignored.
     */
    private Context context = null;

    /**
     * 私有构造方法
     *
     * @param context 上下文对象
     */
    private PhoneInfoDBManager(Context context) {
        // 获取应用程序的ApplicationContext
        this.context = context.getApplicationContext();
    }

    /**
     * 获得PhoneInfoDBManager 实例
     *
     * @param context 上下文对象
     * @return 实例化对象
     */
    public static PhoneInfoDBManager getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance. The lock makes sure only one thread constructs it.
        if (instance == null) {
            synchronized (PhoneInfoDBManager.class) {
                if (instance == null) {
                    instance = new PhoneInfoDBManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper
     */
    private SQLiteOpenHelper phoneInfoHelper = null;

    /**
     * PhoneInfoDao 手机信息
     */
    private PhoneInfoDao phoneInfoDao = null;

    /**
     * 初始化PhoneInfoDBManager
     * <note>
     * 在子线程中拷贝并打开数据库，避免主线程阻塞
     * <note/>
     */
    public void init() {
        // The copy must finish before the helper opens the file, so both steps run in this order
        // on the same thread. Callers cannot tell it is done except by getPhoneInfoDao() returning
        // non-null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 拷贝数据库至默认数据库目录
                copyDBsToDatabaseDir();

                // 获得SQLiteOpenHelper 子类对象
                phoneInfoHelper = new DBOpenHelper(context, DB_NAME);

                // 通过SQLiteOpenHelper 对象获得SQLiteDatabase 对象
                SQLiteDatabase phoneInfoDB = phoneInfoHelper.getReadableDatabase();

                // PhoneInfoDao手机信息
                phoneInfoDao = new PhoneInfoDao(phoneInfoDB);
            }
        }).start();
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        // Closes the helper and DAO first, then drops the stored context.
        closeConnection();

        if (context != null) {
            context = null;
        }
    }

    /**
     * 关闭数据连接
     */
    public void closeConnection() {
        // Each field is nulled after closing, so calling this twice is harmless and
        // getPhoneInfoDao() returns null afterwards.
        if (phoneInfoHelper != null) {
            phoneInfoHelper.close();
            phoneInfoHelper = null;
        }

        if (phoneInfoDao != null) {
            phoneInfoDao.close();
            phoneInfoDao = null;
        }
    }

    /**
     * 获得PhoneInfoDao对象
     *
     * @return PhoneInfoDao对象
     */
    public PhoneInfoDao getPhoneInfoDao() {
        return phoneInfoDao;
    }

    /**
     * 复制数据库至默认数据库目录
     */
    private void copyDBsToDatabaseDir() {
        // 拷贝手机归属地数据库
        copyDB("db", DB_NAME);
    }

    /**
     * 拷贝数据库至默认数据库目录
     *
     * @param ASSETS_NAME 文件夹名
     * @param DB_NAME     数据库名
     */
    private void copyDB(String ASSETS_NAME, String DB_NAME) {
        try {
            // This is the file under the app's database directory that DBOpenHelper later opens by
            // the same name.
            File file = context.getDatabasePath(DB_NAME);

            /**
             * <note>
             * 判断文件存在以及文件大小，防止数据库没有copy成功的情况，
             * 阀值为10MB。
             * </note>
             */
            boolean isCopy = true;
            // The copy is skipped only when the file exists and is larger than 10,485,760 bytes
            // (1024 × 1024 × 10). For example, an existing 4 MB file is overwritten from the asset
            // again on every init().
            if (file.exists() && file.length() > (1024 * 1024 * 10)) {
                isCopy = false;
            }

            if (isCopy) {
                FileUtils.copyFile(context.getAssets().open(ASSETS_NAME + File.separator + DB_NAME), file);
            }
        } catch (IOException e) {
            // A failed copy, such as a missing asset, is only printed; init() still goes on to
            // open whatever database is at that path.
            e.printStackTrace();
        }
    }
}
