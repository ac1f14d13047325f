/*
 * Carries one request's type plus optional payloads: raw bytes, two strings and a flag. Only the
 * type is fixed at construction, and the payloads are filled through setters afterwards.
 */
package com.selmetix.pnote.bluetooth;

/**
 * A request posted on the EventBus for WindBluetoothService: its type and what it carries.
 */
public class BluetoothEvent {
    private final BluetoothType bluetoothType;
    /**
     * Stays null unless set. Which payloads a type uses is decided by the code that handles the
     * event.
     */
    private byte[] buffer;
    private String otherBuffer;
    private String otherBuffer1;
    /**
     * Defaults to false when never set.
     */
    private boolean bufBoolean;

    public BluetoothEvent(BluetoothType bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public BluetoothType getBluetoothType() {
        return bluetoothType;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public String getOtherBuffer() {
        return otherBuffer;
    }

    public void setOtherBuffer(String otherBuffer) {
        this.otherBuffer = otherBuffer;
    }

    public String getOtherBuffer1() {
        return otherBuffer1;
    }

    public void setOtherBuffer1(String otherBuffer1) {
        this.otherBuffer1 = otherBuffer1;
    }

    public boolean isBufBoolean() {
        return bufBoolean;
    }

    public void setBufBoolean(boolean bufBoolean) {
        this.bufBoolean = bufBoolean;
    }
}
