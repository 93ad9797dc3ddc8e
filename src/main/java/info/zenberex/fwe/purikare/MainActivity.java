package info.zenberex.fwe.purikare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import info.zenberex.fwe.purikare.util.IabHelper;
import info.zenberex.fwe.purikare.util.IabResult;
import info.zenberex.fwe.purikare.util.Inventory;
import info.zenberex.fwe.purikare.util.Purchase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * The activity is also the listener for every Tapjoy placement it creates, so one set of callbacks
 * serves the shop, ticket and HP placements.
 */
public class MainActivity extends Activity implements TJPlacementListener, TJPlacementVideoListener {

    /**
     * Holds null once onCreate has run and no ID is stored yet; SaveHeaderData fills it from the
     * first response that carries X-Open-Social-Id and never replaces it after that.
     */
    String social_id = "";
    private SharedPreferences pref;
    public XWalkView mXWalkView = null;
    public XWalkCookieManager mXCookieManager;
    /**
     * A concurrent map, because it is read on the payment thread and in request interception while
     * SaveHeaderData may add the social ID to it.
     */
    private Map<String, String> extraHeaders;

    /**
     * Each player is null when nothing is loaded; StopBGM and StopVoice release a player and set
     * it back to null.
     */
    MediaPlayer BGMPlayer, VoicePlayer;
    /**
     * Name of the file each player has loaded, or "" when none, so a repeated play request for the
     * same file does nothing.
     */
    String nowBGM="", nowVoice="";
    /**
     * Set only by PauseSound, so ResumeSound restarts just the players it paused and not ones the
     * page stopped itself.
     */
    boolean pauseBGM, pauseVoice;

    /**
     * Created while the activity is constructed on the main thread, so work posted to it from
     * background threads runs on the UI thread.
     */
    final Handler handler = new Handler();

    // Image view that shows the loading animation while game pages are loading
    private ImageView loadingView;

    // In-App Billing
    IInAppBillingService mService;
    /**
     * mService stays null until the bind completes; PaymentServerCheck uses it to consume
     * purchases and read SKU details.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    /**
     * Created on the first StartPayment; onActivityResult calls it, so a result may only arrive
     * after a purchase has been started.
     */
    private IabHelper mBillingHelper;
    /**
     * Both IDs are set by StartPayment and read by the billing listeners, SavePayment and the
     * Tapjoy tracking step.
     */
    String PRODUCT_ID ;
    String PAYMENT_ID;

    // Tapjoy
    TJPlacement tjPlacementShop;
    /**
     * Each placement is fetched once Tapjoy connects, and stays null if the connection never
     * succeeds.
     */
    TJPlacement tjPlacementTicket;
    TJPlacement tjPlacementHP;
    /**
     * Event ID taken from the app-api tapjoy show request and sent back to the page with the
     * reward hash.
     */
    String tapjoyEventid;

