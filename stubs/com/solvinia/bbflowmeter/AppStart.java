package com.solvinia.bbflowmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start of the app here: Robolectric plays the phone. Bluetooth is switched on, the meter
 * stand-in is announced, Splash is launched from the manifest's launcher intent, and what the
 * screen shows is printed. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Splash splash = (Splash) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        MeterStandIn meter = new MeterStandIn("00:11:22:33:44:55");
        MeterStandIn.announce(context, meter.device);
        MeterStandIn.finishDiscovery(context);
        ShadowLooper.idleMainLooper();

        System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.tvBtStatus)).getText());
        ViewGroup list = (ViewGroup) ((ScrollView) splash.findViewById(R.id.btDeviceScroll)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                System.out.println("  entry: " + ((TextView) list.getChildAt(i)).getText());
            }
        }
    }
}
