/*
 * Stand-in for the Tencent X5 (TBS) web view SDK, which is not served here: the answer to an SSL
 * error, handing on to the platform android.webkit.SslErrorHandler.
 */
package com.tencent.smtt.export.external.interfaces;

public class SslErrorHandler {

    private final android.webkit.SslErrorHandler handler;

    public SslErrorHandler(android.webkit.SslErrorHandler handler) {
        this.handler = handler;
    }

    public void cancel() {
        handler.cancel();
    }

    public void proceed() {
        handler.proceed();
    }
}
