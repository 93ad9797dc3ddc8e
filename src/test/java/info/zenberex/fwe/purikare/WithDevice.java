package info.zenberex.fwe.purikare;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test runs the app on the device that the launcher plays, with the game server on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithDevice {

    protected Device device;

    @Before
    public void startDevice() throws Exception {
        // Port 0 lets the server take any free port, so tests never clash with a running launcher.
        device = new Device(0);
    }

    @After
    public void closeDevice() {
        device.close();
    }
}
