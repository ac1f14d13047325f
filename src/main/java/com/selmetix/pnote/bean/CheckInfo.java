/*
 * Holds the reply's numeric code and its nested enabled value; the private fields have only
 * getters and are filled by reflection.
 */
package com.selmetix.pnote.bean;

/**
 * The device-check server's answer, as Gson reads it.
 */
public class CheckInfo {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private int isEnabled;

        public int getIsEnabled() {
            return isEnabled;
        }
    }
}
