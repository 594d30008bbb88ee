package com.solvinia.bbflowmeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * The Bluetooth LE link to one meter. Commands are written as text to the meter's write
 * characteristic; each notification the meter sends is one message, handed to the screen in
 * front as an "HMIMessage" local broadcast with the text in the extra "message".
 */
public class BtHandler {

    /**
     * The meter's serial-over-BLE service: one characteristic the app writes commands to, and one
     * the meter notifies its messages on.
     */
    static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Activity mParent;
    private BluetoothAdapter mBTAdapter;
    private BluetoothGatt mGatt;
    /**
     * One of the BluetoothProfile.STATE_* values; 0 is no connection. GATT callbacks set it from
     * a binder thread.
     */
    private volatile int mState = BluetoothProfile.STATE_DISCONNECTED;

    public BtHandler(Activity parent) {
        mParent = parent;
    }

    /**
     * The screen in front: it serves the GATT connection and the local broadcasts.
     */
    public void setmParent(Activity parent) {
        mParent = parent;
    }

    public void initBluetooth() {
        BluetoothManager manager = (BluetoothManager) mParent.getSystemService(Context.BLUETOOTH_SERVICE);
        mBTAdapter = manager.getAdapter();
    }

    public void setupConnection(String address) {
        setState(BluetoothProfile.STATE_CONNECTING);
        mGatt = mBTAdapter.getRemoteDevice(address).connectGatt(mParent, false, mGattCallback);
    }

    public void setState(int state) {
        mState = state;
    }

    public String getConnectionStateString() {
        switch (mState) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "STATE_NONE";
        }
    }

    public void SendRawStrToBMC2(String str) {
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(SERVICE_UUID);
        // Without a link nothing is sent; the log screen's response timeout reports the failure.
        if (service == null) {
            Log.d("BT", "no link to send " + str);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_UUID);
        characteristic.setValue(str.getBytes());
        mGatt.writeCharacteristic(characteristic);
    }

    public void closeBLEConnection() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("BT", "connection state " + newState + ", status " + status);
            // The link counts as connected once notifications are on, in onDescriptorWrite.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else {
                setState(newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service == null) {
                Log.d("BT", "the meter's service was not found");
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(NOTIFY_UUID);
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setState(BluetoothProfile.STATE_CONNECTED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("HMIMessage");
            intent.putExtra("message", new String(characteristic.getValue()));
            LocalBroadcastManager.getInstance(mParent).sendBroadcast(intent);
        }
    };
}
