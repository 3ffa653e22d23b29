/*
 * Receives MQTT messages from an MqttClientManager through a Handler and routes each one by its
 * topic string: organisation and dispatch-group changes go to ContactManager, chat messages,
 * conversations and notices go to the MessageManager, and device and login notices go to local
 * handlers that may broadcast intents. The object is a lazy singleton. initConfig must run first,
 * because it stores the SipManager, builds the subscription list and creates the client manager
 * that connect, isConnect and handleMsg rely on. Follow-up work on dispatch members goes through
 * the shared HandlerProcess HP with numeric codes, which come back into handleMsg because this
 * object is the callback.
 */
package cn.velvirio.sc_uni_app.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.pahopush.ConfigBean;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.broadcast.NotificationReceiver;
import cn.velvirio.sc_uni_app.utils.NetUtils;
import cn.velvirio.sc_uni_app.view.video.activity.CameraNotifyActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.authManage.LoginCheckBean;
import cn.velvirio.sc_uni_app.vo.deviceManage.ConfigQo;
import cn.velvirio.sc_uni_app.vo.deviceManage.JxStateBean;
import cn.velvirio.sc_uni_app.vo.deviceManage.TypeAndMac;
import cn.velvirio.sc_uni_app.vo.mqtt.ConversationChange;
import cn.velvirio.sc_uni_app.vo.mqtt.ConversationDismiss;
import cn.velvirio.sc_uni_app.vo.mqtt.MqttBean;
import cn.velvirio.sc_uni_app.vo.mqtt.MqttConversationRemind;
import cn.velvirio.sc_uni_app.vo.mqtt.MqttConversationTop;
import cn.velvirio.sc_uni_app.vo.mqtt.MqttStringBean;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;

import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.message.http.dto.MessageBean;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.message.model.Notice;
import velvirio.cn.message.utils.GsonUtils;
import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.model.PushVideoRecord;

/**
 * Serves as the HandlerProcess callback so that codes posted through HP with this object land in
 * handleMsg.
 */
public class PahoHepler implements HandlerProcess.HandlerCallback {

