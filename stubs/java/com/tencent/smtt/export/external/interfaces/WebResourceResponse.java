/*
 * Stand-in for the Tencent X5 (TBS) web view SDK, which is not served here: a response the page
 * gets instead of a network load, or the response of an HTTP error.
 */
package com.tencent.smtt.export.external.interfaces;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebResourceResponse {

    private final String mimeType;
    private final String encoding;
    private final InputStream data;
    private int statusCode = 200;
    private Map<String, String> responseHeaders = new HashMap<>();

    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.data = data;
    }

    /**
     * No reason phrase here, while the X5 and platform classes take one after the status code.
     */
    public WebResourceResponse(String mimeType, String encoding, int statusCode, Map<String, String> responseHeaders, InputStream data) {
        this(mimeType, encoding, data);
        this.statusCode = statusCode;
        if (responseHeaders != null) {
            this.responseHeaders = responseHeaders;
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public InputStream getData() {
        return data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
