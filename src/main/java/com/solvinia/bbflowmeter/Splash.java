/*
 * Shows a Bluetooth device picker and then starts MainActivity, either in demo mode or with a
 * chosen device. Discovery results arrive at the broadcast receiver, which keeps only devices
 * named "SmartFlow BT" and passes them to btAddDeviceToList. That method drops repeat addresses,
 * keeps at most MAX_NUM_BT_DISCOVERIES devices and puts each one at the top of the scroll list,
 * paired with a divider. One click listener serves every row and tells the demo row from device
 * rows by its position. Pressing back or leaving the app unregisters the receiver, cancels
 * discovery, sets the Bluetooth handler to disconnected and finishes the activity.
 */
package com.solvinia.bbflowmeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class Splash extends AppCompatActivity{

    private final String btDeviceName = "SmartFlow BT";
    /**
     * Size of btDevices; once this many distinct devices are listed, further ones are ignored.
     */
    private static int MAX_NUM_BT_DISCOVERIES = 20;

    private static String EXTRA_DEMO_MODE = "Demo Mode";
    private static String EXTRA_BT_DEVICE = "BT Device";

    private LinearLayout btLinearLayout;
    private ScrollView btScrollView;
    private TextView tvBtStatus;
    private TextView demoTextView;
    private View dividerView;
    private View.OnClickListener btDeviceListClickListener;
    Intent launchIntent;
    BluetoothAdapter mBTAdapter;

    SharedPreferences sharedPref;

    /**
     * Only the first btCurNumDevices slots are filled, in the order the devices were found.
     */
    BluetoothDevice[] btDevices = new BluetoothDevice[MAX_NUM_BT_DISCOVERIES];
    private int btCurNumDevices = 0;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                try {
                    // A device that reports no name throws here, and the catch below skips it.
                    if (device.getName().equals(btDeviceName)) {
                        Log.d("BT", device.getAddress());
                        btAddDeviceToList(device);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                // The list stays usable after this; only the status text changes.
                tvBtStatus.setText("Bluetooth Discovery Finished!");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        sharedPref = getSharedPreferences(
                "B&B FlowMeter", Context.MODE_PRIVATE);
        btScrollView = findViewById(R.id.btDeviceScroll);
        // The layout must give the scroll view one LinearLayout whose children start as the demo
        // row at index 0 and a divider at index 1.
        btLinearLayout = (LinearLayout) btScrollView.getChildAt(0);
        tvBtStatus = findViewById(R.id.tvBtStatus);
        demoTextView = (TextView) btLinearLayout.getChildAt(0);
        dividerView = btLinearLayout.getChildAt(1);

        btDeviceListClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // With no devices the children are [demo, divider], so the count is 2 and the demo
                // row is at index 0 = 2-2. After one device they are [device, divider, demo,
                // divider], so the count is 4 and the demo row is at index 2 = 4-2.
                int index = btLinearLayout.indexOfChild(v);
                Log.d("BT", "Click Index == "+btLinearLayout.indexOfChild(v));
                // Devices are prepended, so the demo entry stays just before the last divider
                if (btLinearLayout.getChildCount()-2 == index){
                    launchIntent.putExtra(EXTRA_DEMO_MODE, true);
                    startActivity(launchIntent);
                    finish();
                } else {
                    // btAddDeviceToList stores the BluetoothDevice as the row's tag.
                    btTryConnectToDevice((BluetoothDevice)v.getTag());
                }
            }
        };

        demoTextView.setOnClickListener(btDeviceListClickListener);

        ((BtApplication) getApplication()).initBT(this);
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the application has no Bluetooth handler, the exception is logged and startup goes
        // on.
        try {
            ((BtApplication) getApplication()).getBtHandler().setmParent(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);
        // Register the BroadcastReceiver for when discovery finishes
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Both filters use the same receiver, so the single unregisterReceiver call in each exit
        // path removes both.
        registerReceiver(mReceiver, filter1);

        // Without an enabled adapter no discovery runs, and only the demo row can be chosen.
        if (mBTAdapter != null && mBTAdapter.isEnabled()) {
            tvBtStatus.setText("Discovering SmartFlow BT Devices...");
            mBTAdapter.startDiscovery();
        } else {
            Toast.makeText(getApplicationContext(), "Device does not support Bluetooth or Bluetooth is not Enabled", Toast.LENGTH_LONG).show();
        }
        // Clicks dereference this intent, so it must exist before any row is tapped; onCreate sets
        // it before it returns.
        launchIntent = new Intent(this, MainActivity.class);
    }

    @Override
    public void onUserLeaveHint(){
        // Does the same cleanup as onBackPressed, so that onDestroy will not unregister a second
        // time.
        unregisterReceiver(mReceiver);
        if (mBTAdapter != null) {
            mBTAdapter.cancelDiscovery();
        }
        ((BtApplication) getApplication()).getBtHandler().setState(BluetoothProfile.STATE_DISCONNECTED);
        finish();
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        // Back and the leave hint unregister the receiver and finish; a restart does neither.
        if (!isFinishing()) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        unregisterReceiver(mReceiver);
        if (mBTAdapter != null) {
            mBTAdapter.cancelDiscovery();
        }
        ((BtApplication) getApplication()).getBtHandler().setState(BluetoothProfile.STATE_DISCONNECTED);
        finish();
        super.onBackPressed();
    }

    private void btTryConnectToDevice(BluetoothDevice device){
        tvBtStatus.setText("Connecting To Device...");
        // Discovery is stopped before the next activity connects to the device.
        mBTAdapter.cancelDiscovery();
        launchIntent.putExtra(EXTRA_DEMO_MODE, false);
        // MainActivity gets the device object under EXTRA_BT_DEVICE, with demo mode turned off.
        launchIntent.putExtra(EXTRA_BT_DEVICE, device);
        startActivity(launchIntent);
        finish();
    }

    public void btAddDeviceToList(BluetoothDevice device) {
        boolean newDevice = true;
        // Addresses are compared as strings. A match with any stored device marks this one as
        // already listed.
        for (int i = 0; i < btCurNumDevices; i++){
            if (device.getAddress().compareTo( btDevices[i].getAddress()) == 0){
                newDevice = false;
            }
        }
        // Repeat devices and devices past the limit are dropped without any notice.
        if (newDevice && btCurNumDevices < MAX_NUM_BT_DISCOVERIES) {
            btDevices[btCurNumDevices] = device;
            btCurNumDevices++;
            TextView tv = new TextView(this);
            tv.setTextSize(30);
            // The new row copies the demo row's colour, size and gravity so that all entries look
            // alike.
            tv.setTextColor(demoTextView.getCurrentTextColor());
            tv.setHeight(demoTextView.getHeight());
            tv.setWidth(demoTextView.getWidth());
            tv.setGravity(demoTextView.getGravity());
            tv.setOnClickListener(btDeviceListClickListener);
            // Use a saved name for the device if there is one, else its address
            String temp = sharedPref.getString("BT "+device.getAddress(), "");
            if (temp.isEmpty()){
                temp = device.getAddress();
            }
            tv.setText(temp);
            tv.setTag(device);

            View v = new View(this);
            v.setMinimumHeight(dividerView.getHeight());
            v.setMinimumWidth(dividerView.getWidth());
            v.setBackgroundColor(Color.parseColor("#CC0000"));
            v.setClickable(false);
            // The divider goes in at index 0 first, then the row at index 0, so the list reads
            // [row, divider, …] with the newest device at the top.
            btLinearLayout.addView(v, 0);
            btLinearLayout.addView(tv, 0);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // btAddDeviceToList creates and adds views, so the scan result is handed to
                    // the UI thread first.
                    Splash.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    btAddDeviceToList(device);
                        }
                    });
                }
            };


}
