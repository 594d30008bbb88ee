/*
 * Shows the latest temperature and flow readings for eight cooling circuits and lets the user
 * switch between metric and US units. Readings arrive as text in local "HMIMessage" broadcasts,
 * which HMIMessageReceiver parses into tempValues and flowValues, always kept in the units named
 * by tempUnits and flowUnits. Outside demo mode, onCreate registers that receiver and an ACL
 * receiver, starts the connection through the application's Bluetooth handler, and sets up
 * long-press dialogs that save device and circuit names in SharedPreferences under keys built from
 * the device address. On a disconnect the connection is closed and Splash is shown. When the user
 * leaves, the receivers are released in onUserLeaveHint or else in onDestroy, and the connection
 * is closed unless stayConnected was set by the USB log button.
 */
package com.solvinia.bbflowmeter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    /**
     * Keys for the extras that onCreate reads from the launching intent and copies into the intent
     * for USBLogActivity, so the sender of either intent must use these exact strings.
     */
    private static String EXTRA_DEMO_MODE = "Demo Mode";
    private static String EXTRA_BT_DEVICE = "BT Device";

    // Hardcoded constants
    static int NUM_VALVES = 8;
    /**
     * Unit codes that are only ever compared for equality with tempUnits and flowUnits.
     */
    static int TEMP_UNITS_CELSIUS = 0;
    static int TEMP_UNITS_FAHRENHEIT = 1;
    static int FLOW_UNITS_LITERS_PM = 0;
    static int FLOW_UNITS_GALLONS_PM = 1;

    // Non-constants
    private int tempUnits = TEMP_UNITS_CELSIUS;
    private int flowUnits = FLOW_UNITS_LITERS_PM;

    // Member variables
    private TextView[] tvTempUnits = new TextView[NUM_VALVES];
    private TextView[] tvFlowUnits = new TextView[NUM_VALVES];
    private TextView[] tvTempValues = new TextView[NUM_VALVES];
    private TextView[] tvFlowValues = new TextView[NUM_VALVES];
    private TextView[] tvValveNames = new TextView[NUM_VALVES];
    /**
     * Last reading per valve in the current display units, starting at 0.0, so switching to
     * Fahrenheit before any message arrives shows 32.00.
     */
    private double[] tempValues = new double[NUM_VALVES];
    private double[] flowValues = new double[NUM_VALVES];
    private TextView tvDeviceName;
    private ImageButton usbLogButton;
    private boolean demoMode;
    private boolean backPressed;
    /**
     * Set only by the USB log button; onUserLeaveHint reads it to keep the connection open while
     * the log screen is used.
     */
    private boolean stayConnected = false;
    /** Set while the receivers that onCreate registers are registered. */
    private boolean receiversRegistered = false;
    private String mBTName;
    Context mContext;
    Intent splashIntent;

    // BT members
    SharedPreferences sharedPref;
    BluetoothAdapter mBTAdapter;
    BluetoothDevice mBTDevice;
    View.OnLongClickListener deviceNameOnLongClickListener;
    View.OnLongClickListener valveNamesOnLongClickListener;

    // deal with messages from HMI
    private BroadcastReceiver HMIMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d("BT", "received message from hmi through broadcast and it is " + message);

            // Only "*VD" messages of at least 16 characters, whose valve digit names one of the
            // NUM_VALVES circuits, are handled; any other text is ignored, since fixed positions
            // are read below.
            if (message.length() >= 16 && message.charAt(0) == '*' && message.charAt(1) == 'V'
                    && message.charAt(2) == 'D' && message.charAt(3) >= '0'
                    && message.charAt(3) < '0' + NUM_VALVES){
                double tempVal;
                double flowVal;
                // The valve index is the single digit at position 3.
                int valveNum = Integer.parseInt("" + message.charAt(3));
                Log.d("BT","Sub 1 = " + message.substring(5,10));
                Log.d("BT","Sub 2 = " + message.substring(11,16));
                // Characters 5 to 9 hold hundredths of a degree Celsius; characters 4 and 10 are
                // never read. For example, 02250 gives 22.50 C, shown in Fahrenheit as 9 * 22.5 /
                // 5 + 32 = 72.50.
                tempVal = Integer.parseInt(message.substring(5,10)) / 100.0;
                // Incoming values are always Celsius and LPM, so they are converted to the current
                // display units before storing, which keeps tempValues in step with tempUnits.
                if (tempUnits == TEMP_UNITS_FAHRENHEIT){
                    tempVal = convertCtoF(tempVal);
                }
                tempValues[valveNum] = tempVal;
                tvTempValues[valveNum].setText(String.format("%.2f",tempValues[valveNum]));
                // Characters 11 to 15 hold hundredths of LPM. For example, 00768 gives 7.68 LPM,
                // which shows as 7.68 / 3.785 = 2.03 in GPM.
                flowVal = Integer.parseInt(message.substring(11,16)) / 100.0;
                if (flowUnits == FLOW_UNITS_GALLONS_PM){
                    flowVal = convertLtoG(flowVal);
                }
                flowValues[valveNum] = flowVal;
                tvFlowValues[valveNum].setText(String.format("%.2f",flowValues[valveNum]));
            }
        }
    };

    // deal with bluetooth disconnect
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                ((BtApplication) getApplication()).getBtHandler().setState(BluetoothProfile.STATE_DISCONNECTED);
                ((BtApplication) getApplication()).getBtHandler().closeBLEConnection();
                Intent splashIntent = new Intent(mContext, Splash.class);
                startActivity(splashIntent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Kept so the anonymous listeners can build dialogs and intents, where this would name the
        // listener instead of the activity.
        mContext = this;

        // Custom names are stored here under "BT " plus the device address and "Valve" plus index,
        // a space and the address, so each device keeps its own names.
        sharedPref = this.getSharedPreferences("B&B FlowMeter", Context.MODE_PRIVATE);

        // member initialization
        tvTempUnits[0] = findViewById(R.id.tvTempUnits1);
        tvTempUnits[1] = findViewById(R.id.tvTempUnits2);
        tvTempUnits[2] = findViewById(R.id.tvTempUnits3);
        tvTempUnits[3] = findViewById(R.id.tvTempUnits4);
        tvTempUnits[4] = findViewById(R.id.tvTempUnits5);
        tvTempUnits[5] = findViewById(R.id.tvTempUnits6);
        tvTempUnits[6] = findViewById(R.id.tvTempUnits7);
        tvTempUnits[7] = findViewById(R.id.tvTempUnits8);
        tvFlowUnits[0] = findViewById(R.id.tvFlowUnits1);
        tvFlowUnits[1] = findViewById(R.id.tvFlowUnits2);
        tvFlowUnits[2] = findViewById(R.id.tvFlowUnits3);
        tvFlowUnits[3] = findViewById(R.id.tvFlowUnits4);
        tvFlowUnits[4] = findViewById(R.id.tvFlowUnits5);
        tvFlowUnits[5] = findViewById(R.id.tvFlowUnits6);
        tvFlowUnits[6] = findViewById(R.id.tvFlowUnits7);
        tvFlowUnits[7] = findViewById(R.id.tvFlowUnits8);
        tvTempValues[0] = findViewById(R.id.tvTempValue1);
        tvTempValues[1] = findViewById(R.id.tvTempValue2);
        tvTempValues[2] = findViewById(R.id.tvTempValue3);
        tvTempValues[3] = findViewById(R.id.tvTempValue4);
        tvTempValues[4] = findViewById(R.id.tvTempValue5);
        tvTempValues[5] = findViewById(R.id.tvTempValue6);
        tvTempValues[6] = findViewById(R.id.tvTempValue7);
        tvTempValues[7] = findViewById(R.id.tvTempValue8);
        tvFlowValues[0] = findViewById(R.id.tvFlowValue1);
        tvFlowValues[1] = findViewById(R.id.tvFlowValue2);
        tvFlowValues[2] = findViewById(R.id.tvFlowValue3);
        tvFlowValues[3] = findViewById(R.id.tvFlowValue4);
        tvFlowValues[4] = findViewById(R.id.tvFlowValue5);
        tvFlowValues[5] = findViewById(R.id.tvFlowValue6);
        tvFlowValues[6] = findViewById(R.id.tvFlowValue7);
        tvFlowValues[7] = findViewById(R.id.tvFlowValue8);
        tvValveNames[0] = findViewById(R.id.tvValveName1);
        tvValveNames[1] = findViewById(R.id.tvValveName2);
        tvValveNames[2] = findViewById(R.id.tvValveName3);
        tvValveNames[3] = findViewById(R.id.tvValveName4);
        tvValveNames[4] = findViewById(R.id.tvValveName5);
        tvValveNames[5] = findViewById(R.id.tvValveName6);
        tvValveNames[6] = findViewById(R.id.tvValveName7);
        tvValveNames[7] = findViewById(R.id.tvValveName8);
        tvDeviceName = findViewById(R.id.tvDeviceName);
        usbLogButton = findViewById(R.id.usb_log_button);

        // get flag from Intent telling whether we're in demo mode
        demoMode = getIntent().getBooleanExtra(EXTRA_DEMO_MODE, false);
        if (demoMode == false){
            // set btHandlers parent to this
            try {
                ((BtApplication) getApplication()).getBtHandler().setmParent(this);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            //  register to receive all ACTION_ACL_CONNECTED broadcasts,
            //  ACTION_ACL_DISCONNECT_REQUESTED broadcasts,
            //  and ACTION_ACL_DISCONNECTED broadcasts.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            // The local HMI receiver and the system ACL receiver are both unregistered in
            // onUserLeaveHint under the same !demoMode check, or else in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(HMIMessageReceiver,
                    new IntentFilter("HMIMessage"));

            registerReceiver(mReceiver, filter);
            registerReceiver(mReceiver, filter2);
            registerReceiver(mReceiver, filter3);
            receiversRegistered = true;

            // get the bluetooth device information
            mBTDevice = this.getIntent().getParcelableExtra(EXTRA_BT_DEVICE);
            // A device that the handler already reports as "STATE_CONNECTED" is not set up again;
            // without a device extra the activity finishes at once, and onDestroy then releases
            // the receivers registered above.
            if (mBTDevice != null && !((BtApplication) getApplication()).getBtHandler().getConnectionStateString().equals("STATE_CONNECTED")) {
                ((BtApplication) getApplication()).getBtHandler().initBluetooth();
                ((BtApplication) getApplication()).getBtHandler().setupConnection(mBTDevice.getAddress());
            } else if (mBTDevice == null) {
                finish();
                return;
            }

            // Long Press Device Name to edit BT Name
            deviceNameOnLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                    alert.setTitle("Edit SmartFlow Name");
                    alert.setMessage("Input Name and Click OK, or Cancel");

                    // Set an EditText view to get user input
                    final EditText input = new EditText(mContext);
                    input.setSingleLine(true);
                    alert.setView(input);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Empty input stores "" rather than removing the key; every reader
                            // treats "" as no custom name.
                            if (!input.getText().toString().isEmpty()){
                                editor.putString("BT " + mBTDevice.getAddress(),
                                        input.getText().toString());
                            }
                            // Erase custom name if user submits without one
                            else {
                                editor.putString("BT " + mBTDevice.getAddress(), "");
                            }
                            editor.commit();
                            // The name is read back from preferences after commit, which writes
                            // synchronously, so the label matches what is stored; an empty name
                            // falls back to the device address.
                            mBTName = sharedPref.getString("BT " + mBTDevice.getAddress(), "");
                            if (mBTName.isEmpty()) {
                                mBTName = mBTDevice.getAddress();
                            }
                            tvDeviceName.setText(mBTName);
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();

                    return true;
                }
            }; // end of long click listener for editing the device name

            tvDeviceName.setOnLongClickListener(deviceNameOnLongClickListener);
            // set device name
            mBTName = sharedPref.getString("BT " + mBTDevice.getAddress(), "");
            if (mBTName.isEmpty()) {
                mBTName = mBTDevice.getAddress();
            }
            tvDeviceName.setText(mBTName);

            // setup valve name long click listener

            valveNamesOnLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // The valve index comes from the tag that the loop below sets on each name
                    // view before attaching this listener.
                    final int index = (int) v.getTag();

                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                    // The title counts from 1, so index 0 shows "Cooling Circuit 1".
                    alert.setTitle("Edit Cooling Circuit " + (index + 1) + " Name");
                    alert.setMessage("Input Name and Click OK, or Cancel");

                    // Set an EditText view to get user input
                    final EditText input = new EditText(mContext);
                    input.setSingleLine(true);

                    alert.setView(input);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            if (!input.getText().toString().isEmpty()){
                                // For index 2 the key is "Valve2 " followed by the device address,
                                // the same key that the loop below reads at start-up.
                                editor.putString("Valve" + index + " " + mBTDevice.getAddress(),
                                        input.getText().toString());
                            }
                            else {
                                editor.putString("Valve" + index + " " + mBTDevice.getAddress(), "");
                            }

                            editor.commit();
                            String temp = sharedPref.getString("Valve" + index + " " +
                                    mBTDevice.getAddress(), "");
                            // With no saved name, the label returns to the default "Cooling
                            // Circuit n", where n is index + 1.
                            if (temp.isEmpty()){
                                tvValveNames[index].setText("Cooling Circuit " + (index+1));
                            }
                            else {
                                tvValveNames[index].setText(temp);
                            }
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();

                    return true;
                }
            }; // end long click listener for setting up valve names

            // set texts (default or retrieved custom)
            for (int i = 0; i < NUM_VALVES; ++i){
                tvValveNames[i].setTag(i);
                tvValveNames[i].setOnLongClickListener(valveNamesOnLongClickListener);
                String temp = sharedPref.getString("Valve" + i + " " + mBTDevice.getAddress(), "");
                if (temp.isEmpty()){
                    tvValveNames[i].setText("Cooling Circuit " + (i+1));
                }
                else {
                    tvValveNames[i].setText(temp);
                }

            }
        }
        else {
            // In demo mode no receivers, connection, names or long-press dialogs are set up, so
            // the values stay at 0.
            tvDeviceName.setText("Demo Mode");
        }

        // Passes the demo flag, and the device when not in demo mode, to USBLogActivity.
        // stayConnected is set before startActivity so that onUserLeaveHint keeps the connection
        // open when this activity is left for the log screen.
        usbLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent usbLogIntent = new Intent(mContext, USBLogActivity.class);
                if (demoMode) {
                    usbLogIntent.putExtra(EXTRA_DEMO_MODE, true);
                }
                else {
                    usbLogIntent.putExtra(EXTRA_DEMO_MODE, false);
                    usbLogIntent.putExtra(EXTRA_BT_DEVICE, mBTDevice);
                }
                stayConnected = true;
                startActivity(usbLogIntent);
            }
        });

        LinearLayout background = findViewById(R.id.background);
        background.setBackgroundColor(this.getResources().getColor(R.color.red));
    }

    @Override
    public void onUserLeaveHint(){
        Log.d("HINT","Main");
        if (!demoMode) {
            unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(HMIMessageReceiver);
            receiversRegistered = false;
            // Leaving for any other reason closes the connection and resets the handler state to
            // disconnected.
            if (!stayConnected){
                ((BtApplication) getApplication()).getBtHandler().setState(BluetoothProfile.STATE_DISCONNECTED);
                ((BtApplication) getApplication()).getBtHandler().closeBLEConnection();
            }
        }

        // Called in demo mode as well, so leaving always ends this activity.
        finish();
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        // Ways out without the leave hint, such as a restart or finishing in onCreate for want of a
        // device, release the receivers here.
        if (receiversRegistered) {
            unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(HMIMessageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        Log.d("BACK","Main");

        splashIntent = new Intent(this, Splash.class);
        startActivity(splashIntent);

        super.onBackPressed();
    }

    /**
     * Inverse of convertCtoF; for example, 72.5 F gives (72.5 - 32) * 5 / 9 = 22.5 C.
     */
    private double convertFtoC(double val){
        return (val - 32.0) * 5.0 / 9.0;
    }

    /**
     * For example, 22.5 C gives 9 * 22.5 / 5 + 32 = 72.5 F.
     */
    private double convertCtoF(double val){
        return (9.0 * val / 5.0) + 32.0;
    }

    /**
     * For example, 2.03 GPM gives 2.03 * 3.785 = 7.68 LPM, as one US gallon is 3.785 L. This uses
     * the same factor as convertLtoG, so switching back and forth gives the original values back.
     */
    private double convertGtoL(double val){
        return val * 3.785;
    }

    /**
     * For example, 7.68 LPM gives 7.68 / 3.785 = 2.029, shown as 2.03 GPM.
     */
    private double convertLtoG(double val){
        return (val / 3.785);
    }

    /**
     * Switches temperature and flow to US units independently, converting only what is still
     * metric, so a second press changes nothing and never converts twice.
     */
    public void onStandardButtonPressed (View v){
        // If temp units are currently F, do nothing. OTherwise, convert
        if (tempUnits == TEMP_UNITS_CELSIUS){
            tempUnits = TEMP_UNITS_FAHRENHEIT;
            String units = "\u00B0F";
            for (int i = 0; i < NUM_VALVES; ++i){
                tvTempUnits[i].setText(units);
                // The stored value keeps full precision and only the label is rounded to two
                // places, so switching back and forth does not build up rounding from the display.
                tempValues[i] = convertCtoF(tempValues[i]);
                tvTempValues[i].setText(String.format("%.2f",tempValues[i]));
            }
        }
        // If flow units are currently GPM, do nothing. OTherwise, convert
        if (flowUnits == FLOW_UNITS_LITERS_PM){
            flowUnits = FLOW_UNITS_GALLONS_PM;
            String units = "GPM";
            for (int i = 0; i < NUM_VALVES; ++i){
                tvFlowUnits[i].setText(units);
                flowValues[i] = convertLtoG(flowValues[i]);
                tvFlowValues[i].setText(String.format("%.2f",flowValues[i]));
            }
        }
    }

    /**
     * Mirror of onStandardButtonPressed: converts back to Celsius and LPM only what is still in US
     * units.
     */
    public void onMetricButtonPressed (View v){
        // If temp units are currently C, do nothing. OTherwise, convert
        if (tempUnits == TEMP_UNITS_FAHRENHEIT){
            tempUnits = TEMP_UNITS_CELSIUS;
            String units = "\u00B0C";
            for (int i = 0; i < NUM_VALVES; ++i){
                tvTempUnits[i].setText(units);
                tempValues[i] = convertFtoC(tempValues[i]);
                tvTempValues[i].setText(String.format("%.2f",tempValues[i]));
            }
        }
        // If flow units are currently LPM, do nothing. OTherwise, convert
        if (flowUnits == FLOW_UNITS_GALLONS_PM){
            flowUnits = FLOW_UNITS_LITERS_PM;
            String units = "LPM";
            for (int i = 0; i < NUM_VALVES; ++i){
                tvFlowUnits[i].setText(units);
                // For example, a stored 2.029 GPM becomes 2.029 * 3.785 = 7.68 LPM again.
                flowValues[i] = convertGtoL(flowValues[i]);
                tvFlowValues[i].setText(String.format("%.2f",flowValues[i]));
            }
        }
    }
}
