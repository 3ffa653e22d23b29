/*
 * Places calls through a SipContext from an Activity, first checking the number and the SIP state
 * and showing a toast when a check fails.
 */
package cn.velvirio.sc_uni_app.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.velvirio.sc_uni_app.R;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import velvirio.cn.sc_base.log.SCLog;

public final class CallUtil {

    public static void makeCall(Activity activity, SipContext sipContext, String callType, String tel) {
        if (TextUtils.isEmpty(tel)) {
            Toast.makeText(activity, R.string.warn_tel_required, Toast.LENGTH_SHORT).show();
            return;
        }
        SipCallMediaType mediaType = null;
        // Any other callType passes a null media type to makeCall.
        if ("voice_call".equals(callType)){
            mediaType = SipCallMediaType.Audio;
        }else if ("video_call".equals(callType)){
            mediaType = SipCallMediaType.Video;
        }
        if (sipContext != null && sipContext.isRegistered()) {
            sipContext.makeCall(tel, mediaType);
        } else {
            Toast.makeText(activity, "音视频服务未连接", Toast.LENGTH_SHORT).show();
            SCLog.e("CallUtil", "makeCall() error sipContext == null:" + (sipContext == null));
        }
    }

    public static void makeSurveillanceCall(Activity activity, SipContext sipContext, String tel) {
        if (TextUtils.isEmpty(tel)) {
            ToastUtil.showToast(activity, R.string.warn_tel_required);
            return;
        }
        if (activity == null || sipContext == null) {
            ToastUtil.showToast(activity, "呼叫失败");
            return;
        }
        // The checks run in order, and each failure shows its own toast and returns without
        // calling.
        if (!sipContext.isNetworkReady()) {
            ToastUtil.showToast(activity, "当前网络不可用");
            return;
        }
        if (sipContext.getAccount() == null) {
            // A missing account starts re-registration and drops this call, so the user has to
            // call again.
            ToastUtil.showToast(activity, "账号已失效，正在重新登录");
            sipContext.reRegister();
            return;
        }
        sipContext.makeSurveillanceCall(tel);
    }
}
