// Stand-in for Crosswalk's resource client: the runtime's defaults, which the app overrides.
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkResourceClient {

    public static final int ERROR_CONNECT = -6;

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }
}
