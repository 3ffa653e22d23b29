/*
 * Creates a new notice in a conversation or updates an existing one. initView looks up the
 * notice-id extra; if that notice exists, its conversation id and text fill the form, otherwise
 * the conversation-id extra is used. A conversation id of 0 makes the screen toast and finish
 * after a delay. onClickSendNotice checks that the title and content are not empty, then updates
 * when noticeId is non-zero, or else sends a new notice to conversationId, finishing on success.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Notice;

/**
 * 通知编辑
 */
public class NoticeEditActivity extends BaseActivity {
    /**
     * Read only when no stored notice matches the notice-id extra; NoticeRecordListActivity
     * supplies it from its own conversation.
     */
    public static final String EXTRA_CONVERSATION_ID = "extra_conversation_id";
    public static final String EXTRA_NOTICE_ID = "extra_notice_id";

    private static final long FINISH_DELAY = 300; // 延时退出时间

    private MessageManager messageManager;
    /**
     * 0 means a new notice. The send path is chosen by this value alone, so a non-zero id the DAO
     * did not find still takes the update path.
     */
    private long noticeId;
    /**
     * Comes from the stored notice when one is found, otherwise from the intent; only the send
     * path uses it.
     */
    private long conversationId;

    protected EditText etTitle;
    protected EditText etContent;

    @Override
    public int getLayoutId() {
        return R.layout.activity_notice_edit;
    }

    @Override
    public void initView() {
        etTitle = (EditText) findViewById(R.id.et_title);
        etContent = (EditText) findViewById(R.id.et_content);

        messageManager = SipManager.getInstance().getMessageManager();
        noticeId = getIntent().getLongExtra(EXTRA_NOTICE_ID, 0);
        Notice notice = messageManager.getDaoManager().getNotice(noticeId);
        // 新建的通知
        if (notice == null) {
            conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, 0);
        } else { // 更新的通知
            // 设置文本
            conversationId = notice.getConversationId();
            etTitle.setText(notice.getTitle());
            etContent.setText(notice.getContent());
        }

        // Zero here means neither the notice nor the intent gave a conversation. initView does not
        // return, so the form stays shown until the delayed finish.
        if (conversationId == 0) {
            ToastUtil.showToast(context, R.string.notice_edit_toast_id_error);
            finishAfterDelay(FINISH_DELAY);
        }

    }

    /**
     * 发送通知
     *
     * @param view 按钮View
     */
    public void onClickSendNotice(View view) {
        // The text is not trimmed, so the empty checks below reject only zero-length input.
        String title = etTitle.getText().toString();
        String content = etContent.getText().toString();

        if (TextUtils.isEmpty(title)) {
            ToastUtil.showToast(context, R.string.notice_edit_toast_title_empty);
            return;
        }

        if (TextUtils.isEmpty(content)) {
            ToastUtil.showToast(context, R.string.notice_edit_toast_content_empty);
            return;
        }

        if (noticeId != 0) { // 更新通知
            // Only a successful request closes the screen; a failure or an error toasts and keeps
            // the form so the user can retry.
            messageManager.requestUpdateNotice(noticeId, title, content, new ICallBack<Void>() {
                @Override
                public void onSuccess(String msg, Void data) {
                    ToastUtil.showToast(context, R.string.notice_edit_toast_update_success);
                    finishAfterDelay(FINISH_DELAY);
                }

                @Override
                public void onFail(int code, String msg) {
                    ToastUtil.showToast(context, context.getString(R.string.notice_edit_toast_update_error_msg, code, msg));
                }

                @Override
                public void onError(Throwable ex) {
                    ToastUtil.showToast(context, R.string.notice_edit_toast_update_error);
                }
            });
        } else { // 发送通知
            messageManager.requestSendNotice(conversationId, title, content, new ICallBack<Void>() {
                @Override
                public void onSuccess(String msg, Void data) {
                    ToastUtil.showToast(context, R.string.notice_edit_toast_send_success);
                    finishAfterDelay(FINISH_DELAY);
                }

                @Override
                public void onFail(int code, String msg) {
                    ToastUtil.showToast(context, context.getString(R.string.notice_edit_toast_send_error_msg, code, msg));
                }

                @Override
                public void onError(Throwable ex) {
                    ToastUtil.showToast(context, R.string.notice_edit_toast_send_error);
                }
            });
        }


    }
}
