/*
 * Checks the sound download at start and BGM and voice playback driven by app-api URLs, reading
 * the activity's players and the stub server's request log.
 */
package info.zenberex.fwe.purikare;

import static info.zenberex.fwe.purikare.Device.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.GameServer;

public class SoundTest extends WithDevice {

    /**
     * Counts fetches of individual sound files, leaving out the list itself, so a second start can
     * be shown to fetch nothing new.
     */
    private long soundFetches() {
        return device.server.requests.stream()
                .filter(request -> request.line.startsWith("GET /assets/sound/") && !request.line.endsWith("list.txt")).count();
    }

    @Test
    public void startDownloadsTheListedSoundsOnce() {
        MainActivity activity = device.start();
        for (String name : GameServer.SOUNDS) {
            // Each listed file is saved with content, not merely created.
            assertTrue(name, activity.getFileStreamPath(name).length() > 44);
        }
        assertEquals(GameServer.SOUNDS.size(), soundFetches());
        assertTrue(device.server.requests.stream().allMatch(request -> "gl".equals(request.headers.get("x-novel-application"))));

        device.start();
        // The count is unchanged after a restart because the download task skips existing files.
        assertEquals(GameServer.SOUNDS.size(), soundFetches());
    }

    @Test
    public void bgmPlaysLoopingOnceAndStops() throws Exception {
        MainActivity activity = device.start();
        device.open("app-api://bgm,play,bgm_title.wav");
        MediaPlayer bgm = activity.BGMPlayer;
        assertTrue(bgm.isPlaying() && bgm.isLooping());
        device.open("app-api://bgm,play,bgm_title.wav");
        // Playing the same name again keeps the same player instead of restarting it.
        assertSame(bgm, activity.BGMPlayer);

        device.open("app-api://bgm,play,bgm_battle.wav");
        assertEquals("bgm_battle.wav", activity.nowBGM);
        device.open("app-api://bgm,stop");
        assertNull(activity.BGMPlayer);
        // Stopping releases the player and resets nowBGM to empty; play with no name logs an error
        // and starts nothing.
        assertEquals("", activity.nowBGM);

        device.open("app-api://bgm,play");
        assertTrue(logged("エラー：ファイル名がない"));
        assertNull(activity.BGMPlayer);
    }

    @Test
    public void voicePlaysOnceAndAMissingFileIsDownloadedFirst() throws Exception {
        MainActivity activity = device.start();
        activity.deleteFile("voice_hello.wav");
        // The voice file was deleted first, so playback must fetch it again before the player
        // starts.
        device.open("app-api://voice,play,voice_hello.wav");
        assertTrue(activity.getFileStreamPath("voice_hello.wav").exists());
        assertTrue(activity.VoicePlayer.isPlaying());
        assertFalse(activity.VoicePlayer.isLooping());
        device.open("app-api://voice,stop");
        assertNull(activity.VoicePlayer);
    }

    @Test
    public void finishedVoicePlaysAgainAndTheOldPlayerIsReleased() throws Exception {
        MainActivity activity = device.start();
        device.open("app-api://voice,play,voice_hello.wav");
        MediaPlayer first = activity.VoicePlayer;
        // Advancing the main looper two seconds lets the first playback finish, as the next assert
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(first.isPlaying());
        device.open("app-api://voice,play,voice_hello.wav");
        assertTrue(activity.VoicePlayer.isPlaying());
        // Replaying creates a new player and releases the finished one, whose shadow state is END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void unreachableServerSavesNothingAndLoadsNoPage() {
        // With the server stopped, the download fails, no file is left behind, and no page is
        // loaded.
        device.server.stop();
        MainActivity activity = device.start();
        assertTrue(logged("サウンド読み込み失敗"));
        assertEquals(0, activity.fileList().length);
        assertFalse(logged("page "));
    }
}
