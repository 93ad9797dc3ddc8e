// The device around the app, for the launcher and the tests: the game-server stand-in at the app's
// host setting, the Play Store stand-in for the billing bind, Chrome and a browser installed, media
// info for any sound (the device's decoder), and MainActivity launched in Robolectric.
package info.zenberex.fwe.purikare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import stubs.GameServer;
import stubs.PlayStore;

public class Device {

    public static final ComponentName CHROME =
            new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
    public static final ComponentName BROWSER =
            new ComponentName("com.android.browser", "com.android.browser.Browser");
    public final GameServer server;
    public final PlayStore store = new PlayStore();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public Device(int port) throws IOException {
        server = new GameServer(port);
        System.setProperty("purikare.host", server.host());
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PlayStore"), store);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        for (ComponentName browser : new ComponentName[] {CHROME, BROWSER}) {
            packages.addActivityIfNotPresent(browser);
            packages.addIntentFilterForActivity(browser, view);
        }
        packages.addActivityIfNotPresent(PlayStore.SCREEN);
    }

    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** The page opens an address; a purchase screen that it leads to is answered by the Play Store. */
    public void open(String url) throws Exception {
        activity.mXWalkView.load(url, null);
        settle();
        if (store.answer(activity)) settle();
    }

    /** Runs the main looper until the app is quiet: no request at the server and no new log line for a while. */
    public void settle() {
        int quiet = 0;
        int logs = -1;
        for (long end = System.currentTimeMillis() + 10000; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = ShadowLog.getLogs().size();
            quiet = now == logs && server.busy.get() == 0 ? quiet + 1 : 0;
            logs = now;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() {
        if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        server.stop();
    }

    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }
}