    /**
     * Order matters here: extraHeaders must be filled before the JS bridge and the sound download
     * receive it, and the cookie manager must exist before any response headers are saved.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // In-App Billinng サービス開始
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // The billing service binds asynchronously, so mService is set later in
        // onServiceConnected.
        bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Preferences
        pref = getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        // 追加送信ヘッダーを設定
        extraHeaders = new ConcurrentHashMap<String, String>();
        extraHeaders.put("X-NOVEL-APPLICATION", "gl");
        extraHeaders.put("X-APPLICATION-VERSION", String.valueOf(getVersionCode(this)));
        // A social ID from an earlier run is sent as a header on every request from the start.
        social_id = pref.getString("X-Open-Social-Id", null);
        if (social_id != null){
            extraHeaders.put("X-Open-Social-Id", social_id);
        }

        // WebViewを取得し、クライアントやブリッジを追加
        mXWalkView = this.findViewById(R.id.xWalkWebView);
        mXWalkView.setResourceClient(new MyResourceClient(mXWalkView));
        // Exposes a JsRelay to page scripts under the name "android"; it shares this activity's
        // extraHeaders map.
        mXWalkView.addJavascriptInterface(new JsRelay(MainActivity.this, mXWalkView, extraHeaders), "android");

        // CookieManagerを取得し、Cookieを受け入れる
        mXCookieManager = new XWalkCookieManager();
        mXCookieManager.setAcceptCookie(true);
        mXCookieManager.setAcceptFileSchemeCookies(true);

        // ユーザエージェント取得＆保存
        // （HttpURLConnection用にセット用にするため）
        SharedPreferences.Editor e = pref.edit();
        // The user agent of a platform WebView is stored so native HttpURLConnection requests
        // identify themselves the same way as the pages.
        e.putString("USER-AGENT", new WebView(this).getSettings().getUserAgentString());
        e.apply();

        // Tapjoy接続
        connectToTapjoy();

        // サウンドリソースが必要な場合はダウンロードしておく
        HTTPFileDownload fileDownload = new HTTPFileDownload(MainActivity.this);
        // The first page is loaded only after the sound download succeeds. A pending purchase
        // backup takes the place of the top page, because PaymentServerCheck then loads the result
        // or top page itself. If the download fails, no page is loaded.
        fileDownload.setOnCallBack(new HTTPFileDownload.CallBackTask() {
            @Override
            public void CallBack(Boolean result) {
                super.CallBack(result);
                AppConst.showLog("HTTPFileDownload : 非同期処理が終了しました。");
                if (result){
                    AppConst.showLog("サウンド読み込み成功");
                    // 購入処理が途中で終わっていれば処理を再開する
                    if (!ResumePayment()){
                        BrowserTop();
                    }
                } else {
                    AppConst.showLog("サウンド読み込み失敗");
                }
            }},
                extraHeaders
        );
        fileDownload.execute(AppConst.getCurrentHost());
    }


    /****************** HTTP通信まわり *****************/
    // レスポンスヘッダーからCookieやソーシャルIDを取得して保存する
    public void SaveHeaderData(Map<String, List<String>> headers){
        AppConst.showLog("ヘッダー: " + headers);
        // Cookieを保存
        if (headers.containsKey("Set-Cookie")) {
            List<String> setCookies = headers.get("Set-Cookie");
            for (String co : setCookies) {
                AppConst.showError("Cookieを保存: " + co);
                // Each Set-Cookie value is stored against the current host, so GetSavedCookie and
                // later requests send it back.
                mXCookieManager.setCookie(AppConst.getCurrentHost(), co);
            }

            // Cookieストアに書き出す
            mXCookieManager.flushCookieStore();

        } else {
            AppConst.showError("Cookieないよ");
        }
        // X-Open-Social-Idがあれば保存、tapjoyにユーザID設定
        if (social_id == null && headers.containsKey("X-Open-Social-Id")){
            social_id = headers.get("X-Open-Social-Id").get(0);
            SharedPreferences.Editor e = pref.edit();
            e.putString("X-Open-Social-Id", social_id);
            e.apply();
            extraHeaders.put("X-Open-Social-Id", social_id);
            // tapjoyにユーザID設定
            Tapjoy.setUserID(social_id);
            AppConst.showLog("ソーシャルID : "+social_id);
        }
    }
    // 保存されたCookieを返す
    public String GetSavedCookie(){
        String cookies = mXCookieManager.getCookie(AppConst.getCurrentHost());
        AppConst.showLog("Cookie読出 : " + cookies);
        return cookies;
    }

    /**
     * Does nothing before the view exists; otherwise loads the game's top page with the extra
     * headers.
     */
    private void BrowserTop(){
        if (mXWalkView != null){
            String url = AppConst.getCurrentHost() + "game/top/index";
            mXWalkView.load(url, null, extraHeaders);
        }
    }

