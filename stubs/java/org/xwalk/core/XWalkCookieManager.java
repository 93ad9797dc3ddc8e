// Stand-in for Crosswalk's cookie manager: hands on to android.webkit.CookieManager.
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {

    private final CookieManager cookies = CookieManager.getInstance();

    public void setAcceptCookie(boolean accept) {
        cookies.setAcceptCookie(accept);
    }

    public void setAcceptFileSchemeCookies(boolean accept) {
        CookieManager.setAcceptFileSchemeCookies(accept);
    }

    public void setCookie(String url, String value) {
        cookies.setCookie(url, value);
    }

    public String getCookie(String url) {
        return cookies.getCookie(url);
    }

    public void flushCookieStore() {
        cookies.flush();
    }
}
