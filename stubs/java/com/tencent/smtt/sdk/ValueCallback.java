/*
 * Stand-in for the Tencent X5 (TBS) web view SDK, which is not served here: the X5 ValueCallback.
 * It is a platform ValueCallback, so it is handed on to android.webkit as it is.
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
    @Override
    void onReceiveValue(T value);
}
