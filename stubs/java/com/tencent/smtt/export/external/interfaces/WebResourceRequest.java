/*
 * Stand-in for the Tencent X5 (TBS) web view SDK, which is not served here: a request of the page.
 */
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
    /**
     * Only getUrl here, while the X5 interface also gives the method and request headers.
     */
    Uri getUrl();
}
