/*
 * Base for Parcelable event arguments: subclasses read their fields in readFromParcel, which the
 * Parcel constructor calls, and write them in the same order by overriding writeToParcel.
 */
package cn.jaldevel.sc_sip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：事件抽象
 */
public abstract class AbsEventArgs implements Parcelable {
    protected static final String BASE_TAG = "cn.jaldevel.sip";

    public static final String EXTRA_EMBEDDED = "EXTRA_SipEventArgs";


    public AbsEventArgs() {
    }

    public AbsEventArgs(Parcel in) {
        // Runs before the subclass's field initializers, so a subclass field that has an
        // initializer would overwrite the value read here.
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 重写它来完成读参数
     *
     * @param in Parcel对象
     */
    protected abstract void readFromParcel(Parcel in);

    /**
     * 重写它来完成写参数
     *
     * @param dest  Parcel对象
     * @param flags 标记
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

}
