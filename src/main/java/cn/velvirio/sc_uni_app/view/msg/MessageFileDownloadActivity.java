/*
 * Shows one file attached to an IM message, picked by the UUID in the launching intent, and lets
 * the user download it again or open it. initView looks the message up through the message
 * manager's DAO and, if the UUID, message or file is missing, shows a toast and finishes after a
 * delay. Otherwise it registers a receiver, sets the icon and labels, and calls initEvent to
 * choose which controls are visible. The receiver passes progress broadcasts to updateProgress
 * and, on the downloaded broadcast, reloads the message and reruns initEvent until onDestroy
 * unregisters it.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import velvirio.cn.message.utils.FileUtils;
import cn.velvirio.sc_uni_app.utils.StorageUtil;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;

import velvirio.cn.message.event.FileDownloadProgressEventArgs;
import velvirio.cn.message.event.MessageEventArgs;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.FileTransState;
import velvirio.cn.message.model.MessageInfo;

/**
 * IM 文件消息下载/打开/重新下载
 */
public class MessageFileDownloadActivity extends BaseActivity {
    private static final String TAG = MessageFileDownloadActivity.class.getCanonicalName();

    /**
     * The key is built from the canonical class name, so callers must use this constant rather
     * than a literal when putting the UUID extra.
     */
    public static final String EXTRA_MSG_UUID = TAG + ".extra_msg_uuid";

    private MessageManager messageManager;
    /**
     * Replaced by a fresh DAO lookup when the downloaded broadcast for its UUID arrives, so later
     * checks of the file state see the completed download.
     */
    private MessageInfo info;
    /**
     * Kept so the receiver is registered at most once and can be unregistered in onDestroy; it
     * stays null when initView returns early, which the null check in unregisterReceiver relies
     * on.
     */
    private BroadcastReceiver receiver;

    protected ImageView imgvFileType;
    protected TextView tvFileName;
    protected TextView tvFileLength;
    protected Button btnDownload;
    protected ProgressBar progressBar;
    protected TextView tvProgress;
    protected Button btnOpenFile;


    @Override
    public int getLayoutId() {
        return R.layout.activity_message_file_download;
    }

