/*
 * Retrofit service interface declaring the message server's HTTP endpoints for conversations,
 * messages, notices and notice comments, with paths relative to the Retrofit base URL. Each method
 * returns a Call that Retrofit turns into a request, with results wrapped in MessageBaseBean,
 * PageBean or ListBean. Most operations, including changes and deletions, are GET requests with
 * @Query parameters; only the four POST methods send form-encoded @Field bodies, and even these
 * keep their ids in the query string. Several id lists travel as single String parameters,
 * comma-separated where the Javadoc says so. In queryConversationMessage and transmitMessages the
 * Java parameter order differs from the Javadoc order, so callers must follow the signatures.
 */
package velvirio.cn.message.http;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import velvirio.cn.message.http.dto.ConvrAccountDto;
import velvirio.cn.message.http.dto.ListBean;
import velvirio.cn.message.http.dto.MessageBaseBean;
import velvirio.cn.message.http.dto.MessageBean;
import velvirio.cn.message.http.dto.NoticeComment;
import velvirio.cn.message.http.dto.PageBean;
import velvirio.cn.message.http.dto.SendMessageDto;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.Notice;

public interface MessageApi {

    /**
     * Notices of one conversation after the given time, returned as a list inside MessageBaseBean.
     */
    @GET("message/querytNotice")
    Call<MessageBaseBean<List<Notice>>> queryConversationNoticesAfterTime(
            @Query("conversationId") long conversationId,
            @Query("time") long time);

    /**
     * Paged messages from startTime on; the Java names pageNo and pageSize are sent as pageNumber
     * and pageSize.
     */
    @GET("message/getMsgForSelfAfterTime")
    Call<PageBean<MessageBean>> getMsgAfterTime(
            @Query("startTime") long startTime,
            @Query("pageNumber") int pageNo,
            @Query("pageSize") int pageSize);


    /**
     * 查询某种摸个类型的某个对象的聊天记录，默认按包括自己发给别人与别人发给自己。。
     *
     * @param objectType  对象类型，0-用户，1-群
     * @param objectId    用户id
     * @param pageNo      页码
     * @param pageSize    每页大小
     * @param ascTimeSort 是否按聊天记录时间升序排序
     */
    @GET("message/getMsgsEachOther")
    Call<PageBean<MessageBean>> getMsgByPage(
            @Query("objectType") int objectType,
            @Query("objectId") long objectId,
            @Query("pageNumber") int pageNo,
            @Query("pageSize") int pageSize,
            @Query("orderAsc") boolean ascTimeSort);


    /**
     * Same result type as the conversation-scoped notice query, but no conversation id is sent,
     * only a time.
     */
    @GET("message/queryNoticeByToken")
    Call<MessageBaseBean<List<Notice>>> queryNoticeAfterTime(
            @Query("time") long startTime);

    /**
     * Creates a one-to-one conversation from a single object id; the created Conversation comes
     * back inside MessageBaseBean.
     */
    @GET("message/createSingleConversation")
    Call<MessageBaseBean<Conversation>> createSingleConversation(
            @Query("objectId") long objectId);

    /**
     * Group variant keyed by groupId rather than an account id.
     */
    @GET("message/createGroupConversation")
    Call<MessageBaseBean<Conversation>> createGroupConversation(
            @Query("groupId") long groupId);

    /**
     * Several participants go as one objectIds string instead of a list parameter.
     */
    @GET("message/createMultiConversation")
    Call<MessageBaseBean<Conversation>> createMultiConversation(
            @Query("objectIds") String objectIds);

    /**
     * Fetches one Conversation by id.
     */
    @GET("message/getConversationInfo")
    Call<MessageBaseBean<Conversation>> getConversationInfo(
            @Query("conversationId") long conversationId);

    /**
     * Returns no data, so the body type is Void.
     */
    @GET("message/quitConversation")
    Call<MessageBaseBean<Void>> quitConversation(
            @Query("conversationId") long conversationId);

    /**
     * Adds accounts given as one objectIds string, while conversationDeleteAccounts below removes
     * only one objectId per call.
     */
    @GET("message/conversationAddAccounts")
    Call<MessageBaseBean<Void>> conversationAddAccounts(
            @Query("conversationId") long conversationId,
            @Query("objectIds") String objectIds);

    @GET("message/conversationDeleteAccount")
    Call<MessageBaseBean<Void>> conversationDeleteAccounts(
            @Query("conversationId") long conversationId,
            @Query("objectId") long objectId);

