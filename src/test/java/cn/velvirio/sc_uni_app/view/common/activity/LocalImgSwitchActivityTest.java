/*
 * Checks that LocalImgSwitchActivity lists images from the media store and returns the one tapped.
 * The nested Images provider is registered under MediaStore.AUTHORITY and answers every query with
 * two fixed JPEG rows. The test opens the picker with TYPE_ACC and CHOOSE_NUM 3, taps the second
 * grid cell, and commits. The result intent must carry a list with one ShowBean holding that
 * image's path.
 */
package cn.velvirio.sc_uni_app.view.common.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.ShowBean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalImgSwitchActivityTest {

    /** the media store's image table, as the platform's media provider answers it */
    public static class Images extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The projection, selection and sort order are ignored: every query gets the same five
            // columns and two rows.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED});
            // b.jpg comes first, with DATE_MODIFIED 200 before a.jpg's 100, so grid position 1 is
            // a.jpg.
            cursor.addRow(new Object[]{2, "/sdcard/DCIM/Camera/b.jpg", "image/jpeg", 2048, 200});
            cursor.addRow(new Object[]{1, "/sdcard/DCIM/Camera/a.jpg", "image/jpeg", 1024, 100});
            return cursor;
        }

        /**
         * Only query is used. The other operations answer null or 0 and store nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void picksAnImageFromTheMediaStore() {
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        // With CHOOSE_NUM 3, one tap makes the counter read 4/10, so the count starts from the 3
        // passed in, and 10 is the limit shown.
        Intent intent = new Intent().putExtra(LocalImgSwitchActivity.CHOOSE_TYPE, LocalImgSwitchActivity.TYPE_ACC)
                .putExtra(LocalImgSwitchActivity.CHOOSE_NUM, 3);
        LocalImgSwitchActivity activity = Robolectric.buildActivity(LocalImgSwitchActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rlv_img);
        // Pending main-looper work is run before counting, so the loaded rows are in the adapter.
        ShadowLooper.idleMainLooper();
        assertEquals(2, grid.getAdapter().getItemCount());

        grid.getChildAt(1).performClick();
        assertEquals("已选择：4/10项目", ((TextView) activity.findViewById(R.id.tv_num)).getText().toString());
        activity.findViewById(R.id.tv_commit).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The extra is read back as a Serializable, hence the unchecked cast to a ShowBean list.
        @SuppressWarnings("unchecked")
        List<ShowBean> picked = (List<ShowBean>) shadow.getResultIntent().getSerializableExtra(LocalImgSwitchActivity.EXTRA_DATA);
        assertEquals(1, picked.size());
        assertEquals("/sdcard/DCIM/Camera/a.jpg", picked.get(0).getPath());
    }
}
