/*
 * Wraps the messaging server's HTTP endpoints in callback-style methods for conversations,
 * messages, accounts and notices. Each public method builds a Retrofit call from the inherited
 * MessageApi service, enqueues it and returns at once; the result arrives later through the
 * supplied ICallBack. Every response is sorted into the same outcomes: a body with code 0 goes to
 * onSuccess with the server's systemTime and payload, and another code goes to onFail with that
 * code and message. A missing body or a transport failure goes to onError. Some methods spell
 * these branches out inline, and the rest hand them to one of three shared callback classes at the
 * end, picked by the body type: MessageBaseBean (payload in data), ListBean or PageBean (payload
 * in list).
 */
package velvirio.cn.message.http.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.http.MessageApi;
import velvirio.cn.message.http.dto.ConvrAccountDto;
import velvirio.cn.message.http.dto.ListBean;
import velvirio.cn.message.http.dto.MessageBaseBean;
import velvirio.cn.message.http.dto.MessageBean;
import velvirio.cn.message.http.dto.NoticeComment;
import velvirio.cn.message.http.dto.PageBean;
import velvirio.cn.message.http.dto.SendMessageDto;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.Notice;
import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_network.http.BaseImpl;

/**
 * Relies on BaseImpl for mService, the MessageApi proxy every method calls. The constructor must
 * have run before any request is made.
 */
public class MessageRequestImpl extends BaseImpl<MessageApi> {

    /**
     * Static, so the nested static callback classes below log under this outer class name too;
     * their own tag field is what tells the calls apart in the log.
     */
    private static final String TAG = MessageRequestImpl.class.getCanonicalName();


    /**
     * All three arguments are marked non-null. The token is handed over during construction, so
     * requests made through this instance need no separate login step here.
     */
    public MessageRequestImpl(@NonNull Context context,
                              @NonNull String httpServerUrl,
                              @NonNull String token) {

        // The base class is set up with the context and server URL first, so the saveToken and
        // setPrintLog calls that follow act on an initialised base.
        super(context, httpServerUrl);

        saveToken(token);
        setPrintLog(true);
    }

