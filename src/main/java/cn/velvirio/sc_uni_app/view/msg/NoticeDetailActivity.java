/*
 * Shows one notice, read from the local DAO by the id in the intent, together with its comments
 * fetched through MessageManager, and lets the user mark it read, delete it, edit it or post a
 * comment. initView binds the views and loads the notice. If the notice is found, it registers a
 * notice-change receiver, fills the header views and requests the comments; if not, it toasts and
 * finishes after a delay. The click handlers, the comment loader and the receiver all read the
 * shared notice field, which handleEvent reloads from the DAO whenever a broadcast names this
 * notice. The receiver is removed in onDestroy.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.msg.list.NoticeCommentListAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.velvirio.sc_uni_app.widget.NoScrollListView;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.Date;
import java.util.List;

import velvirio.cn.message.event.NoticeEventArgs;
import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.http.dto.NoticeComment;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Notice;

/**
 * 通知详情
 */
public class NoticeDetailActivity extends BaseActivity {
    /**
     * Passed to finishAfterDelay when the notice id is not found; handleEvent adds 100 to it when
     * the notice disappears while open.
     */
    private static final long FINISH_DELAY = 300; // 延时退出时间

    /**
     * Key of a long extra holding the notice id; NoticeRecordListActivity fills it from the tapped
     * row.
     */
    public static final String EXTRA_NOTICE_ID = "extra_notice_id";

    private MessageManager messageManager;
    private NoticeCommentListAdapter listAdapter;
    private BroadcastReceiver receiver;

    protected TextView tvDelete;
    protected TextView tvRead;

    protected TextView tvReadTimes;
    protected ImageButton imgBtnEdit;
    protected TextView tvTitle;
    protected TextView tvCreator;
    protected TextView tvCreateTime;
    protected TextView tvContent;

    protected TextView tvCommentCount;
    protected NoScrollListView lvComment;

    protected ClearEditText cetComment;

