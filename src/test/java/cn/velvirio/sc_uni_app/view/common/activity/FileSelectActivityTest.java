/*
 * Checks that FileSelectActivity keeps picks across its two folder trees. Files are written into
 * the app's download directory and into a docs folder under its external files directory. One file
 * is picked in the first list, and the phone tree is browsed into docs to pick another and then
 * back out. Confirm must then return exactly both absolute paths. write creates the parent folders
 * and a three-byte file, and indexOf finds a list row by file name or fails the test.
 */
package cn.velvirio.sc_uni_app.view.common.activity;

import android.app.Activity;
import android.app.Application;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import cn.velvirio.sc_uni_app.R;
import velvirio.cn.message.utils.MediaFileUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {

    @Test
    public void returnsTheFilesChosenInBothTrees() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File report = write(new File(MediaFileUtils.getDownloadFileDir(app), "report.pdf"));
        // notes.txt is never picked, which shows that unchosen files are left out of the result.
        write(new File(MediaFileUtils.getDownloadFileDir(app), "notes.txt"));
        File plan = write(new File(app.getExternalFilesDir(""), "docs/plan.doc"));

        FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        // Confirm stays disabled until at least one file is picked.
        assertFalse(activity.findViewById(R.id.tv_confirm).isEnabled());
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(null, indexOf(list.getAdapter(), "report.pdf"), 0);
        assertTrue(activity.findViewById(R.id.tv_confirm).isEnabled());

        // the phone tree, into docs/ and back up again
        activity.onClickPhone(null);
        list.performItemClick(null, indexOf(list.getAdapter(), "docs"), 0);
        list.performItemClick(null, indexOf(list.getAdapter(), "plan.doc"), 0);
        // Back from docs returns to the parent list instead of finishing, as the two asserts
        // check.
        activity.onBackPressed();
        assertTrue(indexOf(list.getAdapter(), "docs") >= 0);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.tv_confirm).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String[] paths = shadow.getResultIntent().getStringArrayExtra(FileSelectActivity.EXTRA_RESULT_FILE_PATHS);
        // Both arrays are sorted so the comparison ignores the order in which files were chosen.
        Arrays.sort(paths);
        String[] expected = {plan.getAbsolutePath(), report.getAbsolutePath()};
        Arrays.sort(expected);
        assertArrayEquals(expected, paths);
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private static int indexOf(ListAdapter adapter, String name) {
        // Each adapter item is a File. A name with no row throws an AssertionError carrying that
        // name.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((File) adapter.getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }
}
