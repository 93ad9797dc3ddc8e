/*
 * Fetches a newline-separated list of sound file names from the host passed to execute. It then
 * saves each listed file that is not already among the app's private files, and every request
 * carries the same headers. The Boolean outcome reaches the callback on the main thread through
 * onPostExecute. setOnCallBack must run before execute, because read iterates the headers map.
 */
package info.zenberex.fwe.purikare;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

// サウンドリソースのダウンロード：<host>assets/sound/list.txt に並ぶファイルのうち、まだないものを保存する
public class HTTPFileDownload extends AsyncTask<String, Void, Boolean> {

    // 終了時に呼ばれるコールバック（メインスレッド）
    public static class CallBackTask {
        public void CallBack(Boolean result) {
        }
    }

    private final Context context;
    private CallBackTask callBack;
    private Map<String, String> headers;

    public HTTPFileDownload(Context context) {
        this.context = context;
    }

    public void setOnCallBack(CallBackTask callBack, Map<String, String> headers) {
        this.callBack = callBack;
        this.headers = headers;
    }

    @Override
    protected Boolean doInBackground(String... hosts) {
        String base = hosts[0] + "assets/sound/";
        String name = null;
        try {
            String list = new String(read(base + "list.txt"), "UTF-8");
            for (String line : list.split("\n")) {
                name = line.trim();
                // Blank lines are skipped, and a file that already exists is never fetched again,
                // so a second run downloads only what is still missing.
                if (name.isEmpty() || context.getFileStreamPath(name).exists()) continue;
                byte[] data = read(base + name);
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                out.write(data);
                out.close();
                AppConst.showLog("ダウンロード: " + name + " (" + data.length + " bytes)");
            }
            return true;
        } catch (Exception e) {
            AppConst.showError("ダウンロード失敗: " + name + " " + e);
            // On failure the file being handled is deleted, so a partial write cannot pass the
            // exists check on a later run. name is still null when the list itself could not be
            // read.
            if (name != null) context.deleteFile(name);
            return false;
        }
    }

    private byte[] read(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        for (String key : headers.keySet()) {
            conn.addRequestProperty(key, headers.get(key));
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        in.close();
        return data.toByteArray();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callBack != null) callBack.CallBack(result);
    }
}
