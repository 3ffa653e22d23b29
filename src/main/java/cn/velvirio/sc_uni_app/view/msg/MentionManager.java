/*
 * Keeps, per conversation id in a static map, the first received message that mentions the current
 * user or everyone, and builds red-prefixed text for such messages. setMentionInfo records a
 * message, getMentionMsg and isMentioned read it, and removeMentionMsg clears the entry so that a
 * later mention can be recorded.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.LongSparseArray;

import cn.velvirio.sc_uni_app.vo.DataModel;

import velvirio.cn.message.model.MessageInfo;

/**
 * Keeps, per conversation, the received message that mentions the current user.
 */
public class MentionManager {

  // 被@时的消息前缀
  private static final String METION_HEAD = "[有人@我]";

  /**
   * @param message where mention people
   */
  public static SpannableString addMentionHead(String message) {

    SpannableString string = new SpannableString(METION_HEAD + message);
    // Only the prefix characters are coloured, and the exclusive flags keep text inserted at
    // either edge from picking up the red.
    string.setSpan(new ForegroundColorSpan(Color.rgb(200, 0, 0)), 0, METION_HEAD.length(),
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return string;
  }

  /**
   * Static, so the map is shared by every caller in the process and lives until the process ends.
   */
  private static LongSparseArray<MessageInfo> recvMentionList = new LongSparseArray<>();

  public static void setMentionInfo(Long conversationId, MessageInfo info) {

    // A match is a substring test against the start of the mention marker, carrying the current
    // user's id.
    String mentionContent = String.format("@（{\"accId\":%s,\"name\":",
      String.valueOf(DataModel.getUserId()));

    // The same marker with id 0 marks a mention of all members.
    String mentionAll = String.format("@（{\"accId\":%s,\"name\":", 0);

    // 此条信息是否要我或群@我
    boolean isMeMention =
      info.getMessage().contains(mentionContent) || info.getMessage().contains(mentionAll);

    // Only the first matching message is kept; later mentions are ignored until removeMentionMsg
    // clears the entry.
    if (isMeMention && recvMentionList.get(conversationId) == null) {
      recvMentionList.append(conversationId, info);
    }
  }

  public static MessageInfo getMentionMsg(Long conversationId) {

    // A null id returns null here instead of being unboxed for the map lookup.
    if (conversationId == null) {
      return null;
    }

    return recvMentionList.get(conversationId);
  }

  public static void removeMentionMsg(Long conversationId) {

    recvMentionList.remove(conversationId);
  }

  public static boolean isMentioned(Long conversationId) {

    return recvMentionList.get(conversationId) != null;
  }
}
