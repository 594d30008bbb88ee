/*
 * Drives the app from Splash through MainActivity and USBLogActivity under Robolectric, with a
 * MeterStandIn on the shared link, checking the demo entry, how readings show, the unit buttons,
 * renaming, and how the link lives across screen changes. Each test reaches its screens through
 * Screens, which taps the entries a user would and builds the activity that each tap started.
 * Meter messages reach a screen as local broadcasts delivered through the main looper, so each
 * send is followed by ShadowLooper.idleMainLooper before any view is read.
 */
package com.solvinia.bbflowmeter;

import static com.solvinia.bbflowmeter.Screens.ADDRESS;
import static com.solvinia.bbflowmeter.Screens.answerDialog;
import static com.solvinia.bbflowmeter.Screens.entries;
import static com.solvinia.bbflowmeter.Screens.next;
import static com.solvinia.bbflowmeter.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh meter whose
     * interceptor serves the meter's service to every GATT connection opened on that address.
     */
    private final MeterStandIn meter = new MeterStandIn(ADDRESS);

    @Test
    public void demoEntryOpensDemoMainAndUsbLogScreens() {
        Splash splash = Screens.launchSplash();
        // With no device announced, the first list entry is Demo Mode, as SplashTest also shows.
        entries(splash).getChildAt(0).performClick();
        assertTrue(splash.isFinishing());
        MainActivity main = next(splash, MainActivity.class).get();
        assertTrue(main.getIntent().getBooleanExtra("Demo Mode", false));
        assertEquals("Demo Mode", text(main, R.id.tvDeviceName));

        main.findViewById(R.id.usb_log_button).performClick();
        USBLogActivity usbLog = next(main, USBLogActivity.class).get();
        assertEquals("Demo Mode", text(usbLog, R.id.tvDeviceName));
        assertEquals("Waiting for log status...\r\n", text(usbLog, R.id.tv_log_status_box));
    }

    @Test
    public void unitButtonsConvertOnceEach() {
        MainActivity main = Screens.connect(meter).get();
        // Valve 3 shows in the fourth circuit's views, and both fields are hundredths: 02150 reads
        // 21.50 °C and 00768 reads 7.68 LPM.
        meter.send("*VD3,02150,00768");
        ShadowLooper.idleMainLooper();

        // A second press of the same button must change nothing: converting 70.70 again would give
        // 159.26, and in metric 21.50 would become about -5.83.
        for (int press = 0; press < 2; press++) {
            main.findViewById(R.id.btn_standard).performClick();
            // 21.50 °C × 1.8 + 32 = 70.70 °F, and 7.68 LPM ÷ 3.785 ≈ 2.03 GPM.
            assertEquals("70.70", text(main, R.id.tvTempValue4));
            assertEquals("2.03", text(main, R.id.tvFlowValue4));
            // Circuit 8 has had no reading, so its 0.00 °C shows as 32.00 °F.
            assertEquals("32.00", text(main, R.id.tvTempValue8));
            assertEquals("\u00B0F", text(main, R.id.tvTempUnits8));
            assertEquals("GPM", text(main, R.id.tvFlowUnits1));
        }
        for (int press = 0; press < 2; press++) {
            main.findViewById(R.id.btn_metric).performClick();
            assertEquals("21.50", text(main, R.id.tvTempValue4));
            assertEquals("7.68", text(main, R.id.tvFlowValue4));
            assertEquals("\u00B0C", text(main, R.id.tvTempUnits8));
            assertEquals("LPM", text(main, R.id.tvFlowUnits1));
        }
    }

    @Test
    public void readingsShowOnTheirCircuitInTheChosenUnits() {
        MainActivity main = Screens.connect(meter).get();
        // send returns true only after the app has written the enable value to the notify
        // descriptor, so this also proves the link finished its setup.
        assertTrue(meter.send("*VD3,02150,00768"));
        ShadowLooper.idleMainLooper();
        assertEquals("21.50", text(main, R.id.tvTempValue4));
        assertEquals("7.68", text(main, R.id.tvFlowValue4));
        // A circuit that got no message keeps 0.00.
        assertEquals("0.00", text(main, R.id.tvTempValue3));

        main.findViewById(R.id.btn_standard).performClick();
        // In standard units, 30.00 °C shows as 86.00 °F and 15.14 LPM as 15.14 ÷ 3.785 = 4.00 GPM.
        meter.send("*VD0,03000,01514");
        ShadowLooper.idleMainLooper();
        assertEquals("86.00", text(main, R.id.tvTempValue1));
        assertEquals("4.00", text(main, R.id.tvFlowValue1));

        // Short messages and valves beyond the eighth are ignored.
        meter.send("*V");
        meter.send("*VD3,0215");
        meter.send("*VD8,03000,01514");
        ShadowLooper.idleMainLooper();
        // Circuit 4 still shows its earlier reading, now in °F, so none of the three messages
        // changed it.
        assertEquals("70.70", text(main, R.id.tvTempValue4));
    }

    @Test
    public void longPressRenamesMeterAndCircuitPerAddress() {
        MainActivity main = Screens.connect(meter).get();
        // Names are saved in this preferences file under keys that end in the meter's address, so
        // each meter keeps its own names.
        SharedPreferences prefs = main.getSharedPreferences("B&B FlowMeter", 0);

        main.findViewById(R.id.tvDeviceName).performLongClick();
        answerDialog("Bench meter");
        assertEquals("Bench meter", text(main, R.id.tvDeviceName));
        assertEquals("Bench meter", prefs.getString("BT " + ADDRESS, ""));
        main.findViewById(R.id.tvDeviceName).performLongClick();
        // An empty answer drops the saved name, and the meter is shown by its address again.
        answerDialog("");
        assertEquals(ADDRESS, text(main, R.id.tvDeviceName));

        main.findViewById(R.id.tvValveName2).performLongClick();
        answerDialog("Mould A");
        assertEquals("Mould A", text(main, R.id.tvValveName2));
        // The second circuit is valve 1, hence the key Valve1.
        assertEquals("Mould A", prefs.getString("Valve1 " + ADDRESS, ""));
        main.findViewById(R.id.tvValveName2).performLongClick();
        answerDialog("");
        // With no saved name, the circuit falls back to its default label.
        assertEquals("Cooling Circuit 2", text(main, R.id.tvValveName2));
    }

    @Test
    public void switchingScreensKeepsTheLinkUntilTheMeterDropsIt() {
        ActivityController<MainActivity> main = Screens.connect(meter);
        ActivityController<USBLogActivity> usbLog = Screens.openUsbLog(main);
        // Leaving for the log screen finishes the main screen, yet the link has to stay open.
        assertTrue(main.get().isFinishing());
        usbLog.get().findViewById(R.id.usb_log_button).performClick();
        usbLog.userLeaving();
        MainActivity again = next(usbLog.get(), MainActivity.class).get();

        // Only one GATT was ever opened on the meter, so the new screens reused the link instead
        // of connecting again; BtApplication.initBT creates its BtHandler only once.
        assertEquals(1, shadowOf(meter.device).getBluetoothGatts().size());
        BluetoothGatt gatt = meter.gatt();
        assertTrue(shadowOf(gatt).isConnected());
        BtHandler handler = ((BtApplication) again.getApplication()).getBtHandler();
        assertEquals("STATE_CONNECTED", handler.getConnectionStateString());

        // The drop reaches BtHandler as a disconnect callback and the screen as an
        // ACL_DISCONNECTED broadcast; the screen must then close the GATT, finish and start
        // Splash.
        meter.drop(again);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(gatt).isClosed());
        // State 0 has no case of its own in getConnectionStateString, so it falls through to
        // STATE_NONE.
        assertEquals("STATE_NONE", handler.getConnectionStateString());
        assertTrue(again.isFinishing());
        next(again, Splash.class);
    }

    @Test
    public void aRestartedScreenNoLongerHearsTheLink() {
        ActivityController<MainActivity> main = Screens.connect(meter);
        // recreate destroys this screen and builds a new one on the same controller, so main.get()
        // from here on returns the new screen.
        main.recreate();

        // Only the new screen returns to Splash when the link drops.
        meter.drop(main.get());
        ShadowLooper.idleMainLooper();
        next(main.get(), Splash.class);
        // No second start follows the one that next consumed.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
