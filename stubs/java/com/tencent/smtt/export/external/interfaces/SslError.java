/*
 * Stand-in for the Tencent X5 (TBS) web view SDK, which is not served here: an SSL error, handing
 * on to the platform android.net.http.SslError.
 */
package com.tencent.smtt.export.external.interfaces;

import android.net.http.SslCertificate;

public class SslError {

    private final android.net.http.SslError error;

    public SslError(android.net.http.SslError error) {
        this.error = error;
    }

    public String getUrl() {
        return error.getUrl();
    }

    public SslCertificate getCertificate() {
        return error.getCertificate();
    }
}
