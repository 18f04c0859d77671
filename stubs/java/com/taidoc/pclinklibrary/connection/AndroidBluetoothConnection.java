// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
// The meter on the other end is the in-process FakeMeter, not a radio link.
package com.taidoc.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;

import com.taidoc.pclinklibrary.exceptions.CommunicationTimeoutException;

import java.util.UUID;

/**
 * A link to one meter. States (getState): 0 none, 1 listening, 2 connecting, 3 connected.
 * Callbacks run on the looper of the handler given to ConnectionManager. That handler would also
 * get what 1 with arg1 = 4 / 5 / 6 for a meter that connects on its own while listening, a
 * Bluetooth stack failure, or such a BLE link; a link the app opens with LeConnect is reported to
 * the listener only (the app starts its own follow-up for it, and a second one on message 6 would
 * drop the link), and this stand-in's meter never connects on its own.
 */
public class AndroidBluetoothConnection {

    public interface LeConnectedListener {
        void onConnectionTimeout();

        void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState);

        /** The meter's notifications are on: the link is ready for commands. */
        void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /** The meter sent data on its notify characteristic. */
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    // Placeholder id of the meter's data characteristic in this stand-in.
    private static final UUID DATA_CHARACTERISTIC = UUID.fromString("b90fc0f9-2110-470c-afd6-3f0dbe3aa8f7");

    private final Handler mHandler;
    private final FakeMeter mMeter = new FakeMeter();
    private LeConnectedListener mLeConnectedListener;
    private volatile int mState = STATE_NONE;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;

    public AndroidBluetoothConnection(Handler handler) {
        mHandler = handler;
    }

    /** The meter at the other end of this link. */
    public FakeMeter getMeter() {
        return mMeter;
    }

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    public void setLeConnectedListener(LeConnectedListener listener) {
        mLeConnectedListener = listener;
    }

    /** The fake meter is the only model on this link, so there is no other model to scan for. */
    public void canScanV3KNV(boolean canScan) {
    }

    /**
     * Connects to the meter: the state becomes 3 at once, then the listener gets
     * onCharacteristicChanged_Notify.
     */
    public void LeConnect(Context context, BluetoothDevice device) {
        if (device == null) {
            return;
        }
        closeGatt();
        mDevice = device;
        mState = STATE_CONNECTING;
        mGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
        });
        mCharacteristic = new BluetoothGattCharacteristic(DATA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mMeter.poweredOff = false;
        mState = STATE_CONNECTED;
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCharacteristic characteristic = mCharacteristic;
        post(new Runnable() {
            @Override
            public void run() {
                if (mLeConnectedListener != null) {
                    mLeConnectedListener.onCharacteristicChanged_Notify(gatt, characteristic);
                }
            }
        });
    }

    /** The LE link to this device is up. */
    public void LeConnected(BluetoothDevice device) {
        if (device != null) {
            mDevice = device;
            mState = STATE_CONNECTED;
        }
    }

    public void LeDisconnect() {
        closeGatt();
        mState = STATE_NONE;
    }

    public void LeListen() {
        mState = STATE_LISTEN;
    }

    public void listen() {
        mState = STATE_LISTEN;
    }

    public void disconnect() {
        closeGatt();
        mState = STATE_NONE;
    }

    public String getConnectedDeviceName() {
        return (mState == STATE_CONNECTED && mDevice != null) ? mDevice.getName() : null;
    }

    public String getConnectedDeviceAddress() {
        return (mState == STATE_CONNECTED && mDevice != null) ? mDevice.getAddress() : null;
    }

    /**
     * Sends one command frame (ints 0..255, checksum included) and returns the meter's reply as 8
     * ints. CommunicationTimeoutException when not connected or when the meter does not answer.
     */
    public synchronized int[] sendAndReceive(int[] cmd) {
        if (mState != STATE_CONNECTED) {
            throw new CommunicationTimeoutException();
        }
        int[] reply = mMeter.answer(cmd);
        if (reply == null) {
            throw new CommunicationTimeoutException();
        }
        if (mMeter.poweredOff) {
            disconnect();
        }
        return reply;
    }

    /**
     * The meter sends these frames in one notification; the listener gets onCharacteristicChanged.
     */
    public void notifyFromMeter(int[]... frames) {
        if (mState != STATE_CONNECTED || mCharacteristic == null) {
            return;
        }
        byte[] value = new byte[frames.length * 8];
        for (int f = 0; f < frames.length; f++) {
            for (int i = 0; i < 8; i++) {
                value[f * 8 + i] = (byte) frames[f][i];
            }
        }
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCharacteristic characteristic = mCharacteristic;
        characteristic.setValue(value);
        post(new Runnable() {
            @Override
            public void run() {
                if (mLeConnectedListener != null) {
                    mLeConnectedListener.onCharacteristicChanged(gatt, characteristic);
                }
            }
        });
    }

    private void post(Runnable r) {
        if (mHandler != null) {
            mHandler.post(r);
        } else {
            r.run();
        }
    }

    private void closeGatt() {
        if (mGatt != null) {
            try {
                mGatt.close();
            } catch (RuntimeException e) {
                // already gone
            }
            mGatt = null;
        }
    }
}
