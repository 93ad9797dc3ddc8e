/*
 * Robolectric tests that start the main activity through the WithDevice fixture against a stub
 * game server that records every request. They open URLs through the device and assert on recorded
 * headers, the log, preferences, cookies, dialogs and started intents. The tests also check the
 * shadow application's bound services across the activity lifecycle.
 */
package info.zenberex.fwe.purikare;

import static info.zenberex.fwe.purikare.Device.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import stubs.GameServer;

public class MainActivityTest extends WithDevice {

    /**
     * Returns the latest recorded request with exactly this request line, or null if there is
     * none. Later matches overwrite earlier ones, so after two starts it gives the second.
     */
    private GameServer.Request last(String line) {
        GameServer.Request found = null;
        for (GameServer.Request request : device.server.requests) {
            if (request.line.equals(line)) found = request;
        }
        return found;
    }

    @Test
    public void startBindsBillingDownloadsSoundAndLoadsTopPage() {
        MainActivity activity = device.start();
        assertTrue(activity.findViewById(R.id.xWalkWebView) instanceof XWalkView);
        // Billing is bound on start, and the activity keeps the same connection that the shadow
        // application saw.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(activity.mServiceConn));
        assertTrue(activity.mService != null);
        assertTrue(logged("Tapjoy SDK connected"));
        // The first listed sound is on disk, which shows the download task finished before start
        // returned.
        assertTrue(activity.getFileStreamPath(GameServer.SOUNDS.get(0)).exists());

        GameServer.Request top = last("GET /game/top/index");
        assertEquals("gl", top.headers.get("x-novel-application"));
        assertEquals("1", top.headers.get("x-application-version"));
        String agent = activity.getSharedPreferences("user_pref", 0).getString("USER-AGENT", null);
        // The top page was sent with the user agent saved in preferences, the same value JsRelay
        // reads for posts.
        assertTrue(agent != null && agent.equals(top.headers.get("user-agent")));
        assertTrue(logged("page " + device.server.host() + "game/top/index"));
    }

    @Test
    public void gamePagesCarryCookieAndSocialIdAndShowLoading() throws Exception {
        MainActivity activity = device.start();
        SharedPreferences pref = activity.getSharedPreferences("user_pref", 0);
        String socialId = pref.getString("X-Open-Social-Id", null);
        // The social id is stored as five or more digits, and the server's cookie begins with
        // session=.
        assertTrue(socialId.matches("\\d{5,}"));
        assertTrue(logged("user id " + socialId));
        String cookie = CookieManager.getInstance().getCookie(device.server.host());
        assertTrue(cookie.startsWith("session="));

        View loading = activity.findViewById(R.id.loadingView);
        List<Integer> shown = new ArrayList<>();
        // The hook samples the loading view as each request arrives: it is visible while a game
        // page is fetched and gone for the sound list path.
        device.server.onRequest = () -> shown.add(loading.getVisibility());
        device.open(device.server.host() + "game/mypage");
        device.open(device.server.host() + "assets/sound/list.txt");
        assertEquals(List.of(View.VISIBLE, View.GONE), shown);
        assertEquals(View.GONE, loading.getVisibility());

        GameServer.Request page = last("GET /game/mypage");
        assertEquals(cookie, page.headers.get("cookie"));
        assertEquals(socialId, page.headers.get("x-open-social-id"));

        // a second start sends the saved id at once
        device.start();
        assertEquals(socialId, last("GET /game/top/index").headers.get("x-open-social-id"));
    }

