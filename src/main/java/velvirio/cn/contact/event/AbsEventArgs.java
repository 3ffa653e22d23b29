/*
 * Abstract Parcelable base for event arguments; each subclass supplies readFromParcel and
 * overrides writeToParcel in the same field order.
 */
package velvirio.cn.contact.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 事件参数对象接口
 */
public abstract class AbsEventArgs implements Parcelable { // android Serializable 替代
    protected static final String BASE_TAG = "velvirio.cn.contact";
    public static final String EXTRA_ARGS = "Extra_AbsEventArgs";

    public AbsEventArgs() {
    }

    /**
     * Runs the subclass reader before that subclass's field initializers, which would then
     * overwrite the values it read.
     */
    protected AbsEventArgs(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected abstract void readFromParcel(Parcel in);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
