/*
 * Carries the result of a SIP exchange for one session: a session id, a numeric code, the SIP
 * method name and a result string. These are set through the four-argument constructor or the
 * setters. It extends AbsEventArgs and supplies a Parcelable.Creator that rebuilds instances
 * through the Parcel constructor. The action and extras-key strings are public constants for
 * callers that pass these objects around.
 */
package cn.jaldevel.sc_sip.sipmessage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;

/**
 * Sip扩展消息参数
 */
public class SipMessageArgs extends AbsEventArgs {

    private static final String TAG = "cn.jaldevel.sip.SipMessageArgs";
    public static final String ACTION_SESSION_INFO_EVENT = "cn.jaldevel.sip.SipMessageArgs.ACTION_SESSION_INFO_EVENT";
    public static final String EXTRA_ARGS = "EXTRA_SipEventArgsSIP_MESSAGE_ARGS";

    /**
     * Parcelable factory: createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of nulls of the requested length.
     */
    public static final Parcelable.Creator<SipMessageArgs> CREATOR = new Parcelable.Creator<SipMessageArgs>() {
        @Override
        public SipMessageArgs createFromParcel(Parcel in) {
            return new SipMessageArgs(in);
        }

        @Override
        public SipMessageArgs[] newArray(int size) {
            return new SipMessageArgs[size];
        }
    };
    /**
     * sip transfer success
     */
    public static final int REFER_SUCCESS = 200;
    /**
     * sip transfer failure
     */
    public static final int REFER_FAILURE = 603;
    private long sessionId;
    /**
     * Numeric status; the two constants above give 200 for a successful transfer and 603 for a
     * failed one.
     */
    private int code;
    private String result;
    private String method;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The parameter order puts method before result, the reverse of the accessor order; both are
     * Strings, so a swapped call still compiles.
     */
    public SipMessageArgs(long sessionId, int code, String method, String result) {
        super();
        this.sessionId = sessionId;
        this.code = code;
        this.method = method;
        this.result = result;
    }

    public SipMessageArgs(Parcel in) {
        super(in);

    }

    @Override
    protected void readFromParcel(Parcel in) {

    }

}
