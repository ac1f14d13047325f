/*
 * Runs a test screen on which each button makes one PNote static call, and PNote posts that call
 * as a command to the Bluetooth layer. Any String posted on the default EventBus is shown at the
 * top of a log text view. onCreate wires every button, registers for events, and starts the
 * service through PNote.init once the runtime permissions are granted; otherwise the permission
 * callback starts it later. A file picked through the system chooser is read whole and sent as
 * firmware data if its path contains "ufw".
 */
package com.selmetix.pnote.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selmetix.pnote.R;
import com.selmetix.pnote.util.FileUtil;
import com.selmetix.pnote.util.PNoteLogger;

import java.util.Calendar;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is the only click listener for its buttons, and onClick tells them apart by view
 * id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView logText;
    private static final int REQUEST_STORAGE_PERMISSION = 1001;
    private static final int REQUEST_SELECT_FILE = 1002;

    /**
     * Builds the same seven-byte local-time layout that PNote.syncTime sends: year low byte, year
     * high byte, month, day, hour, minute, second. For example, a year value of 2100 gives 2100 %
     * 256 = 52 and 2100 / 256 = 8, so the first two bytes are 52 and 8.
     */
    public static byte[] checkTime() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Casting keeps only the low eight bits, so a value above 127 becomes a negative Java byte
        // with the same bit pattern.
        byte lowByte = (byte) (year % 256);
        byte highByte = (byte) (year / 256);
        // Calendar.MONTH counts from 0, so the +1 makes January 1 and December 12, while
        // HOUR_OF_DAY already runs from 0 to 23.
        return new byte[]{
                lowByte,
                highByte,
                (byte) (now.get(Calendar.MONTH) + 1),
                (byte) (now.get(Calendar.DAY_OF_MONTH)),
                (byte) (now.get(Calendar.HOUR_OF_DAY)),
                (byte) (now.get(Calendar.MINUTE)),
                (byte) (now.get(Calendar.SECOND))
        };
    }

    //选择OTA文件
    private void openFileSelector() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_SELECT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker's own result is handled, and only with RESULT_OK and a non-null Intent;
        // a cancelled pick is ignored without any message.
        if (requestCode == REQUEST_SELECT_FILE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // 处理文件 URI
                String path = "无法解析路径";
                // getPath can return null, and the placeholder text kept in that case contains no
                // "ufw", so such a pick ends at the toast.
                if (uri.getPath() != null) {
                    // Removing the "/document/raw:" prefix turns a raw document path into a plain
                    // file path for FileUtil.readFile; other URI paths pass through unchanged.
                    path = uri.getPath().replace("/document/raw:", "");
                }
                // The only test is that "ufw" appears anywhere in the path, so "/x/update.ufw"
                // passes, and so would a folder name containing those letters.
                if (path.indexOf("ufw") != -1) {
                    // The whole file is read into memory and handed to PNote.sendOtaFile as a
                    // single SENDFILEDATA event.
                    byte[] bytes = FileUtil.readFile(path);
                    PNote.sendOtaFile(bytes);
                } else {
                    Toast.makeText(this, "请选择正确文件", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled here without calling super, and closeApp's body is empty, so pressing
        // back leaves the activity open.
        closeApp();
    }

    private void closeApp() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.getStateBtn) {
            // 该按钮不执行操作
        } else if (v.getId() == R.id.connectBtn) {
            // PNote.connectDevice ignores the empty name; only the fixed address string is sent.
            PNote.connectDevice("", "E1:20:06:AD:32:04");
        } else if (v.getId() == R.id.timeBtn) {
            PNote.syncTime();
        } else if (v.getId() == R.id.getCbcBtn) {
            PNote.getCBC();
        } else if (v.getId() == R.id.disConnectBtn) {
            PNote.closeConnect();
        } else if (v.getId() == R.id.startRecordBtn) {
            PNote.startRecord();
        } else if (v.getId() == R.id.endRecordBtn) {
            PNote.stopRecord();
        } else if (v.getId() == R.id.startBackRecordBtn) {
            PNote.startBtnBackRecord();
        } else if (v.getId() == R.id.endBackRecordBtn) {
            PNote.stopBtnBackRecord();
        } else if (v.getId() == R.id.pauseBackRecordBtn) {
            PNote.pauseBtnBackRecord();
        } else if (v.getId() == R.id.continueBackBtn) {
            PNote.continueBtnBackRecord();
        } else if (v.getId() == R.id.startSreachBtn) {//后台扫描
            PNoteLogger.e("startSearch");
            PNote.startSearch();
        } else if (v.getId() == R.id.stopSreachBtn) {
            PNote.stopSearch();
        } else if (v.getId() == R.id.checkBtn) {
            // Besides checking, checkPermission launches a request when anything is missing; in
            // that case nothing else happens here and onRequestPermissionsResult completes the
            // start.
            if (Permission.checkPermission(this)) {
                logText.setText("获取权限成功");
                PNote.init(this);
            }
        } else if (v.getId() == R.id.transferBtn) {
            // The transfer, stop and delete buttons use fixed file names, and offset 0 starts the
            // transfer at the beginning of the file.
            PNote.startGetFile("call20260111-152146.opus", 0);
        } else if (v.getId() == R.id.stopTransferBtn) {
            PNote.stopGetFile("20251227-134422.opus");
        } else if (v.getId() == R.id.deleteBtn) {
            PNote.deleteReordFile("20251219-221748.opus");
        } else if (v.getId() == R.id.isConnectBtn) {
            PNote.isDeviceConnected();
        } else if (v.getId() == R.id.getFileListBtn) {
            PNote.getRecordFileList();
        } else if (v.getId() == R.id.getSizeBtn) {
            PNote.getDeviceCapacity();
        } else if (v.getId() == R.id.getSnBtn) {
            PNote.getSn();
        } else if (v.getId() == R.id.getRecordStateBtn) {
            PNote.getRecordState();
        } else if (v.getId() == R.id.openWiFiBtn) {
            PNote.openWiFi();
        } else if (v.getId() == R.id.closeWiFiBtn) {
            PNote.closeWiFi();
        } else if (v.getId() == R.id.connectWiFiBtn) {
            PNote.connectDeviceWiFi();
        } else if (v.getId() == R.id.stopWiFiBtn) {
            PNote.disconnectDeviceWiFi();
        } else if (v.getId() == R.id.wifiStateBtn) {
            PNote.getDeviceWiFiState();
        } else if (v.getId() == R.id.getGainBtn) {
            PNote.getDeviceGain();
        } else if (v.getId() == R.id.settingGainBtn) {
            // Gain levels 1, 2 and 3 each go to the device as a single byte.
            PNote.setDeviceGain(1);
        } else if (v.getId() == R.id.settingGainBtn2) {
            PNote.setDeviceGain(2);
        } else if (v.getId() == R.id.settingGainBtn3) {
            PNote.setDeviceGain(3);
        } else if (v.getId() == R.id.deleteAllBtn) {
            PNote.deleteAllReordFile();
        } else if (v.getId() == R.id.getCode) {
            PNote.getDeviceVersionCode();
        } else if (v.getId() == R.id.requestGotoMode) {
            PNote.requestDeviceGotoOtaMode();
        } else if (v.getId() == R.id.sendOtaFile) {
            // Reads update.ufw from the app's save path without asking the user; the file picker
            // route ends at the same PNote.sendOtaFile call.
            byte[] bytes = FileUtil.readFile(FileUtil.getSavePath(this, "update.ufw"));
            PNote.sendOtaFile(bytes);
        } else if (v.getId() == R.id.getVersionBtn) {
            PNote.getDeviceVersion();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置全局错误处理，只记录错误信息
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Only the message is logged, and String.valueOf turns a null message into the
                // text "null". With this handler set, errors that RxJava cannot deliver go no
                // further than the log and do not reach the thread's uncaught-exception handler.
                Log.e("error", String.valueOf(throwable.getLocalizedMessage()));
            }
        });
        // The layout must be set before any findViewById call, and each id below must exist in
        // activity_main, or setOnClickListener throws a NullPointerException.
        setContentView(R.layout.activity_main);
        logText = findViewById(R.id.logText);
        findViewById(R.id.getStateBtn).setOnClickListener(this);
        findViewById(R.id.connectBtn).setOnClickListener(this);
        findViewById(R.id.timeBtn).setOnClickListener(this);
        findViewById(R.id.getCbcBtn).setOnClickListener(this);
        findViewById(R.id.deleteBtn).setOnClickListener(this);
        findViewById(R.id.checkBtn).setOnClickListener(this);
        findViewById(R.id.disConnectBtn).setOnClickListener(this);
        findViewById(R.id.startRecordBtn).setOnClickListener(this);
        findViewById(R.id.endRecordBtn).setOnClickListener(this);
        findViewById(R.id.startSreachBtn).setOnClickListener(this);
        findViewById(R.id.stopSreachBtn).setOnClickListener(this);
        findViewById(R.id.getFileListBtn).setOnClickListener(this);
        findViewById(R.id.transferBtn).setOnClickListener(this);
        findViewById(R.id.stopTransferBtn).setOnClickListener(this);
        findViewById(R.id.startBackRecordBtn).setOnClickListener(this);
        findViewById(R.id.endBackRecordBtn).setOnClickListener(this);
        findViewById(R.id.pauseBackRecordBtn).setOnClickListener(this);
        findViewById(R.id.continueBackBtn).setOnClickListener(this);
        findViewById(R.id.isConnectBtn).setOnClickListener(this);
        findViewById(R.id.getSizeBtn).setOnClickListener(this);
        findViewById(R.id.getSnBtn).setOnClickListener(this);
        findViewById(R.id.getRecordStateBtn).setOnClickListener(this);
        findViewById(R.id.getRecordStateBtn).setOnClickListener(this);
        findViewById(R.id.openWiFiBtn).setOnClickListener(this);
        findViewById(R.id.closeWiFiBtn).setOnClickListener(this);
        findViewById(R.id.connectWiFiBtn).setOnClickListener(this);
        findViewById(R.id.stopWiFiBtn).setOnClickListener(this);
        findViewById(R.id.wifiStateBtn).setOnClickListener(this);
        findViewById(R.id.getGainBtn).setOnClickListener(this);
        findViewById(R.id.settingGainBtn).setOnClickListener(this);
        findViewById(R.id.settingGainBtn2).setOnClickListener(this);
        findViewById(R.id.settingGainBtn3).setOnClickListener(this);
        findViewById(R.id.deleteAllBtn).setOnClickListener(this);
        findViewById(R.id.getCode).setOnClickListener(this);
        findViewById(R.id.requestGotoMode).setOnClickListener(this);
        findViewById(R.id.sendOtaFile).setOnClickListener(this);
        findViewById(R.id.getVersionBtn).setOnClickListener(this);
        //注册事件
        EventBus.getDefault().register(this);
        // The activity registers before the service starts, so String events the service posts
        // afterwards already reach onDeviceStateEvent.
        if (Permission.checkPermission(this)) {
            PNote.init(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isRegistered check keeps unregister from being called when this activity is not
        // registered on the bus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceStateEvent(String state) {
        // The newest entry goes on top: the state and a newline are placed before the existing
        // text, and old lines are never trimmed.
        logText.setText(new StringBuilder(state).append("\n").append(logText.getText()).toString());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Neither the request code nor grantResults is read; the full permission list is checked
        // again instead. If anything is still missing, checkPermission starts another request as
        // well as returning false, so a denial shows the failure text and prompts again.
        if (Permission.checkPermission(this)) {
            logText.setText("获取权限成功");
            PNote.init(this);
        } else {
            logText.setText("获取权限失败");
        }
    }
}
