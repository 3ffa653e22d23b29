/*
 * Wraps a Paho Android MQTT client that must first be given a ConfigBean through setConfigBean,
 * which builds the client and installs its message callback, before connect is called. The connect
 * result arrives asynchronously in iMqttActionListener. On success it refreshes the configured
 * topic subscription and posts MSG_WHAT_CONNECTED to the supplied Handler. On failure it schedules
 * a retry. Each incoming message is forwarded to the same Handler as MSG_WHAT_TOPIC. The isConnect
 * field marks that a connection is wanted and gates every automatic reconnect, while topicList
 * records the topics subscribed through this object.
 */
package cn.velvirio.sc_uni_app.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.pahopush.ConfigBean;
import cn.pahopush.IMqttManager;
import cn.pahopush.MessageModel;
import cn.velvirio.sc_uni_app.vo.deviceManage.ConfigQo;
import cn.velvirio.sc_uni_app.vo.deviceManage.JxStateBean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import velvirio.cn.sc_base.log.SCLog;

public class MqttClientManager implements IMqttManager {

    private static final String TAG = MqttClientManager.class.getCanonicalName();

    /**
     * Action of the broadcast sent from deliveryComplete each time a published message is
     * delivered.
     */
    private static final String PAHOACTION = "PahoHelper." + TAG;

    private static final String SET_JX_Config = "setJxConfig";
    private static final String SET_JX_STATUES = "setJxStatus";

    /**
     * Handler what codes: 1 is posted after a successful connect and topic refresh, and 2 for each
     * received message, with the topic in obj and the payload under "data".
     */
    public static final int MSG_WHAT_CONNECTED = 1;
    public static final int MSG_WHAT_TOPIC = 2;

    private MqttAndroidClient mAndroidClient;

    /**
     * An entry is added only after a subscribe call returns without throwing. Duplicates are
     * allowed, and removeSubTopic deletes every copy.
     */
    private List<String> topicList = new ArrayList<>();
    private ConfigBean mConfigBean;
    private MqttConnectOptions mqttConnectOptions;

    private Handler handler;

    /**
     * Runs the delayed retries: 10 s after a failed connect, then 1 s inside reconnect before
     * connect is called again.
     */
    private ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(3);

    /**
     * True from connect until disconnect, meaning a connection is wanted, and retries go ahead
     * only while it is set. The isConnect() method instead asks the client for the live state.
     */
    private boolean isConnect = false;

    public MqttClientManager(Handler handler) {
        //设置基本参数
        this.handler = handler;
    }