    /**
     * Fetches messages newer than the given time, always as page 1 with page size 1000. No request
     * for later pages is ever made, so the callback gets only what that single page holds.
     */
    public void requestMsgAfterTime(long time, ICallBack<List<MessageBean>> callBack) {
        mService.getMsgAfterTime(time, 1, 1000).enqueue(new Callback<PageBean<MessageBean>>() {
            @Override
            public void onResponse(@NonNull Call<PageBean<MessageBean>> call,
                                   @NonNull Response<PageBean<MessageBean>> response) {
                // Retrofit returns a null body when the HTTP status is not 2xx or the body cannot
                // be read. For example, a 500 reply falls through to the final branch and reaches
                // onError, not onFail.
                PageBean<MessageBean> bean = response.body();
                // Code 0 is the only success code here. Any other code, with the body present, is
                // passed to onFail unchanged.
                if (bean != null && bean.getCode() == 0) {
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), bean.getList());
                } else if (bean != null) {
                    SCLog.d(TAG, "requestMsgAfterTime:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    SCLog.d(TAG, "requestMsgAfterTime: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }

            }

            // Called for network or conversion failures where no response was produced at all; the
            // original Throwable is forwarded as is.
            @Override
            public void onFailure(@NonNull Call<PageBean<MessageBean>> call, @NonNull Throwable e) {
                SCLog.i(TAG, "requestMsgAfterTime:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * Reports the given time for a conversation. The reply carries no payload, so a success calls
     * onSuccess with the server time and a null value.
     */
    public void updateMsgHasLoad(long conversationId, long time, ICallBack<Void> callBack) {
        mService.updateMsgHasLoad(conversationId, time).enqueue(new Callback<MessageBaseBean<Void>>() {
            @Override
            public void onResponse(@NonNull Call<MessageBaseBean<Void>> call,
                                   @NonNull Response<MessageBaseBean<Void>> response) {
                MessageBaseBean<Void> bean = response.body();
                if (bean != null && bean.getCode() == 0) {
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), null);
                } else if (bean != null) {
                    SCLog.d(TAG, "requestMsgAfterTime:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    SCLog.d(TAG, "requestMsgAfterTime: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }

            }

            @Override
            public void onFailure(@NonNull Call<MessageBaseBean<Void>> call, @NonNull Throwable e) {
                SCLog.i(TAG, "updateMsgHasLoad:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * The conversation id goes to the service twice, once as its decimal string and once as a
     * long. The clientMsgId is passed through untouched, which lets the caller match the reply to
     * the message it sent.
     */
    public void sendText(long convId, String text, String clientMsgId, ICallBack<SendMessageDto> callBack) {
        mService.sendText(String.valueOf(convId), convId, clientMsgId, text).enqueue(new Callback<MessageBaseBean<SendMessageDto>>() {
            @Override
            public void onResponse(@NonNull Call<MessageBaseBean<SendMessageDto>> call,
                                   @NonNull Response<MessageBaseBean<SendMessageDto>> response) {
                MessageBaseBean<SendMessageDto> bean = response.body();
                if (bean != null && bean.getCode() == 0) {
                    // Unlike the other success paths, the time passed to onSuccess is the
                    // message's send time from the returned data, not the reply's systemTime.
                    if (callBack != null)
                        callBack.onSuccess(bean.getData().getSendTime(), bean.getData());
                } else if (bean != null) {
                    SCLog.d(TAG, "sendText:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    // A missing body here is reported through onFail with code -1. Every other
                    // inline handler in this class uses onError for that case, so callers of
                    // sendText must handle a null body in onFail.
                    SCLog.d(TAG, "sendText: bean is null");
                    if (callBack != null)
                        callBack.onFail(-1, "bean == null");
                }
            }

            @Override
            public void onFailure(@NonNull Call<MessageBaseBean<SendMessageDto>> call, @NonNull Throwable e) {
                SCLog.i(TAG, "sendText:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * Pages through a conversation's messages from the given time. PageRequestCallback passes on
     * only the list, so no paging details reach the caller.
     */
    public void queryConversationMessage(long conversationId, long time, int page, int pageSize, ICallBack<List<MessageBean>> back) {
        mService.queryConversationMessage(conversationId, time, page, pageSize).enqueue(new PageRequestCallback<MessageBean>("queryConversationMessage", back));
    }

    /**
     * Takes the message ids as one preformatted string and forwards them unchanged, along with a
     * fixed third argument of 1.
     */
    public void deleteConversationMessage(Long conversationId, String messageIds, ICallBack<Void> back) {
        mService.deleteConversationMessage(conversationId, messageIds, 1).enqueue(new RequestCallback<Void>("deleteConversationMessage", back));
    }

    /**
     * Both target conversation ids and message ids travel as caller-built strings. Nothing here
     * splits or checks them.
     */
    public void transmitMessages(long sourceCovId, String objectConversationIds, String messageIds, ICallBack<Void> back) {
        mService.transmitMessages(sourceCovId, objectConversationIds, messageIds).enqueue(new RequestCallback<Void>("transmitMessages", back));
    }

    /**
     * Opens a one-to-one conversation with the given id. The new or existing Conversation is
     * delivered as the success payload.
     */
    public void createSingleConversation(long aIdL, ICallBack<Conversation> callBack) {
        mService.createSingleConversation(aIdL).enqueue(new Callback<MessageBaseBean<Conversation>>() {
            @Override
            public void onResponse(@NonNull Call<MessageBaseBean<Conversation>> call,
                                   @NonNull Response<MessageBaseBean<Conversation>> response) {
                MessageBaseBean<Conversation> bean = response.body();
                // codes 1201 and 1202 are handled as success as well
                if (bean != null &&
                        (bean.getCode() == 0
                                || bean.getCode() == 1201
                                || bean.getCode() == 1202)) {
                    // Only systemTime and data are forwarded, so a caller cannot tell a code 1201
                    // or 1202 reply from a code 0 reply.
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), bean.getData());
                } else if (bean != null) {
                    SCLog.d(TAG, "createSingleConversation:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    SCLog.d(TAG, "createSingleConversation: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<MessageBaseBean<Conversation>> call, @NonNull Throwable e) {
                // The log label says createMultiConversation, so log lines from this method appear
                // under that name.
                SCLog.i(TAG, "createMultiConversation:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * The participants arrive as a single preformatted string. Unlike conversationAddAccounts, no
     * list-to-string conversion happens here.
     */
    public void createMultiConversation(String objectIds, ICallBack<Conversation> callBack) {
        mService.createMultiConversation(objectIds).enqueue(new Callback<MessageBaseBean<Conversation>>() {
            @Override
            public void onResponse(@NonNull Call<MessageBaseBean<Conversation>> call,
                                   @NonNull Response<MessageBaseBean<Conversation>> response) {
                MessageBaseBean<Conversation> bean = response.body();
                // codes 1201 and 1202 are handled as success as well
                if (bean != null &&
                        (bean.getCode() == 0
                                || bean.getCode() == 1201
                                || bean.getCode() == 1202)) {
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), bean.getData());
                } else if (bean != null) {
                    SCLog.d(TAG, "createMultiConversation:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    SCLog.d(TAG, "createMultiConversation: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<MessageBaseBean<Conversation>> call, @NonNull Throwable e) {
                SCLog.i(TAG, "createMultiConversation:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * Same three success codes as the other create methods, but the request is keyed by a group id
     * rather than by account ids.
     */
    public void createGroupConversation(long aGroupIdL, ICallBack<Conversation> callBack) {
        mService.createGroupConversation(aGroupIdL).enqueue(new Callback<MessageBaseBean<Conversation>>() {
            @Override
            public void onResponse(@NonNull Call<MessageBaseBean<Conversation>> call,
                                   @NonNull Response<MessageBaseBean<Conversation>> response) {
                MessageBaseBean<Conversation> bean = response.body();
                // codes 1201 and 1202 are handled as success as well
                if (bean != null &&
                        (bean.getCode() == 0
                                || bean.getCode() == 1201
                                || bean.getCode() == 1202)) {
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), bean.getData());
                } else if (bean != null) {
                    SCLog.d(TAG, "createGroupConversation:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    SCLog.d(TAG, "createGroupConversation: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<MessageBaseBean<Conversation>> call, @NonNull Throwable e) {
                SCLog.i(TAG, "createMultiConversation:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * Only code 0 counts as success here. A 1201 or 1202 reply, accepted by the create methods, is
     * reported through onFail.
     */
    public void getConversationInfo(long aConvIdL, ICallBack<Conversation> callBack) {
        mService.getConversationInfo(aConvIdL).enqueue(new Callback<MessageBaseBean<Conversation>>() {
            @Override
            public void onResponse(@NonNull Call<MessageBaseBean<Conversation>> call,
                                   @NonNull Response<MessageBaseBean<Conversation>> response) {
                MessageBaseBean<Conversation> bean = response.body();
                if (bean != null && bean.getCode() == 0) {
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), bean.getData());
                } else if (bean != null) {
                    SCLog.d(TAG, "getConversationInfo:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    SCLog.d(TAG, "getConversationInfo: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<MessageBaseBean<Conversation>> call, @NonNull Throwable e) {
                SCLog.i(TAG, "getConversationInfo:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * The members come from a ListBean, so the payload is read from getList rather than getData.
     */
    public void getConversationAccounts(long convId, ICallBack<List<ConvrAccountDto>> callBack) {
        mService.getConversationAccounts(convId).enqueue(new Callback<ListBean<ConvrAccountDto>>() {
            @Override
            public void onResponse(@NonNull Call<ListBean<ConvrAccountDto>> call,
                                   @NonNull Response<ListBean<ConvrAccountDto>> response) {
                ListBean<ConvrAccountDto> bean = response.body();
                if (bean != null && bean.getCode() == 0) {
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), bean.getList());
                } else if (bean != null) {
                    SCLog.d(TAG, "getConversationInfo:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    SCLog.d(TAG, "getConversationInfo: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ListBean<ConvrAccountDto>> call, @NonNull Throwable e) {
                SCLog.i(TAG, "getConversationInfo:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * A null or empty list returns before any request is made, and the callback is then never
     * invoked. A caller waiting on it will get no outcome in that case.
     */
    public void conversationAddAccounts(long aConvIdL, List<Long> aUidsList, ICallBack<Void> callBack) {
        if (aUidsList == null || aUidsList.size() == 0) return;
        // "[1, 2, 3]" -> "1, 2, 3"
        String uids = aUidsList.toString();
        // The spaces that List.toString puts after each comma are kept in what is sent. For
        // example, [4, 9] is sent as "4, 9", and a single-element list [7] becomes "7".
        mService.conversationAddAccounts(aConvIdL, uids.substring(1, uids.length() - 1)).enqueue(new Callback<MessageBaseBean<Void>>() {
            @Override
            public void onResponse(@NonNull Call<MessageBaseBean<Void>> call,
                                   @NonNull Response<MessageBaseBean<Void>> response) {
                MessageBaseBean<Void> bean = response.body();
                if (bean != null && bean.getCode() == 0) {
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), null);
                } else if (bean != null) {
                    SCLog.d(TAG, "conversationAddAccounts:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    SCLog.d(TAG, "conversationAddAccounts: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<MessageBaseBean<Void>> call, @NonNull Throwable e) {
                SCLog.i(TAG, "conversationAddAccounts:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * Removes one account, identified by aUidL, from the conversation. The success payload is
     * always null.
     */
    public void conversationDeleteAccounts(long aConvIdL, final long aUidL, ICallBack<Void> callBack) {
        mService.conversationDeleteAccounts(aConvIdL, aUidL).enqueue(new Callback<MessageBaseBean<Void>>() {
            @Override
            public void onResponse(@NonNull Call<MessageBaseBean<Void>> call,
                                   @NonNull Response<MessageBaseBean<Void>> response) {
                MessageBaseBean<Void> bean = response.body();
                if (bean != null && bean.getCode() == 0) {
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), null);
                } else if (bean != null) {
                    SCLog.d(TAG, "conversationDeleteAccounts:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    SCLog.d(TAG, "conversationDeleteAccounts: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<MessageBaseBean<Void>> call, @NonNull Throwable e) {
                SCLog.i(TAG, "conversationDeleteAccounts:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * Sends the new name as given; any empty-name or length rule is left to the server. Unlike the
     * handlers above, this one logs through android.util.Log rather than SCLog.
     */
    public void updateConversationName(long convId, String aName, ICallBack<Void> callBack) {
        mService.updateConversationName(convId, aName).enqueue(new Callback<MessageBaseBean<Void>>() {
            @Override
            public void onResponse(@NonNull Call<MessageBaseBean<Void>> call,
                                   @NonNull Response<MessageBaseBean<Void>> response) {
                MessageBaseBean<Void> bean = response.body();
                if (bean != null && bean.getCode() == 0) {
                    if (callBack != null)
                        callBack.onSuccess(bean.getSystemTime(), null);
                } else if (bean != null) {
                    Log.d(TAG, "updateConversationName:" + bean.getCode() + ",msg:" + bean.getMessage());
                    if (callBack != null)
                        callBack.onFail(bean.getCode(), bean.getMessage());
                } else {
                    Log.d(TAG, "updateConversationName: bean is null");
                    if (callBack != null)
                        callBack.onError(new Throwable("bean is null"));
                }

            }

            @Override
            public void onFailure(@NonNull Call<MessageBaseBean<Void>> call, @NonNull Throwable e) {
                Log.w(TAG, "conversationDeleteAccounts:" + e.toString());
                if (callBack != null)
                    callBack.onError(e);
            }
        });
    }

    /**
     * The methods from here on delegate response handling to RequestCallback. The payload type is
     * inferred from the ICallBack type, so the body is expected as a MessageBaseBean wrapping that
     * type.
     */
    public void quitConversation(long aIdL, ICallBack<Void> back) {
        mService.quitConversation(aIdL).enqueue(new RequestCallback<>("quitConversation", back));
    }

    public void deleteConversation(long convId, ICallBack<Void> callBack) {
        mService.deleteConversation(convId).enqueue(new RequestCallback<>("deleteConversation", callBack));
    }

    public void sendNotice(long convId, String noticeTitle, String noticeContent, ICallBack<Void> back) {
        mService.sendNotice(convId, noticeTitle, noticeContent).enqueue(new RequestCallback<>("sendNotice", back));
    }

    public void updateNotice(long noticeId, String noticeTitle, String noticeContent, ICallBack<Void> back) {
        mService.updateNotice(noticeId, noticeTitle, noticeContent).enqueue(new RequestCallback<>("updateNotice", back));
    }

    public void deleteNotice(long aIdL, ICallBack<Void> back) {
        mService.deleteNotice(aIdL).enqueue(new RequestCallback<>("deleteNotice", back));
    }

    /**
     * T is inferred as List<Notice>, so the notice list is read from the MessageBaseBean data
     * field. Compare queryNoticeComment, whose list comes from a ListBean's list field.
     */
    public void queryNoticeAfterTime(long aTimeL, ICallBack<List<Notice>> back) {
        mService.queryNoticeAfterTime(aTimeL).enqueue(new RequestCallback<>("queryNoticeAfterTime", back));
    }

    public void queryConversationNoticesAfterTime(long aConversationIdL, long aTimeL, ICallBack<List<Notice>> back) {
        mService.queryConversationNoticesAfterTime(aConversationIdL, aTimeL).enqueue(new RequestCallback<>("queryConversationNoticeAfterTime", back));
    }

    public void saveNoticeComment(long aNoticeIdL, String aContent, ICallBack<Void> back) {
        mService.saveNoticeComment(aNoticeIdL, aContent).enqueue(new RequestCallback<>("saveNoticeComment", back));
    }

    /**
     * Uses ListRequestCallback because this endpoint's reply is a ListBean; the comments are
     * delivered from getList.
     */
    public void queryNoticeComment(long aIdL, ICallBack<List<NoticeComment>> back) {
        mService.queryNoticeComment(aIdL).enqueue(new ListRequestCallback<>("queryNoticeComment", back));
    }

    public void readNotice(long noticeId, ICallBack<Void> back) {
        mService.readNotice(noticeId).enqueue(new RequestCallback<>("readNotice", back));
    }

    /**
     * Shared handler for replies wrapped in MessageBaseBean. It forwards getData on code 0 and
     * otherwise follows the same fail and error split as the inline handlers, logging through
     * android.util.Log.
     */
    private static class RequestCallback<T> implements Callback<MessageBaseBean<T>> {

        /**
         * The label prefixed to every log line from this callback, so that entries under the
         * shared TAG can be traced back to the request that made them.
         */
        private String tag;
        private ICallBack<T> callBack;

        RequestCallback(String tag, ICallBack<T> callBack) {
            this.tag = tag;
            this.callBack = callBack;
        }

        @Override
        public void onResponse(@NonNull Call<MessageBaseBean<T>> call, @NonNull Response<MessageBaseBean<T>> response) {

            MessageBaseBean<T> bean = response.body();
            // When the callback is null, each branch still logs but nothing is notified, so a
            // fire-and-forget caller may pass null.
            if (bean != null && bean.getCode() == 0) {
                if (callBack != null) {
                    callBack.onSuccess(bean.getSystemTime(), bean.getData());
                }
            } else if (bean != null) {
                Log.d(TAG, tag + ":" + bean.getCode() + ",msg:" + bean.getMessage());
                if (callBack != null)
                    callBack.onFail(bean.getCode(), bean.getMessage());
            } else {
                Log.d(TAG, tag + ": bean is null");
                if (callBack != null)
                    callBack.onError(new Throwable("bean is null"));
            }
        }

        @Override
        public void onFailure(@NonNull Call<MessageBaseBean<T>> call, @NonNull Throwable e) {
            // Transport failures are logged at warning level, while server error codes and missing
            // bodies are logged at debug level.
            Log.w(TAG, tag + ":" + e.toString());
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }

    /**
     * Same control flow as RequestCallback, but for ListBean replies. On success it forwards
     * getList together with the systemTime.
     */
    private static class ListRequestCallback<T> implements Callback<ListBean<T>> {

        private String tag;
        private ICallBack<List<T>> callBack;

        ListRequestCallback(String tag, ICallBack<List<T>> callBack) {
            this.tag = tag;
            this.callBack = callBack;
        }

        @Override
        public void onResponse(@NonNull Call<ListBean<T>> call, @NonNull Response<ListBean<T>> response) {
            ListBean<T> bean = response.body();
            if (bean != null && bean.getCode() == 0) {
                if (callBack != null) {
                    callBack.onSuccess(bean.getSystemTime(), bean.getList());
                }
            } else if (bean != null) {
                // The server's code and message are logged here and then passed unchanged to
                // onFail, so any mapping to user-facing text is left to the caller.
                Log.d(TAG, tag + ":" + bean.getCode() + ",msg:" + bean.getMessage());
                if (callBack != null)
                    callBack.onFail(bean.getCode(), bean.getMessage());
            } else {
                Log.d(TAG, tag + ": bean is null");
                if (callBack != null)
                    callBack.onError(new Throwable("bean is null"));
            }
        }

        @Override
        public void onFailure(@NonNull Call<ListBean<T>> call, @NonNull Throwable e) {
            Log.w(TAG, tag + ":" + e.toString());
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }

    /**
     * Same control flow again, for PageBean replies. Only the list and systemTime reach onSuccess;
     * any other field the PageBean holds goes no further.
     */
    private static class PageRequestCallback<T> implements Callback<PageBean<T>> {

        private String tag;
        private ICallBack<List<T>> callBack;

        public PageRequestCallback(String tag, ICallBack<List<T>> callBack) {
            this.tag = tag;
            this.callBack = callBack;
        }

        @Override
        public void onResponse(@NonNull Call<PageBean<T>> call, @NonNull Response<PageBean<T>> response) {
            PageBean<T> bean = response.body();
            if (bean != null && bean.getCode() == 0) {
                if (callBack != null) {
                    callBack.onSuccess(bean.getSystemTime(), bean.getList());
                }
            } else if (bean != null) {
                Log.d(TAG, tag + ":" + bean.getCode() + ",msg:" + bean.getMessage());
                if (callBack != null)
                    callBack.onFail(bean.getCode(), bean.getMessage());
            } else {
                Log.d(TAG, tag + ": bean is null");
                if (callBack != null)
                    callBack.onError(new Throwable("bean is null"));
            }
        }

        @Override
        public void onFailure(@NonNull Call<PageBean<T>> call, @NonNull Throwable e) {
            // The tag here names the paged request, such as queryConversationMessage, since all
            // three callback classes write under the one outer TAG.
            Log.w(TAG, tag + ":" + e.toString());
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }
}
