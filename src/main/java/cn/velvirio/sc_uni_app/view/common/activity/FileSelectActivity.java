/*
 * Lets the user browse local files, pick up to ten, and return their absolute paths to the caller
 * as a string array in the result intent. Two roots are offered: the download file directory from
 * MediaFileUtils, which lists only non-hidden regular files, and a phone root, which also lists
 * folders so the user can go into them. The list click handler, the back handling and the root
 * switcher share currentDir and isMessageDir, and each re-lists currentDir through SelectFilter
 * into the adapter. The adapter owns the selection and calls onToggleSelectFile after each change
 * so the confirm button and size label stay current.
 */
package cn.velvirio.sc_uni_app.view.common.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import velvirio.cn.message.utils.FileUtils;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.common.adapter.FileSelectListAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

import velvirio.cn.message.utils.MediaFileUtils;

/**
 * Description 选择文件的Activity
 *
 */
public class FileSelectActivity extends BaseActivity implements FileSelectListAdapter.FileSelectListener {
    private static final String TAG = FileSelectActivity.class.getCanonicalName();

    /**
     * Passed to the adapter as its selection cap, and shown as the denominator in the confirm
     * button text.
     */
    public static final int LIMIT_COUNT = 10; // 最大选择数量

    /**
     * Key of the String[] result extra; the canonical class name prefix keeps it apart from other
     * extras.
     */
    public static final String EXTRA_RESULT_FILE_PATHS = TAG + ".extra_result_file_paths";

    protected TextView tvConfirm;
    protected ListView listView;
    protected View vCover;
    protected LinearLayout llSelectDir;
    protected TextView tvSelectDir;
    protected TextView tvSelectedLength;

    private FileSelectListAdapter listAdapter;
    /**
     * True while the download-file root is chosen; it decides which root backToParent stops at and
     * whether SelectFilter hides folders.
     */
    private boolean isMessageDir = true; // 是否在 文件 目录
    private File messageDir;
    private File currentDir;
    /**
     * Root of the phone tree, set in initView; in phone mode backToParent never climbs above it.
     */
    private File phoneRootDir;


    @Override
    public int getLayoutId() {
        return R.layout.activity_file_select;
    }

    private void initBindView() {
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        listView = (ListView) findViewById(R.id.listView);
        vCover = findViewById(R.id.v_cover);
        llSelectDir = (LinearLayout) findViewById(R.id.ll_select_dir);
        tvSelectDir = (TextView) findViewById(R.id.tv_select_dir);
        tvSelectedLength = (TextView) findViewById(R.id.tv_selected_length);
    }

