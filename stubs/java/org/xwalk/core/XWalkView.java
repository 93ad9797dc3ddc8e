// Stand-in for Crosswalk's web view (a renderer, so plain: it draws nothing and runs no JavaScript).
// load() drives the resource client as the runtime does, fetches pages over HTTP and logs each page
// it shows; a javascript: address that calls a method of an object given to addJavascriptInterface
// (name.method('a', 'b')) calls that method when it carries @JavascriptInterface.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XWalkView extends FrameLayout {

    public static final int RELOAD_NORMAL = 0;
    private static final String TAG = "XWalkView";
    /**
     * Only a single call whose arguments are single-quoted strings reaches a Java method, unlike
     * Crosswalk, which runs the whole script in the page. Any other script is only logged.
     * Unquoted arguments are dropped, so tapjoy.f('a', 2) passes only "a" and matches a
     * one-parameter method.
     */
    private static final Pattern CALL = Pattern.compile("javascript:\\s*(\\w+)\\.(\\w+)\\((.*)\\);?\\s*");
    private static final Pattern ARG = Pattern.compile("'([^']*)'");

    private final Map<String, Object> objects = new HashMap<>();
    private final XWalkNavigationHistory history = new XWalkNavigationHistory(this);
    private XWalkResourceClient client = new XWalkResourceClient(this);

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResourceClient(XWalkResourceClient client) {
        this.client = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        objects.put(name, object);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    public void load(String url, String content) {
        load(url, content, null);
    }

    public void load(String url, String content, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            runScript(url);
        } else if (content != null) {
            show(url, content, true);
        } else if (!client.shouldOverrideUrlLoading(this, url)) {
            client.onLoadStarted(this, url);
            try {
                WebResourceResponse response = client.shouldInterceptLoadRequest(this, url);
                // Unlike Crosswalk, which loads in the background, this stub fetches and shows the
                // page on the calling thread before load returns, and it calls the client
                // callbacks in order.
                show(url, read(response != null ? response.getData() : fetch(url, headers)), true);
            } catch (IOException e) {
                Log.w(TAG, "load error " + url + ": " + e);
                client.onReceivedLoadError(this, XWalkResourceClient.ERROR_CONNECT, e.toString(), url);
            }
        }
    }

    public void reload(int mode) {
        if (history.current >= 0) history.navigate(XWalkNavigationHistory.Direction.FORWARD, 0);
    }

    private InputStream fetch(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void show(String url, String content, boolean record) {
        if (record) {
            history.pages.subList(history.current + 1, history.pages.size()).clear();
            history.pages.add(new String[] {url, content});
            history.current++;
        }
        Log.i(TAG, "page " + url + " (" + content.length() + " chars): " + content.replaceAll("\\s+", " "));
        client.onLoadFinished(this, url);
    }

    private void runScript(String script) {
        Log.i(TAG, "script " + script);
        Matcher call = CALL.matcher(script);
        Object target = call.matches() ? objects.get(call.group(1)) : null;
        if (target == null) return;
        List<String> args = new ArrayList<>();
        for (Matcher arg = ARG.matcher(call.group(3)); arg.find(); ) {
            args.add(arg.group(1));
        }
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(call.group(2)) && method.getParameterCount() == args.size()
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    method.invoke(target, args.toArray());
                } catch (Exception e) {
                    Log.e(TAG, "script error " + script, e);
                }
                return;
            }
        }
    }

    // The runtime's lifecycle calls: the stand-in only records them.
    public void pauseTimers() {
        Log.d(TAG, "pauseTimers");
    }

    public void resumeTimers() {
        Log.d(TAG, "resumeTimers");
    }

    public void onHide() {
        Log.d(TAG, "onHide");
    }

    public void onShow() {
        Log.d(TAG, "onShow");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }
}