    /**
     * Kept apart from notice so handleEvent can re-query the DAO by the original id after the
     * notice object has been replaced.
     */
    private long noticeId;
    /**
     * Null when the id was not found or after handleEvent finds the notice gone; the delete, read
     * and comment handlers return early in that case.
     */
    private Notice notice;
    /**
     * Built on the first delete click and reused afterwards; only its positive button is set again
     * on each click.
     */
    private BaseDialog deleteDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_notice_detail;
    }

    /**
     * Must run before any other step that touches the view fields, which is why initView calls it
     * first, even on the path that finishes early.
     */
    private void initBindView() {
        tvDelete = (TextView) findViewById(R.id.tv_delete);
        tvRead = (TextView) findViewById(R.id.tv_read);
        tvReadTimes = (TextView) findViewById(R.id.tv_read_times);
        imgBtnEdit = (ImageButton) findViewById(R.id.img_btn_edit);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvCreator = (TextView) findViewById(R.id.tv_creator);
        tvCreateTime = (TextView) findViewById(R.id.tv_create_time);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvCommentCount = (TextView) findViewById(R.id.tv_comment_count);
        lvComment = (NoScrollListView) findViewById(R.id.lv_comment);
        cetComment = (ClearEditText) findViewById(R.id.cet_comment);
    }

    @Override
    public void initView() {
        initBindView();

        messageManager = SipManager.getInstance().getMessageManager();
        listAdapter = new NoticeCommentListAdapter(context);
        lvComment.setAdapter(listAdapter);
        // A missing extra yields 0, and the DAO is then asked for notice 0.
        noticeId = getIntent().getLongExtra(EXTRA_NOTICE_ID, 0);
        notice = messageManager.getDaoManager().getNotice(noticeId);

        // Returning here skips registering the receiver, so the later unregisterReceiver in
        // onDestroy finds receiver null and does nothing.
        if (notice == null) {
            ToastUtil.showToast(context, R.string.notice_detail_toast_id_error);
            finishAfterDelay(FINISH_DELAY);
            return;
        }

        registerReceiver();
        updateNoticeInfo();
        loadComments();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 隐藏输入法
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // cetComment is bound even when initView returned early, because initBindView runs before
        // the notice check.
        if (im != null && im.isActive()) {
            im.hideSoftInputFromWindow(cetComment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    /**
     * Redraws the header only from the in-memory notice field and does not read the DAO; callers
     * must load or refresh notice before calling it.
     */
    private void updateNoticeInfo() {
        tvTitle.setText(notice.getTitle());
        tvReadTimes.setText(getString(R.string.notice_record_read_times, notice.getReadTimes()));
        tvCreator.setText(notice.getCreatorName());
        tvCreateTime.setText(DateUtils.formatDetail2(new Date(notice.getCreateTime())));
        tvContent.setText(notice.getContent());
        int visibility;
        // 创建者显示删除和编辑按钮
        visibility = (notice.getCreatorId() == DataModel.getUserId()) ? View.VISIBLE : View.GONE;
        tvDelete.setVisibility(visibility);
        // 未读时显示已读按钮
        tvRead.setVisibility((!notice.isRead(DataModel.getUserId())) ? View.VISIBLE : View.GONE);
        imgBtnEdit.setVisibility(visibility);

        // Uses whatever the adapter currently holds; once the comment request succeeds,
        // loadComments overwrites this text with the size of the fetched list.
        tvCommentCount.setText(getString(R.string.notice_detail_comment_count, listAdapter.getCount()));
    }

    /**
     * The null guard makes repeated calls register only one receiver; each matching broadcast
     * carries its NoticeEventArgs under the "EXTRA_ARGS" extra.
     */
    private void registerReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (TextUtils.equals(NoticeEventArgs.ACTION_NOTICE_CHANGE, intent.getAction())) {
                        NoticeEventArgs args = intent.getParcelableExtra("EXTRA_ARGS");
                        handleEvent(args);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(NoticeEventArgs.ACTION_NOTICE_CHANGE);
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Nulling the field makes a second call a no-op, and a screen that never registered skips the
     * framework call.
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * The confirm listener reads the notice field when it is pressed, not when it is set. A
     * successful delete only shows a toast; this screen closes only if handleEvent later finds the
     * notice missing from the DAO.
     */
    public void onClickDelete(View view) {
        if (notice == null) {
            return;
        }
        if (deleteDialog == null) {
            deleteDialog = new BaseDialog(context).builder()
                    .setMessage(R.string.notice_detail_dialog_confirm_delete)
                    .setNegativeButton(R.string.cancel, null);
        }
        deleteDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageManager.requestDeleteNotice(notice.getId(), new ICallBack<Void>() {
                    @Override
                    public void onSuccess(String msg, Void data) {
                        ToastUtil.showToast(context, getString(R.string.notice_detail_toast_delete_notice_success));

                    }

                    @Override
                    public void onFail(int code, String msg) {
                        ToastUtil.showToast(context, getString(R.string.notice_detail_toast_delete_notice_error_with_msg, code, msg));
                    }

                    @Override
                    public void onError(Throwable ex) {
                        ToastUtil.showToast(context, getString(R.string.notice_detail_toast_delete_notice_error));
                    }
                });
            }
        });
        deleteDialog.show();
    }

    /**
     * On success, updateNoticeInfo redraws from the current notice object without reloading it.
     * The read button and read count therefore change only if that object, or a later change
     * broadcast, reflects the read.
     */
    public void onClickRead(View view) {
        if (notice == null) {
            return;
        }
        messageManager.requestReadNotice(notice.getId(), new ICallBack<Void>() {
            @Override
            public void onSuccess(String msg, Void data) {
                ToastUtil.showToast(context, R.string.notice_detail_toast_read_notice_success);
                NoticeDetailActivity.this.updateNoticeInfo();
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.showToast(context, getString(R.string.notice_detail_toast_read_notice_error_with_msg, code, msg));
            }

            @Override
            public void onError(Throwable ex) {
                ToastUtil.showToast(context, R.string.notice_detail_toast_read_notice_error);
            }
        });
    }

    /**
     * Hands the notice id to NoticeEditActivity, which loads that notice itself and takes its
     * update path because the id is non-zero.
     */
    public void onClickEdit(View view) {
        Intent intent = new Intent(context, NoticeEditActivity.class);
        intent.putExtra(NoticeEditActivity.EXTRA_NOTICE_ID, notice.getId());
        startActivity(intent);
    }


    public void onClickSendComment(View view) {
        if (notice == null) {
            return;
        }
        // TextUtils.isEmpty treats both null and zero-length text as empty; this check runs on the
        // raw text before trimming.
        if (TextUtils.isEmpty(cetComment.getText())) {
            ToastUtil.showToast(getApplicationContext(), R.string.notice_detail_toast_comment_empty);
            return;
        }
        String comment = cetComment.getText().toString().trim();
        // 隐藏输入法
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null && im.isActive()) {
            im.hideSoftInputFromWindow(cetComment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // 清除评论文本
        cetComment.clear();
        // The keyboard is hidden and the input cleared before this request, so a failed send does
        // not restore the typed text.
        messageManager.requestSendNoticeComment(notice.getId(), comment, new ICallBack<Void>() {
            @Override
            public void onSuccess(String msg, Void data) {
                // After the toast, a new Handler on the current thread's looper posts loadComments
                // to run 200 ms later.
                ToastUtil.showToast(context, getString(R.string.notice_detail_toast_send_comment));
                // 延迟后加载一次评论
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadComments();
                    }
                }, 200);
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.showToast(context, getString(R.string.notice_detail_toast_send_comment_error_with_msg, code, msg));
            }

            @Override
            public void onError(Throwable ex) {
                ToastUtil.showToast(context, getString(R.string.notice_detail_toast_send_comment_error));
            }
        });
    }

    /**
     * On success it replaces the adapter's items and sets the count to the list size, for example
     * 3 comments gives a count of 3. On failure or error it only toasts and leaves the previous
     * list shown.
     */
    private void loadComments() {
        messageManager.requestNoticeComments(notice.getId(), new ICallBack<List<NoticeComment>>() {
            @Override
            public void onSuccess(String msg, List<NoticeComment> data) {
                listAdapter.setItems(data);
                tvCommentCount.setText(getString(R.string.notice_detail_comment_count, data.size()));
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.showToast(context, getString(R.string.notice_detail_toast_load_comment_error_with_msg, code, msg));
            }

            @Override
            public void onError(Throwable ex) {
                ToastUtil.showToast(context, getString(R.string.notice_detail_toast_load_comment_error));
            }
        });
    }

    /**
     * Acts only when the event's notice map has this notice's id as a key. It then reloads by
     * noticeId: a null result toasts and finishes after 300 + 100 = 400, and a found notice is
     * redrawn.
     */
    private void handleEvent(NoticeEventArgs args) {
        // 如果需要处理的项中包含当前项
        if (args.getNoticeConversationMap().containsKey(notice.getId())) {
            notice = messageManager.getDaoManager().getNotice(noticeId);
            if (notice == null) {
                ToastUtil.showToast(context, R.string.notice_detail_toast_notice_is_delete);
                finishAfterDelay(FINISH_DELAY + 100);
            } else {
                updateNoticeInfo();
            }
        }
    }
}