    @Override
    public void initView() {
        initBindView();
        // From API 29 the phone root is the app's own external files directory
        // (getExternalFilesDir with an empty subfolder) instead of the shared external storage
        // root.
        if (Build.VERSION.SDK_INT>=29){
            phoneRootDir = context.getExternalFilesDir("");
        }else {
            phoneRootDir = Environment.getExternalStorageDirectory();
        }
        messageDir = MediaFileUtils.getDownloadFileDir(context);
        // Browsing starts in the download-file root, which matches the initial true value of
        // isMessageDir.
        currentDir = messageDir;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File selectFile = listAdapter.getItem(position);
                // Tapping a folder replaces the list with its contents, and tapping a file toggles
                // it; the adapter gets LIMIT_COUNT and reports back through onToggleSelectFile.
                if (selectFile.isDirectory()) {
                    currentDir = selectFile;
                    File[] selectFiles = currentDir.listFiles(new SelectFilter(isMessageDir));
                    // File.listFiles returns null when the path can't be listed, and in that case
                    // the adapter gets null rather than an empty list.
                    listAdapter.setItems(selectFiles != null ? Arrays.asList(selectFiles) : null);
                } else {
                    listAdapter.togglePositionSelected(position);
                }
            }
        });
        // The click listener refers to listAdapter before it is built here, which works because
        // clicks can only arrive after setAdapter below.
        File[] selectFiles = messageDir.listFiles(new SelectFilter(isMessageDir));
        listAdapter = new FileSelectListAdapter(context, selectFiles != null ? Arrays.asList(selectFiles) : null, LIMIT_COUNT);
        listAdapter.setFileSelectListener(this);
        listView.setAdapter(listAdapter);
    }

    public void onClickCover(View view) {
        hideSelectDirLayout();
    }

    public void onClickFiles(View view) {
        selectDir2Show(true);
        hideSelectDirLayout();
    }

    public void onClickPhone(View view) {
        selectDir2Show(false);
        hideSelectDirLayout();
    }

    public void onClickDir(View view) {
        showSelectDirLayout();
    }

    public void onConfirmClick(View view) {
        // The result array is sized to the selection, so an empty selection gives no paths.
        String[] paths = listAdapter.getSelectedFilePaths().toArray(new String[0]);
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_RESULT_FILE_PATHS, paths);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBack(View view) {
        // A back press first climbs one folder, and it falls through to the normal back behaviour
        // only at the current root.
        if (backToParent()) {
            return;
        }
        super.onBack(view);
    }

    @Override
    public void onBackPressed() {
        if (backToParent()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * 返回上一级目录
     * @return boolean 是否需要拦截Back事件
     */
    private boolean backToParent() {
        boolean isNeedBlockBackEvent = false;
        // Climb only when currentDir is under the active root but is not the root itself. For
        // example, with root /sdcard and currentDir /sdcard/DCIM the list moves to /sdcard, while
        // at /sdcard nothing is blocked. The test is a substring match on absolute paths.
        isNeedBlockBackEvent = isNeedBlockBackEvent || (isMessageDir && currentDir.getAbsolutePath().contains(messageDir.getAbsolutePath()) && !currentDir.getAbsolutePath().equals(messageDir.getAbsolutePath()));
        isNeedBlockBackEvent = isNeedBlockBackEvent || (!isMessageDir && currentDir.getAbsolutePath().contains(phoneRootDir.getAbsolutePath()) && !currentDir.getAbsolutePath().equals(phoneRootDir.getAbsolutePath()));
        if (isNeedBlockBackEvent) {
            // After going up, the list is rebuilt with the filter for the current mode.
            currentDir = currentDir.getParentFile();
            File[] selectFiles = currentDir.listFiles(new SelectFilter(isMessageDir));
            listAdapter.setItems(selectFiles != null ? Arrays.asList(selectFiles) : null);
        }
        return isNeedBlockBackEvent;
    }

    /**
     * FileSelectListAdapter选中、取消选中后的回调，更新视图
     */
    @Override
    public void onToggleSelectFile() {
        // The adapter is the one source of the selected paths; this callback only copies them into
        // the confirm text and the size label.
        List<String> selectPaths = listAdapter.getSelectedFilePaths();
        tvConfirm.setText(getString(R.string.file_select_send_count, selectPaths.size(), LIMIT_COUNT));
        // Confirm is enabled only while at least one file is selected.
        tvConfirm.setEnabled(selectPaths.size() > 0);
        // Sizes are read from disk on every toggle and summed, then formatted by FileUtils; with
        // no selection the label is cleared.
        int totalLength = 0;
        for (String path : selectPaths) {
            totalLength += new File(path).length();
        }
        tvSelectedLength.setText(selectPaths.size() > 0 ? FileUtils.getSizeByLength(totalLength) : "");
    }

    /************************************ SELECT DIR BEGIN **************************************/

    private void showSelectDirLayout() {
        Animation alphaShowAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_show);
        alphaShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                vCover.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vCover.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Both views are made visible before their animations start, so the fade and the slide are
        // drawn at once; the listeners keep them visible at start and end.
        vCover.setVisibility(View.VISIBLE);
        vCover.startAnimation(alphaShowAnim);

        Animation translateShowAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
        translateShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                llSelectDir.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llSelectDir.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        llSelectDir.setVisibility(View.VISIBLE);
        llSelectDir.startAnimation(translateShowAnim);
    }

    private void hideSelectDirLayout() {
        // Unlike the show path, visibility is not changed up front: both views stay visible while
        // they fade and slide out, and become GONE only in onAnimationEnd.
        Animation alphaHideAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_hide);
        alphaHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                vCover.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vCover.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        vCover.startAnimation(alphaHideAnim);

        Animation translateOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
        translateOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                llSelectDir.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llSelectDir.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        llSelectDir.startAnimation(translateOutAnim);
    }

    /**
     * Switches the root: it updates the mode flag, the folder label and currentDir, then re-lists
     * from the new root, so the user leaves whatever subfolder they were in.
     */
    private void selectDir2Show(boolean isMessageDir) {
        this.isMessageDir = isMessageDir;
        File selectDir = isMessageDir ? messageDir : phoneRootDir;
        tvSelectDir.setText(isMessageDir ? R.string.file_select_dir_message_files : R.string.file_select_dir_phone);
        currentDir = selectDir;
        File[] selectFiles = currentDir.listFiles(new SelectFilter(isMessageDir));
        listAdapter.setItems(selectFiles != null ? Arrays.asList(selectFiles) : null);
    }

    /**
     * Drops hidden entries in both modes; in download-file mode it also drops folders so only
     * files show, while phone mode keeps folders for navigation.
     */
    private class SelectFilter implements FileFilter {
        private boolean isMessageDir;

        SelectFilter(boolean isMessageDir) {
            this.isMessageDir = isMessageDir;
        }

        @Override
        public boolean accept(File file) {
            if (file.isHidden()) {
                return false;
            }
            // Accepts in phone mode, or when the entry is not a folder; the one case left, a
            // folder in download-file mode, is rejected.
            if (!isMessageDir || !file.isDirectory()) {
                return true;
            }
            return false;
        }
    }
    /************************************ SELECT DIR END ****************************************/
}