    /**
     * Must run before connect, which refuses with false while mConfigBean is null. Calling it
     * again replaces the options and the client.
     */
    @Override
    public void setConfigBean(Context context, ConfigBean bean) {
        mConfigBean = bean;
        //参数配置
        mqttConnectOptions = mConfigBean.buildOptions();
        try {
            // The client id is the configured id prefixed with "android:", so an id of 42 gives
            // "android:42". If construction throws, mAndroidClient keeps its earlier value, and
            // receive() only logs and returns when that value is null.
            mAndroidClient = new MqttAndroidClient(context, mConfigBean.getApolloUrl() , "android:" + bean.getClientId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置接收回调函数
        receive();
    }

    /**
     * Only sends the connect request and returns true once the config is set, whether or not a
     * request was sent. The real outcome reaches iMqttActionListener later.
     */
    @Override
    public boolean connect() {
        if (mConfigBean == null) {
            Log.e(TAG, "配置信息未设置，请优先设置基础参数");
            return false;
        }
        try {
            if (mAndroidClient != null && !isConnect()) {

                // Set before the request so that onFailure, which runs later, sees that a retry is
                // wanted.
                isConnect = true;

                mAndroidClient.connect(mqttConnectOptions, null, iMqttActionListener);

            }
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "connect apollo lost");
            exceptionLog(e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            SCLog.e(TAG, e.toString());
            SCLog.e(TAG, "connect apollo lost");
        }
        Log.e(TAG, "Apollo Connected success");
        return true;
    }

    /**
     * Clearing the flag first stops any retry already scheduled by onFailure or reconnect from
     * calling connect again.
     */
    @Override
    public void disconnect() {
        try {
            isConnect = false;

            if (isConnect()) {
                mAndroidClient.disconnect();
            } else {
                Log.e(TAG, "connect close failure");
            }
        } catch (MqttException e) {
            Log.e(TAG, "connect close failure");
            exceptionLog(e);
        }
        Log.e(TAG, "connect close success");
    }

    /**
     * Clearing handler makes later messageArrived and onSuccess calls skip forwarding.
     */
    public void destroy() {
        if (mAndroidClient != null) {
            disconnect();
            mAndroidClient = null;
        }

        if (handler != null) {
            handler = null;
        }
    }

    @Override
    public boolean isConnect() {
        if (mAndroidClient != null) {
            try {
                // An IllegalArgumentException from the client is reported as not connected.
                return mAndroidClient.isConnected();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean publish(String topic, MessageModel message) {

        if(!isConnect()){
            return false;
        }

        // QoS and the retained flag come from the config, so every publish through this object
        // uses the same delivery settings.
        final boolean isretained = mConfigBean.getIsretained();

        String info;
        // A null message is sent as an empty payload. Otherwise the payload is the model's
        // toString() text, encoded with getBytes() in the platform default charset.
        if (message==null){
            info = "";
        }else {
            info = message.toString();
        }

        try {
            mAndroidClient.publish(topic, info.getBytes(), mConfigBean.getQos(), isretained);
        } catch (MqttException e) {
            Log.e(TAG, "send topic is" + topic + " , " + info + " failure");
            exceptionLog(e);
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "send topic " + topic + " success");
        return true;
    }

    /**
     * The topic ends with the same constant used as the message name, giving
     * "/velvirio-app-manager/notify/config/setJxConfig".
     */
    public void pushJkConfig(ConfigQo bean){
        MessageModel message = new MessageModel(0, SET_JX_Config, bean, "velvirio-app-manager");
        publish("/velvirio-app-manager/notify/config/" + SET_JX_Config, message);
    }

    public void pushJkState(JxStateBean bean){
        MessageModel message = new MessageModel(0,SET_JX_STATUES,bean,"velvirio-app-manager");
        publish("/velvirio-app-manager/notify/dev/"+SET_JX_STATUES,message);
    }

    @Override
    public boolean subscribe(String topic) {
        // An empty topic returns true without subscribing. A failure returns false and leaves
        // topicList unchanged.
        if (!TextUtils.isEmpty(topic)) {
            try {
                mAndroidClient.subscribe(topic, mConfigBean.getQos());
                topicList.add(topic);
            } catch (MqttException e) {
                Log.e(TAG, "订阅主题【" + topic + "】失败");
                exceptionLog(e);
                return false;
            }
            Log.e(TAG, "订阅主题【" + topic + "】成功");
        }else{
            Log.e(TAG,"主题为空");
        }
        return true;
    }

    @Override
    public boolean subscribe(String[] topic) {
        if(topic.length==0){
            Log.e(TAG,"没有传入要订阅的主题");
            return true;
        }
        // Empty entries are skipped. The loop stops at the first failure, and topics already
        // subscribed stay subscribed and recorded.
        for (String aTopic : topic) {
            if (!TextUtils.isEmpty(aTopic)) {
                try {
                    mAndroidClient.subscribe(aTopic, mConfigBean.getQos());
                    topicList.add(aTopic);
                } catch (MqttException e) {
                    Log.e(TAG, "订阅主题【" + aTopic + "】失败");
                    exceptionLog(e);
                    return false;
                }
                Log.e(TAG, "订阅主题【" + aTopic + "】成功");
            }
        }
        return true;
    }

    @Override
    public boolean unsubscribe(String[] topic) {
        // An empty array counts as success. A null array would throw here, before any unsubscribe.
        if(topic.length==0){
            Log.e(TAG,"没有传入要注销订阅的主题");
            return true;
        }
        for (String aTopic : topic) {
            if (!TextUtils.isEmpty(aTopic)) {
                try {
                    mAndroidClient.unsubscribe(aTopic);
                    removeSubTopic(aTopic);
                } catch (MqttException e) {
                    Log.e(TAG, "注销订阅主题【" + aTopic + "】失败");
                    exceptionLog(e);
                    return false;
                }
                Log.e(TAG, "注销订阅主题【" + aTopic + "】成功");
            }
        }
        return true;
    }

    @Override
    public boolean unsubscribe(String topic) {
        // Unlike subscribe(String), an empty topic here returns false.
        if (TextUtils.isEmpty(topic)) {
            Log.e(TAG, "topic is null");
            return false;
        }
        try {
            mAndroidClient.unsubscribe(topic);
            removeSubTopic(topic);
        } catch (MqttException e) {
            Log.e(TAG, "Cancel subscription topic " + topic + " failure");
            exceptionLog(e);
            return false;
        }

        Log.e(TAG, "Cancel subscription topic " + topic + " success");
        return true;
    }

    @Override
    public List<String> getSubTopics() {
        // Returns the live list itself, so changes made by a caller alter this object's record.
        return topicList;
    }

    private void exceptionLog(MqttException e) {
        Log.e(TAG, "reason " + e.getReasonCode());
        Log.e(TAG, "msg " + e.getMessage());
        Log.e(TAG, "loc " + e.getLocalizedMessage());
        Log.e(TAG, "cause " + e.getCause());
        Log.e(TAG, "excep " + e);
    }



    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            Log.e(TAG, "连接成功 ");
            if (mAndroidClient != null && isConnect()){
                // 先取消，然后订阅
                unsubscribe(mConfigBean.getTopic());
                subscribe(mConfigBean.getTopic());

                if (null != handler) {
                    handler.sendEmptyMessage(MSG_WHAT_CONNECTED);
                }
            }

        }

        @Override
        public void onFailure(final IMqttToken iMqttToken, final Throwable throwable) {
            throwable.printStackTrace();
            Log.e(TAG, "连接失败" +  throwable.toString());
            // The retry runs 10 s later and only if disconnect has not cleared the flag in the
            // meantime.
            threadPool.schedule(new Runnable() {
                @Override
                public void run() {
                    if (isConnect) {
                        reconnect(); // 重连动作
                    }
                }
            }, 10 * 1000, TimeUnit.MILLISECONDS);
        }
    };

    private void receive() {
        if (null == mAndroidClient) {
            Log.e(TAG, "apollo cannot arrived with not has connected");
            return;
        }

        // Paho calls these methods for connection loss, incoming messages and completed deliveries
        // from connect onwards.
        mAndroidClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                Log.e(TAG, "losing apollo connect");
                if (isConnect) {
                    reconnect();
                }
            }

            @Override
            public void messageArrived(final String requestTopic, MqttMessage mqttMessage) throws Exception {
                // 转发给界面
                String topic = new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
                if (handler != null) {
                    Message sendMessage = Message.obtain();
                    // The topic always reaches the Handler with a leading slash, so "dev/a"
                    // becomes "/dev/a" and "/dev/a" stays as it is.
                    sendMessage.obj = requestTopic.charAt(0) == '/' ? requestTopic : "/" + requestTopic;
                    Bundle bundle = new Bundle();
                    // The local named topic holds the payload decoded as UTF-8, not the topic.
                    bundle.putString("data", topic);
                    sendMessage.setData(bundle);
                    sendMessage.what = MSG_WHAT_TOPIC;
                    handler.sendMessage(sendMessage);
                }
                SCLog.i(TAG, "receiver topic: " + requestTopic + "\tmessage: " + topic + "\t\t" + "thread:" + Thread.currentThread().getName());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                Log.e(TAG, "push success");
                // mConfigBean must still be set here, since its context sends the broadcast.
                Intent intent = new Intent(PAHOACTION);
                mConfigBean.getContext().sendBroadcast(intent);

            }
        });
    }


    /**
     * Synchronized so that connectionLost and the onFailure retry do not enter at the same time.
     * It does nothing if the client is absent or already connected.
     */
    private synchronized void reconnect() {
        if(mAndroidClient!=null&&!this.isConnect()) {
            // Releases the client's service bindings before the new connect attempt scheduled 1 s
            // later.
            this.mAndroidClient.unregisterResources();
            Runnable runnable = new Runnable() {
                public synchronized void run() {
                    MqttClientManager.this.connect();
                }
            };
            this.threadPool.schedule(runnable, 1000L, TimeUnit.MILLISECONDS);
        }
    }


    private void removeSubTopic(String topic) {
        if (TextUtils.isEmpty(topic)) {
            Log.e(TAG, "removeTopic is not null");
            return;
        }

        // The index steps back after each removal so the element shifted into slot i is checked
        // too. Removing "x" from ["x","x","y"] leaves ["y"].
        for (int i = 0; i < topicList.size(); i++) {
            if (topicList.get(i).equals(topic)) {
                topicList.remove(i);
                i--;
            }
        }
    }
}
