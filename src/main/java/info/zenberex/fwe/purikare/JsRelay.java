/*
 * Exposes post to page script. Each call runs on a new thread and sends the form body with the
 * extra headers, the activity's saved cookie and the stored user agent. It hands the response
 * headers to the activity, then loads the returned HTML into the view on the UI thread under the
 * posted URL. An IOException is only logged, so the page stays as it was.
 */
package info.zenberex.fwe.purikare;

import android.content.Context;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

// ページ（window.android）からのフォーム送信をアプリのヘッダー・Cookie付きで中継する
public class JsRelay {

    private final MainActivity activity;
    private final XWalkView view;
    private final Map<String, String> extraHeaders;

    public JsRelay(MainActivity activity, XWalkView view, Map<String, String> extraHeaders) {
        this.activity = activity;
        this.view = view;
        this.extraHeaders = extraHeaders;
    }

    @JavascriptInterface
    public void post(final String url, final String params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    for (String key : extraHeaders.keySet()) {
                        conn.addRequestProperty(key, extraHeaders.get(key));
                    }
                    // The cookie and the user agent are read from the activity at call time, so a
                    // session or agent saved after construction is still sent.
                    conn.addRequestProperty("Cookie", activity.GetSavedCookie());
                    String agent = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("USER-AGENT", null);
                    conn.setRequestProperty("User-Agent", agent);
                    conn.setDoOutput(true);

                    OutputStream out = conn.getOutputStream();
                    out.write(params.getBytes("UTF-8"));
                    out.close();

                    // The activity sees the response headers before the body is read, so a session
                    // cookie set by this answer is stored before the page is shown.
                    activity.SaveHeaderData(conn.getHeaderFields());
                    final String html = activity.ReadHTMLData(conn.getInputStream());
                    conn.disconnect();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.load(url, html);
                        }
                    });
                } catch (IOException e) {
                    AppConst.showError("JsRelay post: " + e);
                }
            }
        }).start();
    }
}
