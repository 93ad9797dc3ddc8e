// Run by AppLauncher: starts the device and the app, then reads stdin. Each line is an address that
// the page opens, `pause` or `resume`, or the name of a button of the dialog on screen; after each
// line it prints the dialog shown and the activities that the app started. End of input closes it.
package info.zenberex.fwe.purikare;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Button;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppSession {

    private AlertDialog shown;
    private String sound = "";

    @Test
    public void run() throws Exception {
        Device device;
        try {
            device = new Device(8080);
        } catch (IOException busy) {
            device = new Device(0);
        }
        System.out.println("> game server at " + device.server.host());
        device.start();
        report(device);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            System.out.println("> " + line);
            Button button = button(line);
            if (line.isEmpty()) {
                continue;
            } else if (line.equals("pause")) {
                device.controller.pause();
            } else if (line.equals("resume")) {
                device.controller.resume();
            } else if (button != null) {
                button.performClick();
            } else {
                device.open(line);
            }
            device.settle();
            report(device);
        }
        device.close();
        System.out.println("> closed");
    }

    private Button button(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && name.contentEquals(button.getText())) return button;
        }
        return null;
    }

    private static String player(String name, String file, MediaPlayer player) {
        if (player == null) return "";
        return " " + name + " " + file + (player.isPlaying() ? " playing" : " paused") + (player.isLooping() ? " looping;" : ";");
    }

    private void report(Device device) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && dialog != shown) {
            shown = dialog;
            System.out.println("> dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        MainActivity app = device.activity;
        String now = player("BGM", app.nowBGM, app.BGMPlayer) + player("voice", app.nowVoice, app.VoicePlayer);
        if (!now.equals(sound)) System.out.println("> sound:" + (now.isEmpty() ? " none" : now));
        sound = now;
        for (Intent started; (started = shadowOf(device.activity).getNextStartedActivity()) != null; ) {
            System.out.println("> started activity: " + started + " " + started.getDataString());
        }
    }
}
