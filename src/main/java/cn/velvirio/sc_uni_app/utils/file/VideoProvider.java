/*
 * Pages through the device's external video store, newest modified first, and builds a ShowBean
 * per video with its path, parent folder name, modification time and, where one is found, a
 * thumbnail path from a second per-video query. Like the image provider it returns null without a
 * Context or cursor, and skips offset rows before reading.
 */
package cn.velvirio.sc_uni_app.utils.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import cn.velvirio.sc_uni_app.vo.ShowBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoProvider {
    private Context mContext;

    public VideoProvider(Context context){
        mContext = context;
    }
    public List<ShowBean> getList(int limit, int offset){
        Log.d("VideoProvider"," getList 333 limint="+limit+",offset="+offset);
        if (mContext!=null) {

            ContentResolver cr = mContext.getContentResolver();
            Cursor cursor = MediaStore.Images.Media.query(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc ");
            if (cursor == null) {
                return null;
            }

            List<ShowBean> videoBeanList = new ArrayList<>();

            // Position offset - 1 makes the first moveToNext land on row offset.
            cursor.moveToPosition(offset - 1);
            // Unlike the image list, a limit of zero or less reads every remaining row.
            while ((limit <= 0 || videoBeanList.size() < limit) && cursor.moveToNext()) {

                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                String url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                long date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));


                String[] thumbColumns = null;
                // Above API 28 only _ID and DATA are requested; otherwise the null projection asks
                // for all columns.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    thumbColumns  =  new String[]{MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA};
                }
                String imagePath = null;
                // Any failure here leaves imagePath null and the video is still listed; the
                // thumbnail cursor is closed whether a row was found or not.
                try {
                    Cursor thumbCursor = MediaStore.Images.Media.query(cr, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null,
                            MediaStore.Video.Thumbnails.VIDEO_ID + " ASC");
                    if (thumbCursor != null && thumbCursor.moveToFirst()) {
                        imagePath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                        thumbCursor.close();
                    } else if (thumbCursor != null) {
                        thumbCursor.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                File videoFile = new File(url);
                // Folder is the direct parent here: /a/b/v.mp4 gives b.
                File folderFile = videoFile.getParentFile();
                String folder = folderFile.getName();
                ShowBean s = new ShowBean(1, url, folder, imagePath, 0, 0, date);
                videoBeanList.add(s);
            }
            cursor.close();
            return videoBeanList;
        }
        return null;
    }


}