    // バージョンコード取得
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppConst.showError(e.toString());
        }
        return versionCode;
    }


    /******************** Activityまわり *********************/
    @Override
    protected void onStart(){
        super.onStart();
        Tapjoy.onActivityStart(this);
    }
    @Override
    protected void onStop(){
        super.onStop();
        Tapjoy.onActivityStop(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the timers stops page scripts while the activity is hidden; sound is paused too,
        // and onResume undoes both.
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
        PauseSound();
    }
    @Override
    protected  void onResume() {
        super.onResume();
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
        ResumeSound();
    }

    @Override
    protected void onDestroy() {
        // Releases the view, the billing helper, the service binding and both players, so no sound
        // keeps playing after the activity is gone.
        super.onDestroy();
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
        if (mBillingHelper != null) mBillingHelper.dispose();
        mBillingHelper = null;
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }

        StopBGM();
        StopVoice();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mXWalkView != null) {
            mXWalkView.onActivityResult(requestCode, resultCode, data);
        }
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (mXWalkView != null) {
            mXWalkView.onNewIntent(intent);
        }
    }

    /********************* サウンド関連 ********************/
    private void BGMControll(final String action, final String filename){
        if (action.equals("play")){
            // 同じ曲の上書きならなにもしない
            if (!nowBGM.equals(filename)){
                StopBGM();
                if (filename == null){
                    AppConst.showError("エラー：ファイル名がない");
                } else {
                    try {
                        // Sound files are read from the app's private file directory, the same
                        // place HTTPFileDownload is expected to write them.
                        FileInputStream fs = openFileInput(filename);
                        BGMPlayer = new MediaPlayer();
                        BGMPlayer.setDataSource(fs.getFD());
                        // MediaPlayer keeps its own reference to the descriptor, so the stream can
                        // be closed right after setDataSource.
                        fs.close();
                        // Makes the hardware volume keys adjust the music stream while this
                        // activity is in front.
                        setVolumeControlStream(AudioManager.STREAM_MUSIC); // ミュージックボリュームのコントロール
                        BGMPlayer.setLooping(true);
                        BGMPlayer.prepare();
                        BGMPlayer.start();
                        nowBGM = filename;
                        pauseBGM = false;
                        BGMPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                AppConst.showLog("再生終了");
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        BGMPlayer = null;
                        // ファイルがない場合はダウンロードして再生する
                        HTTPFileDownload fileDownload = new HTTPFileDownload( MainActivity.this);
                        fileDownload.setOnCallBack(new HTTPFileDownload.CallBackTask() {
                            @Override
                            public void CallBack(Boolean result) {
                                super.CallBack(result);
                                AppConst.showLog("HTTPFileDownload : 非同期処理が終了しました。");
                                if (result){
                                    AppConst.showLog("サウンド読み込み成功");
                                    File file = getFileStreamPath(filename);
                                    if (file.exists()){
                                        BGMControll(action, filename);
                                    }
                                } else {
                                    AppConst.showLog("サウンド読み込み失敗");
                                }
                            }},
                                extraHeaders
                        );
                        fileDownload.execute(AppConst.getCurrentHost());

                    } catch (IOException e) {
                        AppConst.showError("BGM再生エラー");
                        e.printStackTrace();
                    }
                }
            }
        } else if (action.equals("stop")){
            StopBGM();
        }
    }
    /**
     * Clears nowBGM so the same file can be played again later.
     */
    private void StopBGM(){
        if (BGMPlayer != null) {
            BGMPlayer.stop();
            BGMPlayer.reset();
            BGMPlayer.release();
            BGMPlayer = null;
            nowBGM = "";
            pauseBGM = false;
        }
    }
    /**
     * Same flow as BGMControll but without looping, so a voice plays once.
     */
    private void VoiceControll(final String action, final String filename){
        if (action.equals("play")){
            if (!nowVoice.equals(filename)){
                StopVoice();
                if (filename == null){
                    AppConst.showError("エラー：ファイル名がない");
                } else {
                    try {
                        // 読み込み再生
                        FileInputStream fs = openFileInput(filename);
                        VoicePlayer = new MediaPlayer();
                        VoicePlayer.setDataSource(fs.getFD());
                        fs.close();
                        setVolumeControlStream(AudioManager.STREAM_MUSIC); // ミュージックボリュームのコントロール
                        VoicePlayer.setLooping(false);       // ループ無し
                        VoicePlayer.prepare();
                        VoicePlayer.start();
                        nowVoice = filename;
                        pauseVoice = false;
                        // Clearing nowVoice on completion lets the page replay the same voice
                        // file; without it a second play request would be ignored.
                        VoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                AppConst.showLog("再生終了");
                                nowVoice = "";
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        VoicePlayer = null;
                        // ファイルがない場合はダウンロードして再生する
                        HTTPFileDownload fileDownload = new HTTPFileDownload( MainActivity.this);
                        fileDownload.setOnCallBack(new HTTPFileDownload.CallBackTask() {
                            @Override
                            public void CallBack(Boolean result) {
                                super.CallBack(result);
                                AppConst.showLog("HTTPFileDownload : 非同期処理が終了しました。");
                                if (result){
                                    AppConst.showLog("サウンド読み込み成功");
                                    File file = getFileStreamPath(filename);
                                    if (file.exists()){
                                        VoiceControll(action, filename);
                                    }
                                } else {
                                    AppConst.showLog("サウンド読み込み失敗");
                                }
                            }},
                                extraHeaders
                        );
                        fileDownload.execute(AppConst.getCurrentHost());

                    } catch (IOException e) {
                        AppConst.showError("Voice再生エラー");
                        e.printStackTrace();
                    }
                }
            }
        } else if (action.equals("stop")){
            StopVoice();
        }
    }
    /**
     * Does nothing when no voice player exists.
     */
    private void StopVoice(){
        if (VoicePlayer != null) {
            VoicePlayer.stop();
            VoicePlayer.reset();
            VoicePlayer.release();
            VoicePlayer = null;
            nowVoice = "";
            pauseVoice = false;
        }
    }
    /**
     * Only players that are actually playing get paused and flagged, so ResumeSound will not start
     * a stopped or finished one.
     */
    private void PauseSound(){
        if (BGMPlayer != null && BGMPlayer.isPlaying()){
            BGMPlayer.pause();
            pauseBGM = true;
        }
        if (VoicePlayer != null && VoicePlayer.isPlaying()){
            VoicePlayer.pause();
            pauseVoice = true;
        }
    }
    /**
     * Used on activity resume and after a Tapjoy video ends.
     */
    private void ResumeSound(){
        if (BGMPlayer != null && pauseBGM == true){
            BGMPlayer.start();
            pauseBGM = false;
        }
        if (VoicePlayer != null && pauseVoice == true){
            VoicePlayer.start();
            pauseVoice = false;
        }
    }

    /********************** In App Billing ********************/
    private void StartPayment(String product_id, String payment_id){
        AppConst.showLog("購入処理スタート product_id: "+product_id+" , " +" payment_id: "+payment_id);
        PRODUCT_ID = product_id;
        PAYMENT_ID = payment_id;
        setupBilling();
    }
    /**
     * The first call creates the helper and runs its asynchronous setup, which then queries the
     * inventory. Later calls go straight to the inventory query.
     */
    private void setupBilling() {
        if (mBillingHelper == null) {
            mBillingHelper = new IabHelper(this, "YOUR_LICENSE_PUBLIC_KEY");
            mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    AppConst.showLog("セットアップ完了");
                    if (!result.isSuccess()) {
                        AppConst.showLog("セットアップ失敗");
                    } else if (mBillingHelper != null) {
                        AppConst.showLog("セットアップ成功。購入済みアイテムを取得する");
                        mBillingHelper.queryInventoryAsync(mGotInventoryListener); // 非同期処理。onQueryInventoryFinishedが呼び出される
                    }

                }
            });
        } else {
            mBillingHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }
    /**
     * If an unconsumed purchase of PRODUCT_ID is already owned, it is verified with the server
     * instead of buying again; otherwise the purchase flow starts with request code 11000.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // 購入済みアイテムの取得後に呼び出される
        @Override
        public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
            AppConst.showLog("購入済みアイテムの取得完了");
            if (mBillingHelper != null) {
                if (result.isFailure()) {
                    AppConst.showLog("購入済みアイテムの取得失敗");
                } else {
                    AppConst.showLog("購入済みアイテムの取得成功");
                    Purchase purchase = inventory.getPurchase(PRODUCT_ID);
                    if (purchase != null) {
                        // 購入済み
                        AppConst.showLog("商品を購入済みです。");
                        // 1. 購入アイテム情報の整形
                        Map<String,String> purchaseData = SavePayment(purchase);
                        // 2. サーバーで検証
                        PaymentServerCheck(purchaseData);
                    } else {
                        // 未購入なので購入をリクエスト
                        AppConst.showError("requestBilling");
                        requestBilling(11000);
                    }
                }
            }
        }
    };
    // 購入結果がここに返ってくる
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            AppConst.showLog("購入結果 result:" + result
                    + ", purchase: " + purchase);
            if (mBillingHelper != null) {
                if (result.isFailure()) {
                    // 購入失敗
                    AppConst.showLog("購入失敗");
                } else {
                    // 購入成功後の処理
                    AppConst.showLog("購入成功");
                    if (purchase.getSku().equals(PRODUCT_ID)) {
                        // 1. 購入アイテム情報の整形
                        AppConst.showLog("PRODUCT_ID： "+PRODUCT_ID  );
                        AppConst.showLog("INAPP_PURCHASE_DATA JSON： "+purchase.getOriginalJson()  );
                        Map<String,String> purchaseData = SavePayment(purchase);
                        // 2. サーバーで検証
                        PaymentServerCheck(purchaseData);
                    }
                }
            }
        }
    };

    // GooglePlayに購入リクエストを送る
    protected void requestBilling(int request_code) {
        try {
            // ペイロードは支払IDとソーシャルIDの末尾5文字から作る
            String uid = social_id.substring( social_id.length() -5 );
            String payload = PAYMENT_ID + uid;
            mBillingHelper.launchPurchaseFlow(
                    MainActivity.this, PRODUCT_ID,
                    request_code, mPurchaseFinishedListener, payload);
        } catch (IllegalStateException ex) {
            AppConst.showLog("例外：購入処理中です。");
        }
    }
    // 支払情報をMapにつめて保存する
    private Map<String,String> SavePayment(Purchase purchase){
        // purchase JSONを Base64でエンコードして送る
        String rec_s = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        Map<String, String> purchaseData = new HashMap<String,String>();
        purchaseData.put("orderId",purchase.getOrderId());
        purchaseData.put("signature", purchase.getSignature());
        purchaseData.put("token", purchase.getToken());
        purchaseData.put("receipt", rec_s );
        purchaseData.put("paymentId",PAYMENT_ID);
        purchaseData.put("productId",PRODUCT_ID);
        // サーバーでの照合が成功するまでバックアップとして保存する
        Gson gson = new Gson();
        SharedPreferences.Editor e = pref.edit();
        e.putString("PAYMENT_BACKUP", gson.toJson(purchaseData));
        e.apply();
        return purchaseData;
    }
    // 保存済みの購入データがあればサーバーへ再送する
    private boolean ResumePayment(){
        Gson gson = new Gson();
        Map<String, String> savePurchaseData = gson.fromJson(pref.getString("PAYMENT_BACKUP", null), Map.class);
        if (savePurchaseData != null) {
            PaymentServerCheck(savePurchaseData);
            return true;
        } else return false;
    }
    // 購入データのサーバーへのPOST
    private void PaymentServerCheck(final Map<String,String> purchaseData){
        final String param =
                "receipt="+purchaseData.get("receipt")+
                        "&signature="+purchaseData.get("signature")+
                        "&paymentId="+purchaseData.get("paymentId")+
                        "&status=2";
        final String url = AppConst.getCurrentHost() + "game/shop/callback";

        // Network I/O runs on its own thread because Android forbids it on the main thread; UI
        // work is posted back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL tmpUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) tmpUrl.openConnection();
                    conn.setRequestMethod("POST");
                    // ヘッダー
                    AppConst.showLog("PaymentServerCheck: " + url);
                    // Sends the same extra headers, cookies and user agent as the page requests,
                    // so the server sees the same session.
                    for (String key : extraHeaders.keySet()) {
                        conn.addRequestProperty(key, extraHeaders.get(key));
                    }
                    String cookies = mXCookieManager.getCookie(AppConst.getCurrentHost());
                    conn.addRequestProperty("Cookie", cookies);
                    // ユーザーエージェントも必要
                    String agent = pref.getString("USER-AGENT",null);
                    conn.setRequestProperty("User-Agent",agent);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.connect();

                    // データ送信
                    PrintStream ps = new PrintStream(conn.getOutputStream());
                    ps.print(param);
                    ps.close();

                    // The callback's cookies and social ID are saved like those of any page
                    // response.
                    SaveHeaderData(conn.getHeaderFields());

                    // Success is judged by a response header named Status equal to "200", not by
                    // the HTTP response code.
                    String status = conn.getHeaderField("Status");
                    if (status.equals("200")){
                        // 購入済みアイテムの消費
                        String purchaseToken =  (String)purchaseData.get("token");
                        try {
                            // Consumes the purchase with billing API version 3 using the saved
                            // token, so the same product can be bought again.
                            int response = mService.consumePurchase(3, getPackageName(), purchaseToken);
                            AppConst.showLog("アイテム消費 response："+response);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // レシートサーバーでの照合に成功し、消費したらTapjoyに計測データを送る
                        try {
                            ArrayList<String> skuList = new ArrayList<String>();
                            skuList.add(PRODUCT_ID);
                            Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                            // The first SKU details JSON for PRODUCT_ID is passed to Tapjoy for
                            // purchase tracking. A null service or details list is caught as
                            // NullPointerException, so the result page still loads.
                            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            Tapjoy.trackPurchase(responseList.get(0) ,null,null,null);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // ブラウザ側に結果表示
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();
                                Map<String, String> savePurchaseData = gson.fromJson(pref.getString("PAYMENT_BACKUP", null), Map.class);
                                if (savePurchaseData != null){
                                    SharedPreferences.Editor e = pref.edit();
                                    e.remove("PAYMENT_BACKUP");
                                    e.apply();
                                }
                                // 購入完了画面に遷移
                                String endurl = AppConst.getCurrentHost() + "game/shop/buyfinish";
                                mXWalkView.load(endurl, null, extraHeaders);
                            }
                        });

                    } else {
                        AppConst.showError("レシート認証エラー: " + status);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // トップ画面に遷移
                                BrowserTop();
                            }
                        });
                    }
                    conn.disconnect();

                } catch (MalformedURLException e) {
                    AppConst.showError("MalformedURLException　" + e.toString());
                } catch (ProtocolException e) {
                    AppConst.showError("ProtocolException　" + e.toString());
                } catch (IOException e) {
                    AppConst.showError("IOException　" + e.toString());
                } catch (Exception e) {
                    AppConst.showError("Exception　" + e.toString());
                }
            }
        }).start();
    }
    // 入力ストリームを文字列として読み込む
    public String ReadHTMLData(InputStream stream){
        String htmlStr = "";

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder html_data = new StringBuilder();
            String buffer = reader.readLine();
            String lineSeparator = System.getProperty("line.separator");
            while (buffer != null) {
                html_data.append(buffer);
                html_data.append(lineSeparator);
                buffer = reader.readLine();
            }
            htmlStr = html_data.toString();

        } catch (IOException e) {
            AppConst.showError("IOException　" + e.toString());
        } catch (Exception e) {
            AppConst.showError("Exception　" + e.toString());
        }

        return  htmlStr;
    }


    /************************ 便利メソッド *************************/
    // ウェイト画面Open
    public void LoadingView(boolean show) {
        if (loadingView == null) {
            loadingView = findViewById(R.id.loadingView);
            loadingView.setImageResource(R.drawable.animation_loading);
        }
        AnimationDrawable frameAnimation = (AnimationDrawable) loadingView.getDrawable();

        boolean playing = frameAnimation.isRunning();
        if (show && !playing) {
            frameAnimation.start();
            loadingView.setVisibility(View.VISIBLE);
        } else if(!show && playing){
            frameAnimation.stop();
            loadingView.setVisibility(View.GONE);
        }
    }


    /**************** Tapjoy ***********************/
    void connectToTapjoy(){
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");
        Tapjoy.connect(this.getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                MainActivity.this.onConnectSuccess();
            }
            @Override
            public void onConnectFailure() {
                MainActivity.this.onConnectFailure();
            }
        });
    }

    /**
     * Placements are requested only after a successful connect, so before that all three fields
     * stay null.
     */
    public void onConnectSuccess(){
        AppConst.showLog("Tapjoy SDK connected");
        // ソーシャルIDが分かっていればユーザIDとして設定
        if (social_id != null){
            Tapjoy.setUserID(social_id);
        }
        Tapjoy.setActivity(this);
        TapjoyGetPlacement();
    }
    public void onConnectFailure(){
        AppConst.showError("Tapjoy SDK connect fail");
    }

    /**
     * The shop placement gets only the content listener; the ticket and HP placements also report
     * video events, which drive the rewards.
     */
    void TapjoyGetPlacement(){
        AppConst.showLog("--- Get Placement --");
        tjPlacementShop = Tapjoy.getPlacement("CurrencyShop", this);
        tjPlacementShop.requestContent();

        tjPlacementTicket = Tapjoy.getPlacement("InsufficientTicket", this);
        tjPlacementTicket.setVideoListener(this);
        tjPlacementTicket.requestContent();

        tjPlacementHP = Tapjoy.getPlacement("InsufficientHp", this);
        tjPlacementHP.setVideoListener(this);
        tjPlacementHP.requestContent();
    }

    /**
     * Tells the page that a placement can be shown by calling tapjoy.<name>Show(); for
     * "InsufficientHp" that is "javascript:tapjoy.InsufficientHpShow();". An unknown name or
     * content that is not ready does nothing.
     */
    public void TapjoyCheckContents(String placementName){
        boolean ready = false;
        if (placementName.equals("CurrencyShop")){
            if (tjPlacementShop != null && tjPlacementShop.isContentAvailable() && tjPlacementShop.isContentReady()) ready = true;
        } else if (placementName.equals("InsufficientTicket")){
            if (tjPlacementTicket != null && tjPlacementTicket.isContentAvailable() && tjPlacementTicket.isContentReady()) ready = true;
        }else if (placementName.equals("InsufficientHp")){
            if (tjPlacementHP != null && tjPlacementHP.isContentAvailable() && tjPlacementHP.isContentReady()) ready = true;
        }
        if (ready){
            mXWalkView.load("javascript:tapjoy."+placementName+"Show();", null);
        }
    }
    /**
     * The page's Tapjoy UI is hidden first. Sound is paused only for the ticket and HP video
     * placements, and onVideoComplete resumes it.
     */
    public void TapjoyShowContents(String placementName){
        // 表示する場合は前もって非表示にする
        mXWalkView.load("javascript:javascript:tapjoy.hide();", null);

        if (placementName.equals("CurrencyShop")){
            if (tjPlacementShop != null && tjPlacementShop.isContentAvailable() && tjPlacementShop.isContentReady())
                tjPlacementShop.showContent();
        } else if (placementName.equals("InsufficientTicket")){
            if (tjPlacementTicket != null && tjPlacementTicket.isContentAvailable() && tjPlacementTicket.isContentReady()) {
                // 音楽ポーズ
                PauseSound();
                tjPlacementTicket.showContent();
            }
        }else if (placementName.equals("InsufficientHp")){
            if (tjPlacementHP != null && tjPlacementHP.isContentAvailable() && tjPlacementHP.isContentReady()) {
                // 音楽ポーズ
                PauseSound();
                tjPlacementHP.showContent();
            }
        }
    }
    /**
     * Hashes social ID, placement name, event ID and the fixed secret joined by ":" and passes all
     * three plus the hash to the page function tapjoy.get<name>, for example
     * tapjoy.getInsufficientHp('id','7','hash').
     */
    void TapjoyGetRewards(String type){
        String base = social_id + ":" + type + ":" + tapjoyEventid + ":"+ "YOUR_TAPJOY_SECRET";
        String hash = CreateToken(base);
        String javascript = "javascript:tapjoy.get"+type+"('"+social_id+"','"+tapjoyEventid+"','"+hash+"')";
        AppConst.showLog(javascript);
        mXWalkView.load(javascript, null);
    }

    // MD5ハッシュを16進文字列で返す
    String CreateToken(String string){
        String token="";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] result;
            md.update(string.getBytes());
            result = md.digest();

            int[] iresult = new int[result.length];
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < result.length; i++){
                // Masking with 0xff turns a signed byte such as -1 into 255, which prints as "ff".
                iresult[i] = result[i] & 0xff;
                // Values up to 15 get a leading zero, so 10 prints as "0a" and every byte takes
                // two characters.
                if(iresult[i] <= 0xf) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(iresult[i]));
            }
            token = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return token;
    }

    /******************** Tapjoy Listener ********************/
    @Override
    public void onRequestSuccess(TJPlacement placement) {
        AppConst.showLog("onRequestSuccess for placement " + placement.getName());
    }
    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        AppConst.showError("onRequestFailure for placement " + placement.getName() + " -- error: " + error.message);
    }
    @Override
    public void onContentReady(TJPlacement placement) {
        AppConst.showLog("onContentReady for placement " + placement.getName());
    }
    @Override
    public void onContentShow(TJPlacement placement) {
        AppConst.showLog("onContentShow for placement " + placement.getName());
    }
    @Override
    public void onContentDismiss(TJPlacement placement) {
        // Content is requested again when dismissed, so the placement can be shown again later.
        AppConst.showLog("onContentDismiss for placement " + placement.getName());
        placement.requestContent();
    }
    /** Override to handle the TJAction. */
    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        request.completed();
    }
    /** Override to handle the TJAction. */
    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        request.completed();
    }

    /******************** Tapjoy Video Listener ********************/
    @Override
    public void onVideoStart(TJPlacement placement) {
        AppConst.showLog("Video has started has started for: " + placement.getName());
    }
    @Override
    public void onVideoError(TJPlacement placement, String errorMessage) {
        AppConst.showLog("Video error: " + errorMessage + " for " + placement.getName());
    }
    @Override
    public void onVideoComplete(TJPlacement placement) {
        AppConst.showLog("Video has completed for: " + placement.getName());
        ResumeSound();
        TapjoyGetRewards(placement.getName());
    }




    /************************** Debug用メソッド ****************************/
    private void Debug_ChangeHostURL(){
        // AppConstのHOSTを変更する
        int resId = getResources().getIdentifier("button1", "id", getPackageName());
        Button btn = findViewById(resId);

        AppConst.changeCurrentHost(btn);
    }

    /**
     * Moves one step back or forward in the page history only when that direction is available.
     */
    private void Debug_BrowserBack(){
        if (mXWalkView.getNavigationHistory().canGoBack()) {
            mXWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
        }
    }
    private void Debug_BrowserForward(){
        if (mXWalkView.getNavigationHistory().canGoForward()) {
            mXWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
        }
    }
    private void Debug_BrowserReload(){
        mXWalkView.reload(XWalkView.RELOAD_NORMAL);
    }

    /************************ ResourceClient ************************/
    class MyResourceClient extends XWalkResourceClient {
        MyResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            // The spinner shows only for pages on the current host outside /assets/, the same
            // requests shouldInterceptLoadRequest handles.
            if (url.contains(AppConst.getCurrentHost()) && !url.contains("/assets/")) {
                LoadingView(true);
            }
            super.onLoadStarted(view, url);
        }
        @Override
        public void onLoadFinished(XWalkView view, String url) {
                if (url.contains(AppConst.getCurrentHost()) && !url.contains("/assets/")) {
                    LoadingView(false);
                }
                super.onLoadFinished(view, url);
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            LoadingView(false);
            final String url = failingUrl;
            if (!url.contains("app-api://") && !url.contains("external-url://")) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("通信エラー")
                        .setMessage("通信に失敗しました。\n少し時間を置いてから通信環境の良い場所で「リトライ」をするか、「タイトル」に戻ってください。")
                        .setCancelable(false)
                        .setPositiveButton("タイトル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                BrowserTop();
                            }
                        })
                        .setNegativeButton("リトライ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                mXWalkView.load(url, null, extraHeaders);
                            }
                        })
                        .show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            boolean ret = false;

            AppConst.showLog("shouldOverrideUrlLoading: " + url);
            String str = "";
            if (url.contains("app-api://")) {
                str = url.substring("app-api://".length());
                AppConst.showLog("アプリ連携： " + str);

                final String[] params = str.split(",",0);
                ret = true;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (params[0]) {
                            case "payment":
                                    // Steps the web view back one history entry when it can,
                                    // before starting billing with the product and payment IDs.
                                    if (mXWalkView.getNavigationHistory().canGoBack()) {
                                        mXWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
                                    }
                                MainActivity.this.StartPayment(params[1], params[2]);
                                break;
                            case "bgm":
                                String filename = null;
                                if ( params.length >= 3) filename = params[2];
                                BGMControll(params[1], filename);
                                break;
                            case "voice":
                                filename = null;
                                if ( params.length >= 3) filename = params[2];
                                VoiceControll(params[1], filename);
                                break;
                            case "tapjoy":
                                if (params[1].equals("check")){
                                    TapjoyCheckContents(params[2]);
                                } else if (params[1].equals("show")) {
                                    // The optional fourth part is the Tapjoy event ID; without it
                                    // "0" is used in the reward hash.
                                    if ( params.length > 3 ) tapjoyEventid = params[3];
                                    else tapjoyEventid = "0";
                                    TapjoyShowContents(params[2]);
                                }
                                break;
                        }
                    }
                });
            } else if (url.contains("external-url://")) {
                // 外部ブラウザを参照
                str = url.substring("external-url://".length());
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                    // Tries a specific browser activity first; when it is not installed, any app
                    // that can view the URL is used.
                    intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Chromeブラウザがみつからない場合は他ブラウザで
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ret = true;
            }
            return ret;
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            WebResourceResponse ret = null;

            // assets配下へのリクエストにはヘッダー追加しない
            if (url.startsWith(AppConst.getCurrentHost()) && !url.contains("/assets/")) {
                try {
                    URL tmpUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) tmpUrl.openConnection();
                    AppConst.showLog("shouldInterceptLoadRequest 2: " + url);
                    // 拡張ヘッダーを追加
                    for (String key : extraHeaders.keySet()) {
                        conn.addRequestProperty(key, extraHeaders.get(key));
                    }

                    // XWalkCookieManagerで保存しているCookieを追加
                    String cookies = mXCookieManager.getCookie(AppConst.getCurrentHost());
                    conn.addRequestProperty("Cookie", cookies);
                    AppConst.showLog("Cookieを追加: " + cookies);
                    // ユーザーエージェントも必要
                    String agent = pref.getString("USER-AGENT",null);
                    conn.setRequestProperty("User-Agent",agent);

                    conn.connect();

                    // ヘッダー取得
                    SaveHeaderData(conn.getHeaderFields());

                    String mime="text/html";
                    String enc = conn.getContentEncoding();
                    ret = new WebResourceResponse(mime, enc, conn.getInputStream());

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Hides the spinner after a handled request whether or not the fetch succeeded;
                // runOnUiThread is used because this callback may run off the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView(false);
                    }
                });
            }
            return ret;
        }


    }
}
