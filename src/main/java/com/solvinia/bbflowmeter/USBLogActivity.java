/*
 * Sets up, starts and stops a logging session on a Bluetooth device, and shows the device's log
 * status in a rolling text box. The user picks a log name, an optional start date and time, a
 * duration and a sample period. Starting sends three commands in a fixed order, and each one waits
 * for an "*OK" reply that comes in as a local "HMIMessage" broadcast. A 3 s timeout resends the
 * pending command, and a 10 s repeating check treats the log as inactive when no "*US" status
 * arrived in that window. Demo mode registers no receivers and sends nothing.
 */
package com.solvinia.bbflowmeter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The activity's fields are shared by the click listeners, the two receivers and the two handler
 * runnables, and all of them run on the main thread.
 */
public class USBLogActivity extends AppCompatActivity {

    /**
     * These hold the chosen or current start moment. mMonth is zero-based, as Calendar gives it,
     * and it is sent that way in the time stamp command.
     */
    int mYear, mMonth, mDay, mHour, mMin, mSec;
    /**
     * These take a snapshot of the current clock each time a new log is checked in
     * verifyNewLogInput.
     */
    int curYear, curMonth, curDay, curHour, curMin, curSec;
    /**
     * A "*US" status message sets this flag, and each new 10 s check window clears it.
     */
    Boolean logStatusRecieved;
    private Button logDateButton, logTimeButton, logDurationButton, logNameButton, logActionButton;
    Context mContext;
    /**
     * This counts the lines in tvLogStatusBox. logStatusBoxAddLine and logStatusBoxFlush keep it
     * in step with the text.
     */
    int logStatusBoxLineCount = 0;
    private ImageButton usbLogButton;
    SharedPreferences sharedPref;
    /**
     * stayConnected is set only when moving to MainActivity, so that onUserLeaveHint keeps the
     * Bluetooth link open.
     */
    private boolean demoMode, stayConnected = false;
    /** Set while the receivers that onCreate registers are registered. */
    private boolean receiversRegistered = false;
    /**
     * This intent extra key is used both to read this activity's intent and to fill the one sent
     * to MainActivity.
     */
    private static String EXTRA_DEMO_MODE = "Demo Mode";
    private static String EXTRA_BT_DEVICE = "BT Device";
    /**
     * The handler is used only to post delayed runnables. Its handleMessage does nothing.
     */
    private Handler handler;
    /**
     * mStartTime is in minutes from now and mDuration in minutes, and both start at 0. mFrequency
     * is in seconds and is the only one initialised, to 1.
     */
    private int mDuration, mStartTime, mFrequency = 1;
    /**
     * mFilename holds the bare name without ".csv". mBTName is the name shown for the device.
     */
    private String mFilename, mBTName;
    public  TextView tvLogStatusBox, tvDeviceName, tvLogDate, tvLogTime, tvLogDuration, tvLogName;
    public  TextView tvLogFrequency;
    boolean dateSelected = false, timeSelected = false, durationSelected = false, filenameSelected = false;

    /**
     * A start goes through LOG_START, then TIME_STAMP, then LOG_OPTIONS, each sent after the
     * previous one is ACKed. LOG_STOP is sent alone.
     */
    private enum BTCommand {
        BT_CMD_LOG_START,
        BT_CMD_LOG_STOP,
        BT_CMD_LOG_OPTIONS,
        BT_CMD_TIME_STAMP
    }