    @Test
    public void pagesInterceptedTogetherEachGetTheirOwnAnswer() throws Exception {
        MainActivity activity = device.start();
        // The resource client is called directly from two pool threads, so both requests are in
        // flight at once.
        XWalkResourceClient client = activity.new MyResourceClient(activity.mXWalkView);
        CountDownLatch both = new CountDownLatch(2);
        // Each request waits on the latch until the other has arrived, so the server holds both
        // open together. Answers crossed between the threads would show up as the wrong heading.
        device.server.onRequest = () -> {
            both.countDown();
            try {
                both.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> pages = new ArrayList<>();
        for (String path : new String[] {"game/a", "game/b"}) {
            pages.add(pool.submit(() -> new String(client.shouldInterceptLoadRequest(activity.mXWalkView,
                    device.server.host() + path).getData().readAllBytes())));
        }
        assertTrue(pages.get(0).get().contains("<h1>game/a</h1>"));
        assertTrue(pages.get(1).get().contains("<h1>game/b</h1>"));
        pool.shutdown();
    }

    @Test
    public void loadErrorOffersTitleAndRetry() throws Exception {
        device.start();
        // This address is not served by the stub, so loading it fails and raises the error dialog.
        String failing = "http://localhost:9/game/x";
        device.open(failing);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信エラー", shadowOf(dialog).getTitle().toString());

        int tops = device.server.requests.size();
        // The positive button reloads the top page, seen as the first request recorded after the
        // count taken before the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals("GET /game/top/index", device.server.requests.get(tops).line);

        ShadowLog.clear();
        device.open(failing);
        // The log was cleared before this second failure, so the load error entry checked next
        // comes from it; the dialog is still showing afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertTrue(logged("load error " + failing));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void soundAndTimersFollowTheAppAndClosingUnbindsBilling() throws Exception {
        MainActivity activity = device.start();
        device.open("app-api://bgm,play,bgm_title.wav");
        device.open("app-api://voice,play,voice_hello.wav");
        // Pausing stops both players and the view's timers, and resuming restarts both.
        device.controller.pause();
        assertFalse(activity.BGMPlayer.isPlaying() || activity.VoicePlayer.isPlaying());
        assertTrue(logged("pauseTimers"));
        device.controller.resume();
        assertTrue(activity.BGMPlayer.isPlaying() && activity.VoicePlayer.isPlaying());
        assertTrue(logged("resumeTimers"));

        // Running the activity through stop and destroy releases both players and unbinds billing
        // with the connection bound at start.
        device.controller.pause().stop().destroy();
        assertTrue(activity.BGMPlayer == null && activity.VoicePlayer == null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(activity.mServiceConn));
    }

    @Test
    public void externalLinkOpensChromeElseAnyBrowser() throws Exception {
        MainActivity activity = device.start();
        device.open("external-url://http://example.org/");
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals(Device.CHROME, chrome.getComponent());
        assertEquals("http://example.org/", chrome.getDataString());

        // Once the preferred browser component is removed from the package manager, the link falls
        // back to a plain view intent with no component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(Device.CHROME);
        device.open("external-url://http://example.org/");
        Intent any = shadowOf(activity).getNextStartedActivity();
        assertNull(any.getComponent());
        assertEquals(Intent.ACTION_VIEW, any.getAction());
        assertEquals("http://example.org/", any.getDataString());
    }

    @Test
    public void pageFormIsPostedWithTheAppsHeadersAndShown() throws Exception {
        MainActivity activity = device.start();
        String saved = activity.GetSavedCookie();
        String url = device.server.host() + "game/mypage/edit";
        // The javascript: URL calls the relay bound as window.android, so the form travels through
        // JsRelay instead of the view's own loader.
        device.open("javascript:android.post('" + url + "','name=abc&x=1')");
        GameServer.Request post = last("POST /game/mypage/edit");
        assertEquals("abc", post.fields.get("name"));
        assertEquals("1", post.fields.get("x"));
        assertEquals("gl", post.headers.get("x-novel-application"));
        assertEquals(saved, post.headers.get("cookie"));
        assertTrue(post.headers.get("user-agent") != null);
        // The log shows that the answer was loaded under the posted URL and that the server echoed
        // both fields.
        assertTrue(logged("page " + url + " (") && logged("<li>name=abc</li><li>x=1</li>"));

        // with no cookie sent, the answer's new session is saved
        CookieManager.getInstance().removeAllCookies(null);
        device.open("javascript:android.post('" + url + "','name=abc')");
        assertTrue(activity.GetSavedCookie().startsWith("session="));

        // A post to an unreachable address only logs the relay's error and loads no page.
        device.open("javascript:android.post('http://localhost:9/game/x','name=abc')");
        assertTrue(logged("JsRelay post"));
        assertFalse(logged("page http://localhost:9"));
    }
}
