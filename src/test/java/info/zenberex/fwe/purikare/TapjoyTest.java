/*
 * Tests the app's Tapjoy handling by opening app-api addresses through Device and searching the
 * Robolectric log with logged for lines that the Tapjoy and XWalkView stubs print, such as a
 * placement's "content shown" or a script sent back to the page. WithDevice gives each test a
 * fresh Device, and start() must run before open so that device.activity is set.
 */
package info.zenberex.fwe.purikare;

import static info.zenberex.fwe.purikare.Device.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.math.BigInteger;
import java.security.MessageDigest;
import org.junit.Test;

public class TapjoyTest extends WithDevice {

    @Test
    public void checkAsksThePageToShowAReadyPlacement() throws Exception {
        device.start();
        device.open("app-api://tapjoy,check,CurrencyShop");
        assertTrue(logged("script javascript:tapjoy.CurrencyShopShow();"));
    }

    @Test
    public void placementsAskedForBeforeTheAdServiceConnectsAreNotShown() throws Exception {
        MainActivity activity = device.start();
        // Clearing both placement fields after start() leaves the activity with no placements, and
        // the assertion below then requires that neither request logs anything.
        activity.tjPlacementShop = activity.tjPlacementHP = null;
        device.open("app-api://tapjoy,check,CurrencyShop");
        device.open("app-api://tapjoy,show,InsufficientHp");
        // logged matches substrings, so "content shown" catches the showing of any placement.
        assertFalse(logged("CurrencyShopShow") || logged("content shown"));
    }

    @Test
    public void videoPlacementRewardsWithTokenAndResumesSound() throws Exception {
        MainActivity activity = device.start();
        device.open("app-api://bgm,play,bgm_title.wav");
        device.open("app-api://tapjoy,show,InsufficientHp");
        assertTrue(logged("content shown InsufficientHp"));
        // The TJPlacement stub calls onVideoStart and onVideoComplete synchronously inside
        // showContent, so this checks that the BGM is playing again once the video has ended.
        assertTrue(activity.BGMPlayer.isPlaying());

        String id = activity.social_id;
        byte[] md5 = MessageDigest.getInstance("MD5").digest((id + ":InsufficientHp:0:YOUR_TAPJOY_SECRET").getBytes());
        // The token is the MD5 of "id:InsufficientHp:0:YOUR_TAPJOY_SECRET" as 32 lowercase hex
        // digits; the %032x pattern keeps the leading zeros that BigInteger's value would drop.
        String token = String.format("%032x", new BigInteger(1, md5));
        assertTrue(logged("script javascript:tapjoy.getInsufficientHp('" + id + "','0','" + token + "')"));
        // The stub's showContent sets ready to false, so true here means the placement's content
        // was requested again after it was shown.
        assertTrue(activity.tjPlacementHP.isContentReady());
    }

    @Test
    public void actionRequestsBringTheAppToTheFrontAndComplete() {
        MainActivity activity = device.start();
        int[] completed = {0};
        activity.onPurchaseRequest(activity.tjPlacementShop, () -> completed[0]++, "gem100");
        activity.onRewardRequest(activity.tjPlacementShop, () -> completed[0]++, "hp", 1);
        assertEquals(2, completed[0]);
        // getNextStartedActivity returns started intents in order, so there must be one
        // MainActivity start with CLEAR_TOP and SINGLE_TOP for each of the two requests; if a
        // start is missing, the call gives null and getComponent fails.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        }
    }
}
