/*
 * Reports the outcome of a sync-server connection attempt as a type, a code and a message. The
 * constructor or readFromParcel sets the fields once, and afterwards only the getters read them.
 * The Parcel constructor and CREATOR rebuild an instance by reading type, code and message in the
 * order writeToParcel writes them.
 */
package cn.jaldevel.sc_sip.io;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;

public class SyncServerEventArgs extends AbsEventArgs {

    private static final String TAG = "cn.jaldevel.sip.SyncServerEventArgs";

    public static final String ACTION_CONNECTION = "cn.jaldevel.sip.SyncServerEventArgs.ACTION_CONNECTION";
    public static final String EXTRA_EMBEDDED = "EXTRA_SipEventArgs";

    /**
     * Expected values for type; the constructor accepts any int.
     */
    public static final int TYPE_CONNECTED = 1;
    public static final int TYPE_CONNECT_FAIL = 2;
    public static final int TYPE_CONNECT_ERROR = 3;

    private int code;
    private String message;
    private int type;

    public SyncServerEventArgs(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public SyncServerEventArgs(Parcel in) {
        super();
        this.readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // The read order must stay type, code, message to match writeToParcel.
        this.type = in.readInt();
        this.code = in.readInt();
        this.message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.code);
        dest.writeString(this.message);
    }

    /**
     * Returns null when a null message was passed in or parceled.
     */
    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public static final Parcelable.Creator<SyncServerEventArgs> CREATOR = new Parcelable.Creator<SyncServerEventArgs>() {
        public SyncServerEventArgs createFromParcel(Parcel in) {
            return new SyncServerEventArgs(in);
        }

        public SyncServerEventArgs[] newArray(int size) {
            return new SyncServerEventArgs[size];
        }

    };
}
