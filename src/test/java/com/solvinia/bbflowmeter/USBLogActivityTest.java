/*
 * Checks USBLogActivity on a connected meter: naming a log, the three commands a start writes one
 * after another as each is acknowledged, the stop command, refusals, timeouts with retries, and
 * that a closed screen stops reacting. The @Before method leaves every test on a log screen that
 * has seen no status for 10 s and so reports logging inactive. Each reply goes through
 * MeterStandIn.send followed by an idle of the main looper, and lastCommand reads the last bytes
 * the app wrote.
 */
package com.solvinia.bbflowmeter;

import static com.solvinia.bbflowmeter.Screens.ADDRESS;
import static com.solvinia.bbflowmeter.Screens.answerDialog;
import static com.solvinia.bbflowmeter.Screens.next;
import static com.solvinia.bbflowmeter.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class USBLogActivityTest {

    private final MeterStandIn meter = new MeterStandIn(ADDRESS);
    private ActivityController<USBLogActivity> screen;
    private USBLogActivity usbLog;

    /** The log screen on a connected meter, once no status came in its first 10 s. */
    @Before
    public void openInactiveLog() {
        // The log screen runs on the link that was opened for the main screen.
        screen = Screens.openUsbLog(Screens.connect(meter));
        usbLog = screen.get();
        assertEquals(ADDRESS, text(usbLog, R.id.tvDeviceName));
        // Ten seconds pass with no status message from the meter, which turns the status box to
        // inactive.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(status().contains("Logging is inactive."));
    }

    private String status() {
        return text(usbLog, R.id.tv_log_status_box);
    }

    private void reply(String message) {
        meter.send(message);
        ShadowLooper.idleMainLooper();
    }

    private void nameLog(String name) {
        usbLog.findViewById(R.id.tv_log_name).performClick();
        answerDialog(name);
    }

    @Test
    public void startSendsTheThreeCommandsAndStopEndsTheLog() {
        nameLog("LOG1");
        // The screen adds .csv to the name it shows, but the commands carry the name without it.
        assertEquals("LOG1.csv", text(usbLog, R.id.tv_log_name));
        // A typed digit is checked where it goes, and Set with no number typed keeps the duration
        // and frequency as they were.
        usbLog.findViewById(R.id.tv_log_duration).performClick();
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        input.setText("7000");
        input.getText().insert(0, "1");
        assertEquals("17000", input.getText().toString());
        input.setText("6000");
        input.getText().insert(0, "7");
        // The same insert at the front is kept before 7000 but dropped before 6000, so 17000 is
        // accepted where 76000 is not.
        assertEquals("6000", input.getText().toString());
        answerDialog("");
        usbLog.findViewById(R.id.tv_log_frequency).performClick();
        answerDialog("");
        usbLog.findViewById(R.id.btn_log_action).performClick();
        // Each later command is written only after the *OKA reply to the one before it.
        assertEquals("LB00000000LOG1", meter.lastCommand());
        reply("*OKA");
        // The second command is TS, then the current year as four hex digits, then ten more hex
        // digits.
        assertTrue(meter.lastCommand().matches(
                String.format("TS%04X[0-9A-F]{10}", Calendar.getInstance().get(Calendar.YEAR))));
        reply("*OKA");
        assertEquals("LO0001", meter.lastCommand());
        reply("*OKA");
        // After the third *OKA, a status message naming LOG1 switches the screen to active logging
        // and the button to stop.
        reply("*USA001E0078LOG1");
        assertTrue(status().contains("Logging is active."));
        assertTrue(status().contains("LOG1.csv scheduled to stop in 90 minutes."));
        assertEquals("STOP USB LOGGING", text(usbLog, R.id.btn_log_action));

        usbLog.findViewById(R.id.btn_log_action).performClick();
        // Stop writes LE followed by the log name.
        assertEquals("LELOG1", meter.lastCommand());
    }

    @Test
    public void startIsRefusedNakedOrRetriedUntilFailure() {
        String before = meter.lastCommand();
        // With no name set, Start writes nothing and states why.
        usbLog.findViewById(R.id.btn_log_action).performClick();
        assertEquals("Must give a filename for the log.\r\n", status());
        assertEquals(before, meter.lastCommand());

        nameLog("LOG1");
        usbLog.findViewById(R.id.btn_log_action).performClick();
        // A NAK to the first command ends the start and sets logging back to inactive.
        reply("*OKN");
        assertTrue(status().endsWith("Start Command 1 NAKed.\r\nLogging is inactive.\r\n"));

        usbLog.findViewById(R.id.btn_log_action).performClick();
        // Three retries, 3 s apart, and then the failure.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // split with limit -1 keeps trailing empty parts, so its length minus one counts the retry
        // lines: one each at 3, 6 and 9 s.
        assertEquals(3, status().split("Command timed out. Retrying...", -1).length - 1);
        assertFalse(status().contains("Command Failure"));
        // The last write is still the first command, so nothing else was sent in between.
        assertEquals("LB00000000LOG1", meter.lastCommand());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Three more seconds bring the fourth timeout at 12 s, which is reported as a failure
        // instead of another retry.
        assertTrue(status().contains("Command Failure. Try again or Reconnect."));
    }

    @Test
    public void aClosedScreenNoLongerHearsTheLinkNorChecksTheLog() {
        usbLog.onBackPressed();
        // Back returns to Splash, and next consumes that start so that any later start would show.
        next(usbLog, Splash.class);
        // The screen goes through pause, stop and destroy, as the platform takes it once it has
        // finished.
        screen.pause().stop().destroy();
        String shown = status();

        meter.drop(usbLog);
        // This is the same 10 s that changed the status during setup; now neither the drop nor a
        // timer may touch the screen.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // No Splash start means the destroyed screen no longer hears the ACL_DISCONNECTED
        // broadcast.
        assertNull(shadowOf(usbLog).getNextStartedActivity());
        assertEquals(shown, status());
    }
}
