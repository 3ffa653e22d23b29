/*
 * An immutable pan-tilt command of six ints. toJson writes them into a JSONObject under keys with
 * the same names, ready for the cmd field of a MESSAGE body. No value is range-checked.
 */
package cn.jaldevel.sc_sip.cloudplatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云台控制命令，放在 MESSAGE 消息体的 "cmd" 字段
 */
public class CloudPlatformMessageCmd {
    private final int action;   // 0 开始，1 停止（CloudPlatformMessageAction）
    private final int type;     // 方向，或 15/17 预置点类命令
    private final int speed;
    private final int channel;
    private final int preset;
    private final int reserve;

    public CloudPlatformMessageCmd(int action, int type, int speed, int channel, int preset, int reserve) {
        this.action = action;
        this.type = type;
        this.speed = speed;
        this.channel = channel;
        this.preset = preset;
        this.reserve = reserve;
    }

    /**
     * Each call builds a new object. The keys are fixed non-null literals.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("action", action);
        json.put("type", type);
        json.put("speed", speed);
        json.put("channel", channel);
        json.put("preset", preset);
        json.put("reserve", reserve);
        return json;
    }
}
