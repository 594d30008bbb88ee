package com.solvinia.bbflowmeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Moves through the screens as a person does, the way the app joins them. */
class Screens {

    static final String ADDRESS = "00:11:22:33:44:55";

    static Splash launchSplash() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Robolectric.buildActivity(Splash.class).setup().get();
    }

    static LinearLayout entries(Splash splash) {
        return (LinearLayout) ((ScrollView) splash.findViewById(R.id.btDeviceScroll)).getChildAt(0);
    }

    /** The screen that the given one started, after checking that it is of the given class. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Splash lists the meter, and tapping its entry opens the main screen on it. */
    static ActivityController<MainActivity> connect(MeterStandIn meter) {
        Splash splash = launchSplash();
        MeterStandIn.announce(splash, meter.device);
        ShadowLooper.idleMainLooper();
        entries(splash).getChildAt(0).performClick();
        return next(splash, MainActivity.class);
    }

    /** Taps the USB log button; the platform tells the main screen that it is left. */
    static ActivityController<USBLogActivity> openUsbLog(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.usb_log_button).performClick();
        main.userLeaving();
        return next(main.get(), USBLogActivity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types into the dialog that is open and presses its positive button. */
    static void answerDialog(String input) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
