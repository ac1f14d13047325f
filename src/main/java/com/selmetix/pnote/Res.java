package com.selmetix.pnote;

/**
 * The app's R under the names the screen uses: the ids and layout come from the aapt-made R.
 */
public final class Res {
    public static final class Ids {
        public static final int checkBtn = R.id.checkBtn;
        public static final int closeWiFiBtn = R.id.closeWiFiBtn;
        public static final int connectBtn = R.id.connectBtn;
        public static final int connectWiFiBtn = R.id.connectWiFiBtn;
        public static final int continueBackBtn = R.id.continueBackBtn;
        public static final int deleteAllBtn = R.id.deleteAllBtn;
        public static final int deleteBtn = R.id.deleteBtn;
        public static final int disConnectBtn = R.id.disConnectBtn;
        public static final int endBackRecordBtn = R.id.endBackRecordBtn;
        public static final int endRecordBtn = R.id.endRecordBtn;
        public static final int getCbcBtn = R.id.getCbcBtn;
        public static final int getCode = R.id.getCode;
        public static final int getFileListBtn = R.id.getFileListBtn;
        public static final int getGainBtn = R.id.getGainBtn;
        public static final int getRecordStateBtn = R.id.getRecordStateBtn;
        public static final int getSizeBtn = R.id.getSizeBtn;
        public static final int getSnBtn = R.id.getSnBtn;
        public static final int getStateBtn = R.id.getStateBtn;
        public static final int getVersionBtn = R.id.getVersionBtn;
        public static final int isConnectBtn = R.id.isConnectBtn;
        public static final int logText = R.id.logText;
        public static final int openWiFiBtn = R.id.openWiFiBtn;
        public static final int pauseBackRecordBtn = R.id.pauseBackRecordBtn;
        public static final int requestGotoMode = R.id.requestGotoMode;
        public static final int sendOtaFile = R.id.sendOtaFile;
        public static final int settingGainBtn = R.id.settingGainBtn;
        public static final int settingGainBtn2 = R.id.settingGainBtn2;
        public static final int settingGainBtn3 = R.id.settingGainBtn3;
        public static final int startBackRecordBtn = R.id.startBackRecordBtn;
        public static final int startRecordBtn = R.id.startRecordBtn;
        public static final int startSreachBtn = R.id.startSreachBtn;
        public static final int stopSreachBtn = R.id.stopSreachBtn;
        public static final int stopTransferBtn = R.id.stopTransferBtn;
        public static final int stopWiFiBtn = R.id.stopWiFiBtn;
        public static final int timeBtn = R.id.timeBtn;
        public static final int transferBtn = R.id.transferBtn;
        public static final int wifiStateBtn = R.id.wifiStateBtn;
    }

    public static final class layout {
        public static final int activity_main = R.layout.activity_main;
    }
}