    /**
     * UNKNOWN holds from creation until the first check or status message. PROCESS_CMD holds while
     * a command waits for its reply, and the action button ignores taps in that state.
     */
    private enum USBLogState {
        LOG_STATE_UNKNOWN,
        LOG_STATE_INACTIVE,
        LOG_STATE_ACTIVE,
        LOG_STATE_PROCESS_CMD
    }
    USBLogState usbLogState;
    /**
     * ACK, NAK and timeout handling all act on this command. cmdRetries counts the resends of it.
     */
    BTCommand lastSentCmd;
    int cmdRetries;
    BluetoothDevice mBTDevice;
    /**
     * This is the fourth character of a "*US" status. updateLogStatusBox treats 'S' as scheduled
     * and 'A' as active.
     */
    private char statFunction;
    /**
     * Both values are minutes, parsed from four hex digits each of the status message.
     */
    private int statRunTime, statDuration;
    private String statFilename;
    Intent splashIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_log);

        mContext = this;

        // These preferences hold user-given device names under the key "BT " + address.
        sharedPref = getSharedPreferences("B&B FlowMeter", Context.MODE_PRIVATE);
        usbLogState = USBLogState.LOG_STATE_UNKNOWN;

        tvLogStatusBox = findViewById(R.id.tv_log_status_box);
        tvDeviceName = findViewById(R.id.tvDeviceName);
        tvLogName = findViewById(R.id.tv_log_name);
        tvLogDate = findViewById(R.id.tv_log_date);
        tvLogTime = findViewById(R.id.tv_log_time);
        tvLogDuration = findViewById(R.id.tv_log_duration);
        tvLogFrequency = findViewById(R.id.tv_log_frequency);
        usbLogButton = findViewById(R.id.usb_log_button);
        logActionButton = findViewById(R.id.btn_log_action);
        logNameButton = findViewById(R.id.btn_log_name);
        logDateButton = findViewById(R.id.btn_log_date);
        logTimeButton = findViewById(R.id.btn_log_time);
        logDurationButton = findViewById(R.id.btn_log_duration);
        // Created in onCreate on the main thread, so posted runnables also run there.
        handler = new Handler() {
            @Override
            public void handleMessage (Message msg) {
            }
        };

        demoMode = getIntent().getBooleanExtra(EXTRA_DEMO_MODE, false);

        if (demoMode == false) {
            // A NullPointerException from the application or its handler is only printed, so
            // creation goes on.
            try {
                ((BtApplication) getApplication()).getBtHandler().setmParent(this);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            IntentFilter ACLConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            IntentFilter ACLDcRequest = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            IntentFilter ACLDc = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Replies from the device come as local broadcasts carrying a "message" extra. Link
            // events come as system broadcasts, and all three go to mReceiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(HMIMessageReceiver, new IntentFilter("HMIMessage"));
            registerReceiver(mReceiver, ACLConnected);
            this.registerReceiver(mReceiver, ACLDcRequest);
            this.registerReceiver(mReceiver, ACLDc);
            // onDestroy reads this flag so that it does not unregister receivers that were never
            // registered or were already released.
            receiversRegistered = true;

            mBTDevice = getIntent().getParcelableExtra(EXTRA_BT_DEVICE);
            // A connection is set up only when a device was passed in and the handler does not
            // report "STATE_CONNECTED". With no device, the screen closes.
            if(mBTDevice != null && !(((BtApplication) getApplication()).getBtHandler().getConnectionStateString()).equals("STATE_CONNECTED")) {
                ((BtApplication) getApplication()).getBtHandler().initBluetooth();
                ((BtApplication) getApplication()).getBtHandler().setupConnection(mBTDevice.getAddress());
            } else if (mBTDevice == null){
                finish();
                return;
            }
            // The stored name is shown if one exists, otherwise the raw address.
            mBTName = sharedPref.getString("BT " + mBTDevice.getAddress(), "");
            if(mBTName.isEmpty()) {
                mBTName = mBTDevice.getAddress();
            }
            tvDeviceName.setText(mBTName);
        } else {
            tvDeviceName.setText("Demo Mode");
        }

        usbLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same mode and device are passed on, and stayConnected makes the leave hint
                // that follows keep the link.
                Intent mainActivityIntent = new Intent(mContext, MainActivity.class);
                if (demoMode) {
                    mainActivityIntent.putExtra(EXTRA_DEMO_MODE, true);
                }else{
                    mainActivityIntent.putExtra(EXTRA_DEMO_MODE, false);
                    mainActivityIntent.putExtra(EXTRA_BT_DEVICE, mBTDevice);
                }
                stayConnected = true;
                startActivity(mainActivityIntent);
            }
        });

        logActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button acts only in INACTIVE (start) or ACTIVE (stop). In UNKNOWN or
                // PROCESS_CMD a tap does nothing.
                if (usbLogState == USBLogState.LOG_STATE_INACTIVE) {
                    // Resetting the count gives the new attempt all three resends.
                    cmdRetries = 0;
                    if (verifyNewLogInput()) {
                        // The state changes before sending, so the box shows "Processing
                        // command..." and further taps are ignored until a reply or failure.
                        usbLogState = USBLogState.LOG_STATE_PROCESS_CMD;
                        updateLogStatusBox();
                        sendBTCommand(BTCommand.BT_CMD_LOG_START);
                    }
                } else if (usbLogState == USBLogState.LOG_STATE_ACTIVE) {
                    cmdRetries = 0;
                    usbLogState = USBLogState.LOG_STATE_PROCESS_CMD;
                    updateLogStatusBox();
                    sendBTCommand(BTCommand.BT_CMD_LOG_STOP);
                }
            }
        });

        tvLogName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LengthFilter caps the name at 8 characters. ".csv" is added only to the shown
                // text. An empty entry clears filenameSelected, which blocks a start, but it
                // leaves the shown name as it was.
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext, R.style.DialogStyle);
                alert.setTitle("Enter Log Name");
                alert.setMessage("Max Length is 8 characters");

                final EditText input = new EditText(mContext);
                input.setSingleLine(true);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(8);
                input.setFilters(filterArray);
                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!input.getText().toString().isEmpty()) {
                            tvLogName.setText(input.getText() + ".csv");
                            mFilename = input.getText().toString();
                            filenameSelected = true;
                        } else {
                            mFilename = input.getText().toString();
                            filenameSelected = false;
                        }
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });

        /**
         * Set date to be logged at
         */
        tvLogDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today. Cancelling clears dateSelected, so a half-made choice
                // is not used.
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, R.style.DialogStyle,
                       new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The picker month is zero-based, so it is shown plus one, while
                                // mMonth keeps the zero-based value.
                                tvLogDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                                mYear = year;
                                mMonth = monthOfYear;
                                mDay = dayOfMonth;
                                dateSelected = true;
                            }}, mYear, mMonth, mDay);
                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        tvLogDate.setText("");
                        dateSelected = false;
                    }
                });
                datePickerDialog.show();
            }
        });

        /**
         * Set time to be logged at
         */
        tvLogTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar c = Calendar.getInstance();
                mHour = c.get(Calendar.HOUR_OF_DAY);
                mMin = c.get(Calendar.MINUTE);
                // A scheduled start always has zero seconds.
                mSec = 0;
                TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, R.style.DialogStyle,
                        new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour = hourOfDay;
                        mMin = minute;
                        tvLogTime.setText(hourOfDay + ":" + minute);
                        timeSelected = true;
                    }}, mHour, mMin, true);
                timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        tvLogTime.setText("");
                        timeSelected = false;
                    }
                });
                timePickerDialog.show();
            }
        });

        tvLogDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // InputFilterMinMax keeps the value in 0..65535 and LengthFilter allows at most 5
                // digits. 65535 is the largest value that fits the four hex digits of the start
                // command.
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle("Enter Log Duration");
                alert.setMessage("Max Duration is 65535 minutes");

                final EditText input = new EditText(mContext);
                input.setSingleLine(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                InputFilter[] filterArray = new InputFilter[2];
                filterArray[0] = new InputFilterMinMax(0, 65535);
                filterArray[1] = new InputFilter.LengthFilter(5);
                input.setFilters(filterArray);
                alert.setView(input);

                alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With no number typed, Set changes nothing.
                        if (!input.getText().toString().isEmpty()) {
                            tvLogDuration.setText(input.getText() + " min");
                            mDuration = Integer.parseInt(input.getText().toString());
                            durationSelected = true;
                        }
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel clears the duration, so a start sends 0. The status display reads
                        // a duration of 0 as a log with no stop time.
                        tvLogDuration.setText("");
                        durationSelected = false;
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });

        /**
         * Set how frequent data should be logged in seconds
         */
        tvLogFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The frequency dialog works like the duration one, with 0..3000 and at most 4
                // digits. Cancel puts the period back to 1 second.
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle("Enter Log Frequency");
                alert.setMessage("Max Frequency is 3000 seconds");

                final EditText input = new EditText(mContext);
                input.setSingleLine(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                InputFilter[] filterArray = new InputFilter[2];
                filterArray[0] = new InputFilterMinMax(0, 3000);
                filterArray[1] = new InputFilter.LengthFilter(4);
                input.setFilters(filterArray);
                alert.setView(input);

                alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With no number typed, Set changes nothing.
                        if (!input.getText().toString().isEmpty()) {
                            tvLogFrequency.setText(input.getText() + " sec");
                            mFrequency = Integer.parseInt(input.getText().toString());
                        }
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        tvLogFrequency.setText("1 sec");
                        mFrequency = 1;
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });
        // The first status check is armed before the initial "Waiting for log status..." line is
        // shown.
        setupCheckLogState();
        updateLogStatusBox();
    }

    @Override
    public void onUserLeaveHint() {
        // In demo mode no receivers were registered, so only the Bluetooth case unregisters them.
        // The link is closed unless the user is going to MainActivity.
        if (demoMode == false) {
            unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(HMIMessageReceiver);
            receiversRegistered = false;
            if (!stayConnected) {
                ((BtApplication) USBLogActivity.this.getApplication()).getBtHandler().setState(BluetoothProfile.STATE_DISCONNECTED);
                ((BtApplication) USBLogActivity.this.getApplication()).getBtHandler().closeBLEConnection();
            }
        }
        finish();
        super.onUserLeaveHint();
        LinearLayout background = findViewById(R.id.background);
        background.setBackgroundColor(getResources().getColor(R.color.red));
    }

    @Override
    protected void onDestroy() {
        // Ways out without the leave hint, such as a restart, release the receivers here. The
        // status check stops with the screen.
        if (receiversRegistered) {
            unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(HMIMessageReceiver);
        }
        handler.removeCallbacks(checkLogState);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Splash is started first, and then the default back handling closes this screen.
        splashIntent = new Intent(this, Splash.class);
        startActivity(splashIntent);
        super.onBackPressed();
    }

    /**
     * The box works as a rolling log. Once the line count reaches maxLines, the text up to and
     * including the first "\r\n" is dropped before the new line is added, so the count stays the
     * same. For example, with maxLines 4 and 4 lines shown, a fifth line pushes out the first.
     */
    private void logStatusBoxAddLine(String string) {
        if(logStatusBoxLineCount == tvLogStatusBox.getMaxLines()) {
            String temp = tvLogStatusBox.getText().toString();
            int index = temp.indexOf("\r\n");
            temp = temp.substring(index + 2);
            tvLogStatusBox.setText(temp + string + "\r\n");
        } else {
            tvLogStatusBox.append(string + "\r\n");
            logStatusBoxLineCount++;
        }
    }

    private void logStatusBoxFlush() {
        // Setting null text empties the box, and the count goes back to zero to match.
        tvLogStatusBox.setText(null);
        logStatusBoxLineCount = 0;
    }

    /**
     * ACTIVE clears the box and writes two lines from the last status message. The other states
     * add a single line. For example, with statFunction 'A', statDuration 60 and statRunTime 15,
     * the line reads "scheduled to stop in 45 minutes". For 'S', the same difference is given as
     * the minutes until the start.
     */
    private void updateLogStatusBox() {
        switch (usbLogState) {
            case LOG_STATE_ACTIVE:
                logActionButton.setText("STOP USB LOGGING");
                logStatusBoxFlush();
                if (statFunction == 'S') {
                    logStatusBoxAddLine("Logging is scheduled.");
                    logStatusBoxAddLine(statFilename + ".csv scheduled to start in " + (statDuration - statRunTime) + " minutes.");
                } else if (statFunction == 'A') {
                    logStatusBoxAddLine("Logging is active.");
                    if (statDuration == 0) {
                        logStatusBoxAddLine(statFilename + ".csv has been logging for " + statRunTime + " minutes."); }
                    else {
                            logStatusBoxAddLine(statFilename + ".csv scheduled to stop in " + (statDuration - statRunTime) + " minutes.");
                    }
                }
                break;
            case LOG_STATE_INACTIVE:
                logActionButton.setText("START USB LOGGING");
                logStatusBoxAddLine("Logging is inactive.");
                break;
            case LOG_STATE_PROCESS_CMD:
                logStatusBoxAddLine("Processing command...");
                break;
            case LOG_STATE_UNKNOWN:
                logStatusBoxAddLine("Waiting for log status...");
                break;
        }
    }

    /**
     * Each ACK moves the start chain on by one command. The final start ACK and the stop ACK only
     * change the state, and the next status check or status message redraws the box.
     */
    private void processAck() {
        switch(lastSentCmd) {
            case BT_CMD_LOG_START:
                logStatusBoxAddLine("Start Command 1 ACKed.");
                // Sending a different command resets cmdRetries inside sendBTCommand. The redraw
                // then adds "Processing command..." because the state is still PROCESS_CMD.
                sendBTCommand(BTCommand.BT_CMD_TIME_STAMP);
                updateLogStatusBox();
                break;
            case BT_CMD_TIME_STAMP:
                logStatusBoxAddLine("Start Command 2 ACKed.");
                sendBTCommand(BTCommand.BT_CMD_LOG_OPTIONS);
                updateLogStatusBox();
                break;
            case BT_CMD_LOG_OPTIONS:
                logStatusBoxAddLine("Start Command 3 ACKed.");
                usbLogState = USBLogState.LOG_STATE_ACTIVE;
                break;
            case BT_CMD_LOG_STOP:
                logStatusBoxAddLine("Stop Command ACKed.");
                usbLogState = USBLogState.LOG_STATE_INACTIVE;
                break;
        }
    }

    /**
     * A NAK puts back the state from before the command: any start step returns to INACTIVE and a
     * stop returns to ACTIVE.
     */
    private void processNak() {
        switch(lastSentCmd) {
            case BT_CMD_LOG_START:
                logStatusBoxAddLine("Start Command 1 NAKed.");
                usbLogState = USBLogState.LOG_STATE_INACTIVE;
                break;
            case BT_CMD_TIME_STAMP:
                logStatusBoxAddLine("Start Command 2 NAKed.");
                usbLogState = USBLogState.LOG_STATE_INACTIVE;
                break;
            case BT_CMD_LOG_OPTIONS:
                logStatusBoxAddLine("Start Command 3 NAKed.");
                usbLogState = USBLogState.LOG_STATE_INACTIVE;
                break;
            case BT_CMD_LOG_STOP:
                logStatusBoxAddLine("Stop Command NAKed.");
                usbLogState = USBLogState.LOG_STATE_ACTIVE;
                break;
        }
        updateLogStatusBox();
    }

    /**
     * This runs 3 s after each send unless a reply removes it. cmdRetries++ < 3 resends while the
     * count is 0, 1 or 2, which gives three resends. The fourth timeout gives up and restores the
     * state from before the command.
     */
    private Runnable checkResponseTimeout = new Runnable() {
        public void run() {
            if (cmdRetries++ < 3) {
                logStatusBoxAddLine("Command timed out. Retrying...");
                // Resending the same command leaves cmdRetries as it is, because sendBTCommand
                // resets it only when the command changes.
                sendBTCommand(lastSentCmd);
            } else {
                logStatusBoxAddLine("Command Failure. Try again or Reconnect.");
                switch (lastSentCmd) {
                    case BT_CMD_LOG_START:
                    case BT_CMD_TIME_STAMP:
                    case BT_CMD_LOG_OPTIONS:
                        usbLogState = USBLogState.LOG_STATE_INACTIVE;
                        updateLogStatusBox();
                        break;
                    case BT_CMD_LOG_STOP:
                        usbLogState = USBLogState.LOG_STATE_ACTIVE;
                        updateLogStatusBox();
                        break;
                }
            }
        }
    };

    /**
     * If no "*US" status arrived since the check was armed, the log is taken as inactive, even
     * while a command is pending. The box is redrawn and the check re-armed, and re-arming clears
     * the flag.
     */
    private Runnable checkLogState = new Runnable() {
        public void run() {
            if(!logStatusRecieved) {
                usbLogState = USBLogState.LOG_STATE_INACTIVE;
            }
            updateLogStatusBox();
            setupCheckLogState();
        }
    };

    public void setupCheckLogState() {
        // The flag is cleared before each 10 s window. The check re-arms itself, so it repeats
        // until onDestroy removes it.
        logStatusRecieved = false;
        handler.postDelayed(checkLogState, 10000);
    }

    /**
     * In demo mode nothing is sent and no timeout is armed. A tap on start leaves PROCESS_CMD
     * until the next status check sets INACTIVE.
     */
    private void sendBTCommand(BTCommand command) {
        if (demoMode == false) {
            // lastSentCmd records the command so that replies and timeouts refer to it.
            if (lastSentCmd != command) {
                cmdRetries = 0;
                lastSentCmd = command;
            }

            switch (command) {
                case BT_CMD_LOG_START:
                    // "%04X" gives four uppercase hex digits. For example, mStartTime 90,
                    // mDuration 120 and mFilename "DATA" give "LB005A0078DATA".
                    String msgStartLog = String.format("LB%04X%04X%s", mStartTime, mDuration, mFilename);
                    Log.d("HEX", msgStartLog);
                    ((BtApplication) USBLogActivity.this.getApplication()).getBtHandler().SendRawStrToBMC2(msgStartLog);
                    break;
                case BT_CMD_TIME_STAMP:
                    // The year takes four hex digits and the other fields two each. Hour 14
                    // becomes "0E" and minute 30 becomes "1E". The month goes out zero-based.
                    String msgTimeStamp = String.format("TS%04X%02X%02X%02X%02X%02X",
                            mYear, mMonth, mDay, mHour, mMin, mSec);
                    Log.d("HEX", msgTimeStamp);
                    ((BtApplication) USBLogActivity.this.getApplication()).getBtHandler().SendRawStrToBMC2(msgTimeStamp);
                    break;
                case BT_CMD_LOG_OPTIONS:
                    // A period of 1 gives "LO0001" and 3000 gives "LO0BB8".
                    String msgLogOptions = String.format("LO%04X", mFrequency);
                    Log.d("HEX", msgLogOptions);
                    ((BtApplication) USBLogActivity.this.getApplication()).getBtHandler().SendRawStrToBMC2(msgLogOptions);
                    break;
                case BT_CMD_LOG_STOP:
                    // Stop names the file from the latest status message, not the name typed on
                    // this screen.
                    String msgLogStop = String.format("LE%s", statFilename);
                    Log.d("HEX", msgLogStop);
                    ((BtApplication) USBLogActivity.this.getApplication()).getBtHandler().SendRawStrToBMC2(msgLogStop);
                    break;
            }
            // The timeout is armed after every send, resends included. A "*OK" reply removes it.
            handler.postDelayed(checkResponseTimeout, 3000);
        }
    }

    /**
     * This clears the box and then checks the inputs in order: a filename is required, and the
     * date and time must be both set or both unset. Both set schedules a start mStartTime minutes
     * ahead. Neither set starts now, using the current clock for the time stamp.
     */
    private boolean verifyNewLogInput() {
        logStatusBoxFlush();
        if (!filenameSelected) {
            logStatusBoxAddLine("Must give a filename for the log.");
            return false;
        }
        if(dateSelected && timeSelected) {
            final Calendar c = Calendar.getInstance();
            curYear = c.get(Calendar.YEAR);
            curMonth = c.get(Calendar.MONTH);
            curDay = c.get(Calendar.DAY_OF_MONTH);
            curHour = c.get(Calendar.HOUR_OF_DAY);
            curMin = c.get(Calendar.MINUTE);
            curSec = c.get(Calendar.SECOND);

            Calendar mCalender = Calendar.getInstance();
            mCalender.set(mYear, mMonth, mDay, mHour, mMin, mSec);
            // A chosen moment before now is refused.
            if (mCalender.before(c)) {
                logStatusBoxAddLine("Scheduled date/time needs to be past the current date/time.");
                return false;
            } else {
                // Whole minutes are kept by integer division. For example, 9,000,000 ms ahead
                // gives 150, and 90 s ahead gives 1.
                mStartTime = (int) ((mCalender.getTimeInMillis() - c.getTimeInMillis()) / (60*1000));
                // The start time has to fit the four hex digits that the start command uses.
                if (mStartTime > 65535) {
                    logStatusBoxAddLine("Cannot Schedule a log that far away.");
                    return false;
                }
            }
        } else if(dateSelected || timeSelected) {
            logStatusBoxAddLine("Must either complete or cancel Date & Time selection.");
            return false;
        } else {
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mHour = c.get(Calendar.HOUR_OF_DAY);
            mMin = c.get(Calendar.MINUTE);
            mSec = c.get(Calendar.SECOND);
            mStartTime = 0;
        }

        // With no duration given, 0 is sent.
        if (!durationSelected) {
            mDuration = 0;
        }
        return true;
    }

    /**
     * This filter accepts an edit only when the whole resulting field text parses as an int within
     * the bounds.
     */
    private class InputFilterMinMax implements InputFilter {
        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Each bound is parsed with Integer.parseInt, so text that is not a number throws
         * NumberFormatException.
         */
        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The field value is checked as the text the edit would leave: the inserted text
                // in place of dest's dstart..dend. A return of null accepts the edit and ""
                // rejects it. For example, "6553" plus "6" makes 65536, which is outside 0..65535
                // and rejected.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // For a deletion the source is already empty, so returning "" still lets it through.
            // Emptying the field, which fails to parse, is therefore allowed.
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // The bounds may be given in either order, so (3000, 0) checks the same range as (0,
            // 3000).
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
    /**
     * On a disconnect or a disconnect request, the handler is marked disconnected and its
     * connection closed, and the app returns to Splash.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // nothing to do on connect
            } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                ((BtApplication) USBLogActivity.this.getApplication()).getBtHandler().setState(BluetoothProfile.STATE_DISCONNECTED);
                ((BtApplication) USBLogActivity.this.getApplication()).getBtHandler().closeBLEConnection();
                Intent splashIntent = new Intent(mContext, Splash.class);
                startActivity(splashIntent);
                finish();
            }
        }
    };

    /**
     * Only messages longer than 3 characters that start with '*' are handled. "*OKA" and "*OKN"
     * first cancel the pending timeout and then run the ACK or NAK step. "*US" sets ACTIVE and
     * stores the status fields.
     */
    private BroadcastReceiver HMIMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d("BT", "received message from hmi through broadcast and it is " + message);
            int msgLength = message.length();
            if (msgLength > 3 && message.charAt(0) == '*'){
                if ((message.charAt(1) == 'O') && (message.charAt(2)=='K')) {
                    handler.removeCallbacks(checkResponseTimeout);
                    if (message.charAt(3) == 'A') {
                        processAck();
                    } else if (message.charAt(3) == 'N') {
                        processNak();
                    }
                } else if ((message.charAt(1) == 'U') && (message.charAt(2)=='S')) {
                    usbLogState = USBLogState.LOG_STATE_ACTIVE;
                    statFunction = message.charAt(3);
                    // Characters 4..7 and 8..11 are hex run time and duration, and the rest is the
                    // filename. For example, "*USA001E003CDATA" gives run time 30, duration 60 and
                    // file "DATA". A status shorter than 12 characters still sets ACTIVE but
                    // leaves logStatusRecieved false.
                    if (msgLength >= 12) {
                        String time = message.substring(4, 8);
                        statRunTime = Integer.parseInt(time, 16);
                        time = message.substring(8, 12);
                        statDuration = Integer.parseInt(time, 16);
                        statFilename = message.substring(12, msgLength);
                        // Carriage returns and line feeds are swapped for '\0' characters, not
                        // removed, so the string length stays the same.
                        statFilename = statFilename.replace('\r', '\0');
                        statFilename = statFilename.replace('\n', '\0');
                        logStatusRecieved = true;
                        updateLogStatusBox();
                    }
                }
            }
        }
    };
}
