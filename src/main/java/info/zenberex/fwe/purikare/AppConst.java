/*
 * Keeps the log tag and a rotating choice of game server read from the purikare.host system
 * property; getCurrentHost and changeCurrentHost share the static hostIndex.
 */
package info.zenberex.fwe.purikare;

import android.util.Log;
import android.widget.Button;

public class AppConst {

    static final String TAG = "purikare";

    // ゲームサーバーの候補（システムプロパティ purikare.host にカンマ区切りで指定）
    private static int hostIndex = 0;

    private static String[] hosts() {
        return System.getProperty("purikare.host", "http://localhost:8080/").split(",");
    }

    // 現在のホスト（末尾は /）
    public static String getCurrentHost() {
        String[] hosts = hosts();
        // The modulo keeps the index in range even if the property now lists fewer hosts than when
        // the index was last advanced.
        return hosts[hostIndex % hosts.length];
    }

    // 次のホストに切り替えてボタンに表示する
    public static void changeCurrentHost(Button button) {
        hostIndex = (hostIndex + 1) % hosts().length;
        if (button != null) {
            button.setText(getCurrentHost());
        }
    }

    public static void showLog(String message) {
        Log.d(TAG, message);
    }

    public static void showError(String message) {
        Log.e(TAG, message);
    }
}