    /**
     * Members come back in ListBean rather than MessageBaseBean.
     */
    @GET("message/getConversationAccounts")
    Call<ListBean<ConvrAccountDto>> getConversationAccounts(
            @Query("conversationId") long conversationId);

    /**
     * Separate from quitConversation: a different path with the same conversationId parameter.
     */
    @GET("message/delConversation")
    Call<MessageBaseBean<Void>> deleteConversation(
            @Query("conversationId") long conversationId);

    /**
     * Sends the conversation id under the name id, together with a message id, to the
     * changeConversation path.
     */
    @GET("message/changeConversation")
    Call<MessageBaseBean<Void>> updateMsgHasLoad(
            @Query("id") long conversationId,
            @Query("messageId") long messageId);

    /**
     * A GET that carries the new name in the query string, which Retrofit URL-encodes.
     */
    @GET("message/updateConversationName")
    Call<MessageBaseBean<Void>> updateConversationName(
            @Query("id")  long conversationId,
            @Query("name")  String newName);

    /**
     * Deleting and reading a notice each take only its id and return no data.
     */
    @GET("message/delNotice")
    Call<MessageBaseBean<Void>> deleteNotice(
            @Query("noticeId") long noticeId
    );

    @GET("message/readNotice")
    Call<MessageBaseBean<Void>> readNotice(
            @Query("noticeId") long noticeId
    );

    /**
     * Comments of one notice, as a ListBean.
     */
    @GET("message/queryNoticeComment")
    Call<ListBean<NoticeComment>> queryNoticeComment(
            @Query("noticeId") long noticeId);

    /**
     * Form POST: title and content go in the url-encoded body and the conversation id stays in the
     * query; the explicit header adds charset utf-8.
     */
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    @FormUrlEncoded
    @POST("message/saveNotice")
    Call<MessageBaseBean<Void>> sendNotice(
            @Query("conversationId") long conversationId,
            @Field("noticeTitle") String noticeTitle,
            @Field("noticeContent") String noticeContent
    );

    /**
     * Same form layout as sendNotice, keyed by noticeId instead of conversationId.
     */
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    @FormUrlEncoded
    @POST("message/updateNotice")
    Call<MessageBaseBean<Void>> updateNotice(
            @Query("noticeId") long noticeId,
            @Field("noticeTitle") String noticeTitle,
            @Field("noticeContent") String noticeContent
    );

    /**
     * Comment text goes in the form body, the notice id in the query.
     */
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    @FormUrlEncoded
    @POST("message/saveNoticeComment")
    Call<MessageBaseBean<Void>> saveNoticeComment(
            @Query("noticeId") long noticeId,
            @Field("content") String content
    );

    /**
     * Only content is in the body; receivers, conversationId and atIds are query parameters, with
     * the two id lists as single strings, and the reply carries a SendMessageDto.
     */
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    @FormUrlEncoded
    @POST("message/txtMsg")
    Call<MessageBaseBean<SendMessageDto>> sendText(
            @Query("receivers") String receivers,
            @Query("conversationId") long conversationId,
            @Query("atIds") String atIds,
            @Field("content") String content
    );

    /**
     * 查询聊天会话中的消息列表
     *
     * @param pageNo         页码
     * @param pageSize       每页大小
     * @param conversationID 聊天号
     * @param maxTime        最大时间
     */
    @GET("message/queryConversationMessage")
    Call<PageBean<MessageBean>> queryConversationMessage(
            @Query("conversationId") long conversationID,
            @Query("time") long maxTime,
            @Query("pageNumber") int pageNo,
            @Query("pageSize") int pageSize);

    /**
     * 删除一条聊天会话的会话消息
     *
     * @param conversationId 会话ID
     * @param messageId      消息ID列表,逗号分隔
     * @param convrShow      本次删除消息后会话中是否需要显示此会话
     */
    @GET("message/delConversationMessage")
    Call<MessageBaseBean<Void>> deleteConversationMessage(
            @Query("conversationId") Long conversationId,
            @Query("messageIds") String messageId,
            @Query("convrShow") int convrShow);

    /**
     * @param conversationId 会话ID
     * @param messageIds     消息ID 列表，使用 , 号分隔
     * @param objectsId      被转发的对象id列表，以,号分隔
     */
    @GET("message/forwardMessages")
    Call<MessageBaseBean<Void>> transmitMessages(
            @Query("conversationId") long conversationId,
            @Query("objectConversationIds") String objectsId,
            @Query("messageIds") String messageIds
    );


}
