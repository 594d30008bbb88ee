package com.solvinia.bbflowmeter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/**
 * Stand-in for the flow meter, a device that is not rebuilt here. Over Robolectric's Bluetooth
 * shadows it is announced as discovery would announce it, serves the meter's serial service to
 * the GATT connection the app opens, and drops the link when told. It answers nothing by itself:
 * its caller says what the meter sends.
 */
public class MeterStandIn {

    /** The name Splash lists devices by. */
    public static final String NAME = "SmartFlow BT";

    public final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public MeterStandIn(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The meter accepts each connection and serves its service on it. */
    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service =
                new BluetoothGattService(BtHandler.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BtHandler.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(BtHandler.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(
                new BluetoothGattDescriptor(BtHandler.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Announces a device to the app as discovery does: one ACTION_FOUND broadcast. */
    public static void announce(Context context, BluetoothDevice found) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
    }

    public static void finishDiscovery(Context context) {
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /**
     * Sends one message as a notification, as the meter does once the app has switched
     * notifications on; returns false when it has not.
     */
    public boolean send(String message) {
        BluetoothGattDescriptor cccd = notifyCharacteristic == null ? null
                : notifyCharacteristic.getDescriptor(BtHandler.CCCD_UUID);
        if (cccd == null || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        byte[] value = message.getBytes();
        notifyCharacteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, value);
        return true;
    }

    /** The last command the app wrote to the meter. */
    public String lastCommand() {
        return new String(shadowOf(gatt).getLatestWrittenBytes());
    }

    /** The meter goes out of reach: the link drops and the system tells the app. */
    public void drop(Context context) {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public BluetoothGatt gatt() {
        return gatt;
    }
}