    @Override
    public void initView() {
        imgvFileType  = findViewById(R.id.imgv_file_type);
        tvFileName = findViewById(R.id.tv_file_name);
        tvFileLength = findViewById(R.id.tv_file_length);
        btnDownload = findViewById(R.id.btn_download);
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        btnOpenFile = findViewById(R.id.btn_open_file);
        messageManager = SipManager.getInstance().getMessageManager();
        String messageUUID = getIntent().getStringExtra(EXTRA_MSG_UUID);
        // All three checks run before registerReceiver, so an activity that finishes here never
        // registers a receiver, and every later method can assume info and its file are non-null.
        if(TextUtils.isEmpty(messageUUID)) {
            ToastUtil.showToast(context, R.string.message_file_download_toast_info_error);
            finishAfterDelay(200);
            return;
        }
        info = messageManager.getDaoManager().getMessageInfoByUUID(messageUUID);
        if(info == null) {
            ToastUtil.showToast(context, R.string.message_file_download_toast_info_error);
            finishAfterDelay(200);
            return;
        }
        if(info.getFile() == null) {
            ToastUtil.showToast(context, R.string.message_file_download_toast_file_error);
            finishAfterDelay(200);
            return;
        }

        // Registering before initEvent reads the manager's progress snapshot means progress
        // broadcasts sent after that snapshot still reach the screen.
        registerReceiver();
        setImage();
        tvFileName.setText(info.getFile().getFileName());
        tvFileLength.setText(getString(R.string.message_file_download_length, FileUtils.getSizeByLength(info.getFile().getFileLength())));
        initEvent();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    private void registerReceiver() {
        if(receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Two actions arrive here; both are matched against the shown message's UUID
                    // so events for other messages are ignored.
                    if(TextUtils.equals(FileDownloadProgressEventArgs.ACTION_DOWNLOAD_PROGRESS, intent.getAction())) {
                        FileDownloadProgressEventArgs args = intent.getParcelableExtra(FileDownloadProgressEventArgs.EXTRA_ARGS);
                        // Progress broadcasts are shown only while the local file is not yet
                        // available, so a late progress event that arrives after completion
                        // cannot hide the open button again.
                        if(TextUtils.equals(args.getUuid(), info.getUuid()) && !info.getFile().localFileAvailable()) {
                            updateProgress(args.getProgress(), args.getTotal());
                        }
                    } else if(TextUtils.equals("cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED", intent.getAction())) {
                        MessageEventArgs eventArgs = intent.getParcelableExtra("EXTRA_SipEventArgs");
                        if(TextUtils.equals(eventArgs.getUuid(), info.getUuid())) {
                            // Reloaded from the DAO because the held object does not reflect the
                            // finished download, and initEvent then switches the screen to the
                            // open button.
                            info = messageManager.getDaoManager().getMessageInfoByUUID(info.getUuid());
                            initEvent();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(FileDownloadProgressEventArgs.ACTION_DOWNLOAD_PROGRESS);
            filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED");
            // This is Context's two-argument registerReceiver; the no-argument method of the same
            // name here is only the private wrapper.
            registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceiver() {
        if(receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * The icon is chosen by file name in the order image, video, Word, Excel, PPT, PDF, else
     * unknown. For images a thumbnail is preferred over the full local file, and Glide falls back
     * to the unknown icon if loading fails.
     */
    private void setImage() {
        String fileName = info.getFile().getFileName();
        if(FileUtils.isImageFile(fileName)) {
            if(info.getFile().thumbnailAvailable()) {
                Glide.with(context).load(info.getFile().getThumbLocalPath())
                        .error(R.drawable.icon_file_type_unknown).into(imgvFileType);
            } else if(info.getFile().localFileAvailable()) {
                Glide.with(context).load(info.getFile().getFileLocalPath())
                        .error(R.drawable.icon_file_type_unknown).into(imgvFileType);
            } else {
                imgvFileType.setImageResource(R.drawable.loading_error);
            }
        } else if(FileUtils.isVideoFile(fileName)) {
            if(info.getFile().thumbnailAvailable()) {
                Glide.with(context).load(info.getFile().getThumbLocalPath())
                        .error(R.drawable.icon_file_type_unknown).into(imgvFileType);
            } else {
                imgvFileType.setImageResource(R.drawable.icon_video_white);
            }
        } else if(FileUtils.isWordFile(fileName)) {
            imgvFileType.setImageResource(R.drawable.icon_file_type_word);
        } else if(FileUtils.isExcelFile(fileName)) {
            imgvFileType.setImageResource(R.drawable.icon_file_type_excel);
        } else if(FileUtils.isPptFile(fileName)) {
            imgvFileType.setImageResource(R.drawable.icon_file_type_ppt);
        } else if(FileUtils.isPdfFile(fileName)) {
            imgvFileType.setImageResource(R.drawable.icon_file_type_pdf);
        } else {
            imgvFileType.setImageResource(R.drawable.icon_file_type_unknown);
        }
    }

    /**
     * Hides all four controls and then shows exactly one state. That is the open button if the
     * file is local, the download button if it was never downloaded, or else the manager's
     * in-memory progress, falling back to the download button when the manager has no record for
     * this UUID.
     */
    private void initEvent() {
        btnDownload.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        tvProgress.setVisibility(View.GONE);
        btnOpenFile.setVisibility(View.GONE);
        if(info.getFile().localFileAvailable()) {
            btnOpenFile.setVisibility(View.VISIBLE);
        } else if(info.getFile().localFileNoDownload()) {
            btnDownload.setVisibility(View.VISIBLE);
        } else {
            MessageManager.DownloadProgress progress = messageManager.getDownloadProgress(info.getUuid());
            if(progress == null) {
                btnDownload.setVisibility(View.VISIBLE);
            } else {
                updateProgress(progress.getProgress(), progress.getTotal());
            }
        }
    }

    private void updateProgress(long progress, long total) {
        btnDownload.setVisibility(View.GONE);
        btnOpenFile.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        tvProgress.setVisibility(View.VISIBLE);
        // The zero check avoids dividing by zero before the total is known. Otherwise, with
        // progress 512 and total 2048, 512*100/2048 gives 25 and the label reads "25%". The
        // multiplication happens in long before the cast, so large byte counts do not overflow
        // int.
        if(total == 0) {
            progressBar.setProgress(0);
            tvProgress.setText("0%");
        } else {
            int percent = (int)(progress * 100 / total);
            progressBar.setProgress(percent);
            String strPercent = percent + "%";
            tvProgress.setText(strPercent);
        }
    }

    /**
     * Does nothing when the manager is missing or not connected. This method does not touch the
     * UI; the screen changes only when the receiver gets progress and downloaded broadcasts.
     */
    public void onDownloadFile(View v) {
        if(messageManager != null && messageManager.isConnect()) {
            messageManager.messageFileDownloadAgain(info.getUuid());
        }
    }

    public void onOpenFile(View v) {
        // The content Uri comes from StorageUtil and the MIME type from the file name; the
        // read-permission flag lets the chosen viewer read that Uri. If no app handles the type,
        // the exception is caught and a toast is shown instead.
        Uri uri = StorageUtil.getUriForFile(context, new File(info.getFile().getFileLocalPath()));
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, FileUtils.getMimeType(info.getFile().getFileName()));
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ToastUtil.showToast(context, R.string.message_file_download_toast_open_error);
        }
    }
}
