package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Part of the pen stand-in: sits between Robolectric's GATT shadow and the app's callback, hands
 * each characteristic write to the pen and passes every callback on to the app.
 */
class GattRelay extends BluetoothGattCallback {
    /**
     * Callbacks not overridden here, such as onPhyUpdate and onPhyRead, stop at
     * BluetoothGattCallback's empty bodies and never reach the app's callback.
     */
    private final BluetoothGattCallback app;
    private final Pen pen;

    GattRelay(BluetoothGattCallback app, Pen pen) {
        this.app = app;
        this.pen = pen;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue();
        app.onCharacteristicWrite(gatt, c, status);
        pen.written(c.getUuid(), value);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicRead(gatt, c, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        app.onCharacteristicChanged(gatt, c);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
        app.onDescriptorRead(gatt, d, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(gatt, d, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        app.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        app.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        app.onMtuChanged(gatt, mtu, status);
    }
}
