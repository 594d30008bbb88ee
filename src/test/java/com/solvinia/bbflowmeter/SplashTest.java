/*
 * Checks Splash under Robolectric: the launcher opens it with its status line and a Demo Mode
 * entry, discovery broadcasts build a list with one entry per meter above Demo Mode, and tapping a
 * meter hands it to MainActivity over a link that BtHandler reports as connected. Devices are
 * announced through MeterStandIn as ACTION_FOUND broadcasts, and the list only shows them after
 * the main looper is idled.
 */
package com.solvinia.bbflowmeter;

import static com.solvinia.bbflowmeter.Screens.ADDRESS;
import static com.solvinia.bbflowmeter.Screens.entries;
import static com.solvinia.bbflowmeter.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void launcherOpensSplashWithStatusAndDemoEntry() {
        Context context = RuntimeEnvironment.getApplication();
        // Bluetooth has to be on before setup, as launchSplash also ensures; the screen is started
        // from the manifest's launcher intent to prove the manifest points at Splash.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();

        assertEquals("Discovering SmartFlow BT Devices...", text(splash, R.id.tvBtStatus));
        assertEquals("Demo Mode", ((TextView) entries(splash).getChildAt(0)).getText().toString());
        // The manifest's application class is BtApplication, which screens cast to in order to
        // reach the shared BtHandler.
        assertTrue(splash.getApplication() instanceof BtApplication);
    }

    @Test
    public void deviceListHoldsEachMeterOnceAboveDemo() {
        Splash splash = Screens.launchSplash();
        MeterStandIn meter = new MeterStandIn(ADDRESS);
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(headset).setName("Headset");
        BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02");
        // The meter is announced twice, and two other devices once each: one named something other
        // than MeterStandIn.NAME and one with no name.
        MeterStandIn.announce(splash, meter.device);
        MeterStandIn.announce(splash, headset);
        MeterStandIn.announce(splash, nameless);
        MeterStandIn.announce(splash, meter.device);
        ShadowLooper.idleMainLooper();

        LinearLayout list = entries(splash);
        // Only the meter is listed, once, despite two announcements; among four children, its
        // entry is at 0 and Demo Mode is at 2.
        assertEquals(4, list.getChildCount());
        assertEquals(ADDRESS, ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Demo Mode", ((TextView) list.getChildAt(2)).getText().toString());

        // A meter with a saved name is listed under it, on top.
        splash.getSharedPreferences("B&B FlowMeter", 0).edit()
                .putString("BT AA:BB:CC:DD:EE:03", "Bench meter").commit();
        MeterStandIn named = new MeterStandIn("AA:BB:CC:DD:EE:03");
        MeterStandIn.announce(splash, named.device);
        MeterStandIn.finishDiscovery(splash);
        ShadowLooper.idleMainLooper();
        // The one new meter adds two more children, and its saved name takes the top place instead
        // of its address.
        assertEquals(6, list.getChildCount());
        assertEquals("Bench meter", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Bluetooth Discovery Finished!", text(splash, R.id.tvBtStatus));
    }

    @Test
    public void tappingTheMeterConnectsTheMainScreenToIt() {
        MeterStandIn meter = new MeterStandIn(ADDRESS);
        MainActivity main = Screens.connect(meter).get();

        // The tapped device reaches MainActivity as the BT Device extra, and the state already
        // reads connected right after setup, because service discovery and the descriptor write
        // complete within it here.
        assertEquals(meter.device, main.getIntent().getParcelableExtra("BT Device"));
        assertEquals("STATE_CONNECTED",
                ((BtApplication) main.getApplication()).getBtHandler().getConnectionStateString());
        // With no saved name, the meter is shown by its address.
        assertEquals(ADDRESS, text(main, R.id.tvDeviceName));
    }
}
