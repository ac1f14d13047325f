/*
 * Plain public fields, set and read directly by other code; isConnected and isbtConnected are kept
 * as separate flags.
 */
package com.selmetix.pnote.bean;

/**
 * What the service knows of the pen it talks to.
 */
public class WindDeviceInfo {
    public String name;
    public String MAC;
    public boolean isConnected;
    public boolean isbtConnected;
    //0停止 1录音中 2暂停
    public int recordState;
}
