/*
 * Pages through the device's external image store, newest modified first, turning each row into a
 * ShowBean that holds the file path, a folder name and the size; getList needs a non-null Context
 * from the constructor and returns null when none is held or the query yields no cursor.
 */
package cn.velvirio.sc_uni_app.utils.file;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import cn.velvirio.sc_uni_app.vo.ShowBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImgProvider {


    private Context mContext;

    public ImgProvider(Context context){
        mContext = context;
    }
    public List<ShowBean> getList(int limit,int offset) {
        Log.d("ImgProvider","getList limint="+limit+",offset="+offset);
        if (mContext!=null) {
            Cursor cursor = MediaStore.Images.Media.query(mContext.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, MediaStore.Images.Media.DATE_MODIFIED + " desc ");
            if (cursor != null) {
                List<ShowBean> imgBeanList = new ArrayList<>();
                // Parks the cursor one row before offset so the first moveToNext reads row offset;
                // offset 0 gives position -1, before the first row.
                cursor.moveToPosition(offset - 1);
                // A limit of zero or less returns an empty list.
                while (imgBeanList.size() < limit && cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    long data = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
                    File file = new File(path);
                    // Folder is the grandparent directory: /a/b/c/x.jpg gives b.
                    File folderFile = file.getParentFile().getParentFile();
                    String folder = folderFile.getName();
                    ShowBean s = new ShowBean(0, path, folder, null, size, 0, 0);
                    imgBeanList.add(s);
                }
                cursor.close();
                return imgBeanList;
            }
        }
        return null;
    }

}