  private static final String TAG = PahoHepler.class.getCanonicalName();
  private static final int JX = 0x01;
  /**
   * Broadcast action sent by notifyPocDetailUpdate after every dispatch-member change.
   */
  public static String UPDATE_DIS_POC_MEMBER = "UPDATE_DIS_POC_MEMBER";
  /**
   * Shared by the whole class; every post in this file passes a code, a member list, 0 and this
   * object, so the work returns through handleMsg.
   */
  public static final HandlerProcess HP = new HandlerProcess();
  private static PahoHepler _instance;
  private static MqttAndroidClient mAndroidClient;
  /**
   * Stays null until initConfig runs, and a later initConfig call destroys it and replaces it.
   */
  private MqttClientManager mMqttClientManager;
  /**
   * Set only in initConfig; every handler branch and callback dereferences it, so no message may
   * be handled before then.
   */
  private SipManager sipManager;
  /**
   * 1. app消息 topic: /SCAppMsg/msg/member/
   */
  private Handler handler = new Handler(new Handler.Callback() {
    // A single Gson instance shared by all topic branches below.
    Gson gson = GsonUtils.create();

    @Override public boolean handleMessage(Message msg) {
      // For topic messages the topic is in msg.obj and the JSON payload is in the Bundle under
      // "data"; every branch reads it from there.
      if (msg.what == MqttClientManager.MSG_WHAT_TOPIC) {
        String subStr = (String) msg.obj;
        Log.e(TAG, "topic:" + subStr);
        String data;

        Log.e(TAG, "handleMessage: data:" + msg.getData().toString());
        // Uses contains rather than startsWith so that corp-prefixed topics such as
        // "/12/velvirio_core/dataChange/orgDept" still match. Subscribed data-change topics not
        // listed here, such as orgCorp or account, match no branch and are ignored.
        if (subStr.contains("/velvirio_core/dataChange/orgDept")
            || subStr.contains("/velvirio_core/dataChange/orgMember")
            || subStr.contains("/velvirio_core/dataChange/dispGroup")
            || subStr.contains("/velvirio_core/dataChange/dispMember")
            || subStr.contains("/velvirio_core/dataChange/dispMembers")) {

          data = msg.getData().getString("data");

          MqttBean mqttBean = gson.fromJson(data, MqttBean.class);
          try {
            // The id is narrowed to int and the nested data is passed as its toString form. Any
            // exception thrown while handling the change is logged and leads to logout.
            handleContactMsg(subStr, (int) mqttBean.getId(), mqttBean.getType(),
                mqttBean.getData().toString());
          } catch (Exception e) {
            SCLog.w(TAG, e.getMessage());
            logout();
          }
        } else if (subStr.startsWith("/SCAppMsg/msg/member/")) {
          data = msg.getData().getString("data");
          try {
            MqttStringBean mqttBean = gson.fromJson(data, MqttStringBean.class);
            MessageBean message = gson.fromJson(mqttBean.getData(), MessageBean.class);
            if (message.getType() == MessageType.TYPE_CAMERA.getId()) {//摄像头消息
              PushVideoRecord record = gson.fromJson(mqttBean.getData(), PushVideoRecord.class);
              VideoDataManager.getInstance().getPushVideoRecordManager().insertOrReplace(record);
              Intent intent = new Intent(NotificationReceiver.ACTION_PUSH_CAMERA);
              intent.putExtra(NotificationReceiver.EXTRA_MESSAGE_DATA, record);
              sipManager.getContext().sendBroadcast(intent);

              // The camera notification screen opens only when there is no current SIP session, so
              // an active call is not interrupted. FLAG_ACTIVITY_NEW_TASK is needed when starting
              // an activity from a context that is not an Activity.
              if (sipManager.getSipContext().getCurrentSession() == null) {
                Intent intent2 =
                    new Intent(sipManager.getContext(), CameraNotifyActivity.class);
                intent2.putExtra(CameraNotifyActivity.EXTRA_DATA, record);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sipManager.getContext().startActivity(intent2);
              }
            } else if (MessageType.isNormalMessage(MessageType.convert(message.getType()))) {
              sipManager.getMessageManager().onReceivedMessage(Collections.singletonList(message), false);

              Intent intent = new Intent(NotificationReceiver.ACTION_NEW_MESSAGE);
              intent.putExtra(NotificationReceiver.EXTRA_MESSAGE_DATA, message);
              sipManager.getContext().sendBroadcast(intent);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (subStr.startsWith("/SCAppMsg/msg/self/")) {
          data = msg.getData().getString("data");
          try {
            MqttStringBean mqttBean = gson.fromJson(data, MqttStringBean.class);
            MessageBean message = gson.fromJson(mqttBean.getData(), MessageBean.class);
            if (MessageType.isNormalMessage(MessageType.convert(message.getType()))) {
              new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                  sipManager.getMessageManager().onReceivedMessage(Collections.singletonList(message), true);
                }
              }, 2000);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (subStr.startsWith("/velvirio-app-msg/conversation/")) {
          data = msg.getData().getString("data");
          // Top, remind and dismiss changes are applied to the local DAO only while the message
          // manager reports a connection; otherwise the change is dropped.
          if (subStr.startsWith("/velvirio-app-msg/conversation/top/")) {//会话置顶修改
            MqttStringBean mqttBean = gson.fromJson(data, MqttStringBean.class);
            MqttConversationTop conversationTop = gson.fromJson(mqttBean.getData(), MqttConversationTop.class);
            // A conversationTop of 1 maps to true, and any other value maps to false.
            boolean top = conversationTop.getConversationTop() == 1 ? true : false;
            if (sipManager.getMessageManager().isConnect()) {
              sipManager.getMessageManager().getDaoManager().updateConversationPriority(conversationTop.getConversationId(), top);
            }
          } else if (subStr.startsWith("/velvirio-app-msg/conversation/remind/")) {//会话免打扰修改
            MqttStringBean mqttBean = gson.fromJson(data, MqttStringBean.class);
            MqttConversationRemind conversationRemind
                = gson.fromJson(mqttBean.getData(), MqttConversationRemind.class);
            // A remind value of 1 sets doNotDisturb to true, and the DAO then receives the
            // negation. For example, remind 1 passes false and remind 0 passes true.
            boolean doNotDisturb = conversationRemind.getConversationRemind() == 1;
            if (sipManager.getMessageManager().isConnect()) {
              sipManager.getMessageManager().getDaoManager().updateConversationDoNotDisturb(conversationRemind.getConversationId(), !doNotDisturb);
            }
          } else if (subStr.startsWith("/velvirio-app-msg/conversation/dismiss/")) {//群解散
            // Unlike top and remind, the dismiss payload is parsed from the raw data string rather
            // than from a nested MqttStringBean string.
            ConversationDismiss.MqttConversationDismiss conversationDismiss = gson.fromJson(data,
                ConversationDismiss.MqttConversationDismiss.class);
            if (sipManager.getMessageManager().isConnect()) {
              sipManager.getMessageManager().getDaoManager().deleteConversation(
                  conversationDismiss.getData().getConversationId());
            }
          } else if (subStr.startsWith("/velvirio-app-msg/conversation/quit")) {//退出群聊
            try {
              ConversationChange conversationChange = gson.fromJson(data,
                  ConversationChange.MqttConversationBean.class).getData();
              sipManager.getMessageManager().handleConversationChange(conversationChange.getConversationId(), conversationChange.getType(),
                  conversationChange.getAccIds());
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else {//会话变更、成员变更
            try {
              ConversationChange conversationChange = gson.fromJson(data,
                  ConversationChange.MqttConversationBean.class).getData();
              sipManager.getMessageManager().handleConversationChange(conversationChange.getConversationId(), conversationChange.getType(),
                  conversationChange.getAccIds());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        } else if (subStr.startsWith("/velvirio-app-msg/notice/")) {
          data = msg.getData().getString("data");
          try {
            MqttStringBean mqttBean = gson.fromJson(data, MqttStringBean.class);
            Notice notice = gson.fromJson(mqttBean.getData(), Notice.class);

            // Both create and update store the notice, but only create broadcasts it. For example,
            // a topic ending in "/update" only calls onReceivedNotice. Delete passes only the
            // notice id.
            if (subStr.endsWith("/create") || subStr.endsWith("/update")) {
              sipManager.getMessageManager().onReceivedNotice(Collections.singletonList(notice));

              if (subStr.endsWith("/create")) {
                Intent intent = new Intent(NotificationReceiver.ACTION_NEW_NOTICE);
                intent.putExtra(NotificationReceiver.EXTRA_NOTICE_DATA, notice);
                sipManager.getContext().sendBroadcast(intent);
              }
            } else if (subStr.endsWith("/delete")) {
              sipManager.getMessageManager().onReceivedDelete(notice.getId());
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (subStr.startsWith("/velvirio-app-manager/notify/")) {
          try {
            data = msg.getData().getString("data");
            MqttBean mqttBean = gson.fromJson(data, MqttBean.class);
            // The nested data object is serialized back to a JSON string so that handleDeviceMsg
            // can parse it into its own types with its own date format.
            String jk = gson.toJson(mqttBean.getData());
            Log.e(TAG, "handleMessage: notify-data" + jk);
            handleDeviceMsg(subStr, jk);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (subStr.startsWith("/notify/auth/device/")) {
          // Removes the prefix to leave the user part. For example, "/notify/auth/device/42"
          // leaves "42", which is handled only if the current user id is 42.
          String user = subStr.replace("/notify/auth/device/", "");
          if (!TextUtils.isEmpty(user) && user.equals(String.valueOf(DataModel.getUserId()))) {
            handleMultiLogin(msg, gson);
          }
        } else if (subStr.startsWith("/velvirio-app-msg/app/logFileState/")) {
        } else if (subStr.startsWith("/velvirio-app-msg/app/appRelease/")) {
          handleAppRelease(msg, gson);
        }
      } else if (msg.what == MqttClientManager.MSG_WHAT_CONNECTED) {
        //请求离线消息
        sipManager.getMessageManager().requestUnreceivedMsg();//未收到的消息
        sipManager.getMessageManager().requestUnreceivedNotice();
      }
      // Returning false lets the Handler fall through to its own handleMessage, which does nothing
      // for a plain Handler.
      return false;
    }
  });

  /**
   * Uses double-checked creation under the class lock. The first caller's thread decides which
   * Looper the message handler uses.
   */
  public static PahoHepler getInstance() {
    if (_instance == null) {
      synchronized (PahoHepler.class) {
        if (_instance == null) {
          _instance = new PahoHepler();
        }
      }
    }
    return _instance;
  }

  private PahoHepler() {
  }

  /**
   * Must be called before connect, isConnect or any incoming message, because it sets sipManager
   * and the client manager. Calling it again rebuilds the topics and replaces the client.
   */
  public void initConfig(SipManager sipManager) {
    this.sipManager = sipManager;
    ConfigBean bean = new ConfigBean(sipManager.getContext());

    String apolloUrl = String.format("tcp://%s:%s", DataModel.getApolloIp(sipManager),
        DataModel.getApolloPort(sipManager));
    // Uses the stored account username as the MQTT client id, with an empty string as the default.
    String apolloId = sipManager.getSipContext()
        .getConfigurationService()
        .getString("ACCUSERNAME.AppConfigurationEntry", "");
    // A corp id of 0 gives no prefix. A corp id of 12 gives "/12", so the topic becomes
    // "/12/velvirio_core/dataChange/orgDept".
    String prefix = DataModel.getCorpId() == 0 ? "" : "/" + DataModel.getCorpId();
    bean.setApolloUrl(apolloUrl);
    bean.setApolloId(apolloId);
    // Combines the message-manager topics, the corp-prefixed data-change topics, and device and
    // login topics keyed by this device's MAC address or the current user id.
    bean.setTopic(new String[] { MessageManager.getTextSubscribe(),
        MessageManager.getTextSelfSubscribe(), MessageManager.getFileSubscribe(),
        MessageManager.getFileSelfSubscribe(), MessageManager.getVideoSubscribe(),MessageManager.getConversationSubscribe(),
        MessageManager.getConversationQuit(), MessageManager.getConversationNotice(),
        MessageManager.getConversationTop(), MessageManager.getConversationRemind(),MessageManager.getConversationDismiss(),
        prefix + "/velvirio_core/dataChange/orgCorp",
        prefix + "/velvirio_core/dataChange/orgDept",
        prefix + "/velvirio_core/dataChange/orgMember",
        prefix + "/velvirio_core/dataChange/dispCenter",
        prefix + "/velvirio_core/dataChange/dispGroup",
        prefix + "/velvirio_core/dataChange/dispMember",
        prefix + "/velvirio_core/dataChange/dispMembers",
        prefix + "/velvirio_core/dataChange/accountRTel",
        prefix + "/velvirio_core/dataChange/account",
        "/velvirio-app-manager/notify/config/setDevConfig", "/velvirio-app-manager/notify/dev/setDevUser",
        "/velvirio-app-manager/notify/log/getDevLog/" + NetUtils.getMacAddress(sipManager.getSipContext()),
        "/notify/auth/device/" + DataModel.getUserId(),
        "/velvirio-app-manager/notify/dev/bindDev", "/velvirio-app-manager/notify/dev/unBindDev",
        "/velvirio-app-msg/app/logFileState/Velvirio-SipTalk_B7/" + DataModel.getUserId() });

    // Destroys the earlier manager before the new one is created, so only one client feeds the
    // shared handler.
    if (mMqttClientManager != null) {
      mMqttClientManager.destroy();
    }
    // The handler is passed in so that every topic and connection event reaches the dispatch logic
    // above.
    mMqttClientManager = new MqttClientManager(handler);
    mMqttClientManager.setConfigBean(sipManager.getContext(), bean);
  }

  /**
   * Requires initConfig to have run, since mMqttClientManager is dereferenced without a check.
   */
  public boolean isConnect() {
    return mMqttClientManager.isConnect();
  }

  /**
   * Matches the current user by member name, not by id, against the given list. On a match it
   * posts 8 for a delete or 9 otherwise. With no match it asks the server for the group's members
   * and posts 7 for a delete or 9 otherwise if the user is among them. Callers pass non-empty
   * lists, since the group id is read from the first entry. If the user's OrgMember is not found
   * locally, nothing happens.
   */
  private void checkIsBelong2CurUser(final List<DispMember> dispMembers, final boolean delete) {
    int orgMemberId = DataModel.getOrgMemberId();
    OrgMember member =
        ContactManager.getInstance(sipManager.getContext()).getOrgMemberById(orgMemberId);
    if (member != null) {
      String name = member.getMemName();
      for (DispMember d : dispMembers) {
        if (TextUtils.equals(d.getMemName(), name)) {
          if (delete) {
            //从调度组删除，这里返回的dispmemeber列表只需要有一个是自己就行，保证调度组同步
            HP.post(8, dispMembers, 0, this);
          } else {
            //非删除，统一更新
            HP.post(9, dispMembers, 0, this);
          }
          // Returns after the first match, so each call posts at most one code.
          return;
        }
      }
      // 列表里没有当前用户时，再向服务端查询该调度组的成员
      long groupId = dispMembers.get(0).getGroupId();
      ContactManager.getInstance(sipManager.getContext())
          .requestDispGroupMembers(groupId, null, new ICallBack<List<DispMember>>() {
            // Only the server list is searched, but the original dispMembers list is what gets
            // posted.
            @Override public void onResponseSuccess(List<DispMember> dispMembersLocal) {
              for (DispMember d : dispMembersLocal) {
                if (TextUtils.equals(d.getMemName(), name)) {
                  if (delete) {
                    HP.post(7, dispMembers, 0, PahoHepler.this);
                  } else {
                    //非删除，统一更新
                    HP.post(9, dispMembers, 0, PahoHepler.this);
                  }
                  break;
                }
              }
            }

            // Failures are not reported, so no code is posted and the local group stays as it is.
            @Override public void onFailure(Throwable t) {
            }

            @Override public void onResponseFail(int code, String msg) {
            }
          });
    }
  }

  /**
   * 联系人消息处理
   */
  private void handleContactMsg(String subStr, int id, String type, String data) throws Exception {
    // Callers pass only topics containing "/velvirio_core/", so the index is at least 1 and index
    // - 1 points at the slash.
    int index = subStr.indexOf("velvirio_core");
    // Topics may carry a corp prefix such as "/12/velvirio_core/...", so the text is cut to start
    // one character before "velvirio_core", keeping the leading slash. The switch can then match
    // the unprefixed constants whatever the prefix is.
    subStr = subStr.substring(index - 1);
    switch (subStr) {
      case "/velvirio_core/dataChange/orgDept":
        // ADD and UPDATE reload the single department by id. DELETE clears it using the raw data
        // string and then reloads all dispatch groups.
        switch (type) {
          case "ADD":
          case "UPDATE":
            ContactManager.getInstance(sipManager.getContext()).loadOrgDeptRemoteData(id);
            break;
          case "DELETE":
            ContactManager.getInstance(sipManager.getContext()).clearOrgDeptRemoteData(data);
            ContactManager.getInstance(sipManager.getContext()).getDispGroupManager().loadRemoteData();
            break;
          default:
            SCLog.d(TAG, "orgDept-type is error");
            break;
        }
        break;
      case "/velvirio_core/dataChange/orgMember":
        switch (type) {
          case "ADD":
          case "UPDATE":
            ContactManager.getInstance(sipManager.getContext()).loadOrgMemberRemoteData(id);
            break;
          case "DELETE":
            ContactManager.getInstance(sipManager.getContext()).clearOrgMemberRemoteData(data);
            ContactManager.getInstance(sipManager.getContext()).getDispGroupManager().loadRemoteData();
            break;
          default:
            SCLog.d(TAG, "orgMember-type is error");
            break;
        }
        break;
      case "/velvirio_core/dataChange/dispGroup":
        // Group additions and updates are only logged here. Only DELETE changes local data.
        switch (type) {
          case "ADD":
          case "UPDATE":
            SCLog.i(TAG, "dispGroup-type is: " + type);
            break;
          case "DELETE":
            ContactManager.getInstance(sipManager.getContext()).clearDispGroupRemoteData(data);
            break;
          default:
            SCLog.d(TAG, "dispGroup-type is error");
            break;
        }
        break;
      case "/velvirio_core/dataChange/dispMember":
      case "/velvirio_core/dataChange/dispMembers":
        // The data string holds member ids separated by commas. For example, "3,5,8" gives three
        // ids and idSize 3, while "3" gives a single id.
        final List<DispMember> dispMemberList = new ArrayList<>();
        List<String> memberIds = new ArrayList<>();
        if (data.contains(",")) {
          memberIds = Arrays.asList(data.split(","));
        } else {
          memberIds.add(data);
        }
        final int idSize = memberIds.size();
        switch (type) {
          case "ADDLIST":
          // The deletion state is passed with each check, so a DELETE that arrives before an
          // earlier ADDLIST batch is checked does not change how checkIsBelong2CurUser handles
          // that earlier batch.
          case "UPDATELIST":
            // Each id is fetched separately, and the callbacks append to the shared
            // dispMemberList. Code 10 is posted only when the list size reaches idSize, for
            // example after the third success for "3,5,8". A null result or a failed lookup means
            // the count never reaches idSize and nothing is posted.
            for (String memberId : memberIds) {
              ContactManager.getInstance(sipManager.getContext())
                  .getDispMembersByMemberIds(memberId, new ICallBack<DispMember>() {
                    @Override public void onResponseSuccess(DispMember dispMember) {
                      if (dispMember != null) {
                        dispMemberList.add(dispMember);
                        if (dispMemberList.size() == idSize) {
                          //比较这次加入的人员里是否包含当前登录人
                          HP.post(10, dispMemberList, 0, PahoHepler.this);
                        }
                      }
                    }

                    @Override public void onResponseFail(int code, String msg) {
                      // A failed lookup shows a toast and does not add to the list, so the batch
                      // is never posted.
                      ToastUtil.showToast(sipManager.getContext(), "获取调度快捷组成员详情错误");
                    }

                    @Override public void onFailure(Throwable t) {
                      ToastUtil.showToast(sipManager.getContext(), "获取调度快捷组成员详情错误");
                    }
                  });
            }
            break;
          case "DELETE":
            // The raw data string is used as the lookup key for the local dispatch members.
            final List<DispMember> localDispMemberList =
                ContactManager.getInstance(sipManager.getContext())
                    .getDispMemberManager()
                    .getLocalDispMemberById(data);
            // When no local members are found, the group data is cleared and reloaded from the
            // server instead of checked member by member.
            if (localDispMemberList == null || localDispMemberList.size() == 0) {
              //本地都找不到，清空调度组并重拉...

              ContactManager.getInstance(sipManager.getContext()).getDispGroupManager().clearLocalData();

              ContactManager.getInstance(sipManager.getContext()).getDispGroupManager().loadRemoteData();
            } else {
              // This runs checkIsBelong2CurUser once through the handler of the thread that
              // handles the message. The HP.post(11) just below runs it again with the same list,
              // so the check normally happens twice for one DELETE.
              new Handler().post(new Runnable() {
                @Override public void run() {
                  checkIsBelong2CurUser(localDispMemberList, true);
                }
              });
              HP.post(11, localDispMemberList, 0, PahoHepler.this);
            }
            break;
          default:
            SCLog.d(TAG, "dispMember-type is error");
            break;
        }
        // Runs for every dispatch-member type, including unknown ones. It runs before the
        // asynchronous lookups above finish.
        notifyPocDetailUpdate();
        break;
      default:
        break;
    }
  }

  /**
   * 更新应用内部
   */
  private void notifyPocDetailUpdate() {
    // The broadcast carries only the action, with no extras.
    Intent intent = new Intent();
    intent.setAction(UPDATE_DIS_POC_MEMBER);
    sipManager.getContext().sendBroadcast(intent);
  }

  /**
   * Re-serializes the payload data and parses it as a LoginCheckBean. If the reported device id
   * differs from this device's MAC address, it shows a toast and broadcasts SC_LOGIN_OTHER with
   * the JSON under "data". A matching device id does nothing.
   */
  private void handleMultiLogin(Message msg, Gson gson) {
    String data = msg.getData().getString("data");
    MqttBean mqttBean = gson.fromJson(data, MqttBean.class);
    String multiLogin = gson.toJson(mqttBean.getData());
    LoginCheckBean checkBean = gson.fromJson(multiLogin, LoginCheckBean.class);
    // A null deviceId makes equals return false, so it counts as a login from another device.
    if (!NetUtils.getMacAddress(sipManager.getSipContext()).equals(checkBean.getDeviceId())) {
      Toast.makeText(sipManager.getContext(), "您已在别处登录！", Toast.LENGTH_SHORT).show();
      Intent intent = new Intent();
      intent.setAction(SipManager.SC_LOGIN_OTHER);
      intent.putExtra("data", multiLogin);
      sipManager.getContext().sendBroadcast(intent);
    }
  }

  private void handleDeviceMsg(String subStr, String jsonData) throws Exception {
    // Dates in device payloads are parsed in the "yyyy-MM-dd HH:mm:ss" format.
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    String mac = NetUtils.getMacAddress(sipManager.getSipContext());
    /**
     * 获取设备日志
     */
    if (subStr.contains("/velvirio-app-manager/notify/log/getDevLog/")) {
      TypeAndMac typeAndMac = gson.fromJson(jsonData, TypeAndMac.class);
      // MAC addresses are compared without regard to case.
      if (mac.equalsIgnoreCase(typeAndMac.getMac())) {
        typeAndMac.getDevType();
      }
      return;
    }
    switch (subStr) {
      case "/velvirio-app-manager/notify/dev/bindDev":
        TypeAndMac typeAndMac1 = gson.fromJson(jsonData, TypeAndMac.class);
        if (mac.equalsIgnoreCase(typeAndMac1.getMac())) {
          typeAndMac1.getDevType();
        }
        break;
      case "/velvirio-app-manager/notify/config/setDevConfig":
        break;
      case "/velvirio-app-manager/notify/dev/setDevUser":
        break;
      case "/velvirio-app-manager/notify/config/setBatchDevConfig":
        break;
      case "/velvirio-app-manager/notify/dev/rebootDev":
        break;
      case "/velvirio-app-manager/notify/log/getDevLog":
        break;
      case "/velvirio-app-manager/notify/dev/unBindDev":
        break;
      default:
        break;
    }
  }

  /**
   * Starts a new thread for each call. The thread connects only if the client is not already
   * connected.
   */
  public void connect() {
    new ConnectThread().start();
  }

  /**
   * Dispatch codes posted through HP: 7 clears members and reloads the group, 8 clears members and
   * the group, 9 saves members and reloads the group, 10 runs the current-user check for an
   * addition or update, and 11 runs it for a deletion. All of 7
   * to 9 take the group id from the first list entry.
   */
  @Override public void handleMsg(int what, Object content) {
    switch (what) {
      case 7:
        List<DispMember> dispMembers = (List<DispMember>) content;
        try {
          int groupId = dispMembers.get(0).getGroupId().intValue();
          ContactManager.getInstance(sipManager.getContext()).clearnDispMemberRemoteData(dispMembers);
          ContactManager.getInstance(sipManager.getContext()).loadDispGroupRemoteData(groupId);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 8:
        List<DispMember> dispMembers1 = (List<DispMember>) content;
        try {
          int groupId = dispMembers1.get(0).getGroupId().intValue();
          ContactManager.getInstance(sipManager.getContext()).clearnDispMemberRemoteData(dispMembers1);
          ContactManager.getInstance(sipManager.getContext()).clearDispGroupRemoteData(String.valueOf(groupId));
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 9:
        List<DispMember> dispMembers2 = (List<DispMember>) content;
        try {
          // Saves the members before the group reload so that the reload sees them.
          ContactManager.getInstance(sipManager.getContext()).saveDispMemberRemoteData(dispMembers2);
          int groupId = dispMembers2.get(0).getGroupId().intValue();
          ContactManager.getInstance(sipManager.getContext()).loadDispGroupRemoteData(groupId);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 10:
        checkIsBelong2CurUser((List<DispMember>) content, false);
        break;
      case 11:
        checkIsBelong2CurUser((List<DispMember>) content, true);
        break;
    }
  }

  /**
   * Does nothing before initConfig has created the client manager.
   */
  public void pushJkConfig(ConfigQo configQo) {
    if (mMqttClientManager != null) {
      mMqttClientManager.pushJkConfig(configQo);
    }
  }

  /**
   * Does nothing before initConfig has created the client manager.
   */
  public void pushJkState(JxStateBean value) {
    if (mMqttClientManager != null) {
      mMqttClientManager.pushJkState(value);
    }
  }

  /**
   * Connecting is done off the caller's thread, and it dereferences mMqttClientManager, so
   * initConfig must run first.
   */
  private class ConnectThread extends Thread {

    @Override public synchronized void run() {
      if (!mMqttClientManager.isConnect()) {
        mMqttClientManager.connect();
      }
    }
  }

  /**
   * Returns without effect before initConfig, and only disconnects a client that reports a
   * connection.
   */
  public void disconnect() {
    if (mMqttClientManager == null) {
      return;
    }
    if (mMqttClientManager.isConnect()) {
      mMqttClientManager.disconnect();
    }
  }

  /**
   * 登出
   */
  private void logout() {
    // Called when a contact data-change message cannot be handled, and hands the logout to
    // SipManager.
    sipManager.logout();
  }

  /**
   * apk更新推送消息处理
   */
  private void handleAppRelease(Message msg, Gson gson) {
  }
}
