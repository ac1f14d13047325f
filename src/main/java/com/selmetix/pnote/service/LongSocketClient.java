/*
 * Keeps one process-wide TCP connection to a configured server. It reads the server's byte stream
 * and cuts it into packets that start with 0x5A and carry a little-endian length in bytes 4 and 5,
 * so a whole packet is 6 + that length bytes. init() must come before connect(), which runs the
 * attempt on a five-thread pool; there a watchdog enforces the connect timeout and, on success, a
 * receive loop feeds each read into the reassembly code. Meanwhile a heartbeat ticks on the main
 * looper and writes on the pool. The receive loop, reassembly and heartbeat share the socket, its
 * streams, the half-packet buffer and its open flag. Received data, status changes, errors and
 * progress are all posted to the main looper, where status listeners hear first and the
 * SocketCallback second.
 */
package com.selmetix.pnote.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 长连接 Socket 客户端
 */
public class LongSocketClient {

    // ===================== 动态长度字段组包配置 =====================
    private static final byte PACKET_MARK = 0x5A;
    // 第5（索引4）、6（索引5）字节 = 小端序动态长度
    private static final int LENGTH_FIELD_INDEX_1 = 4;
    /**
     * With 0x03 at index 4 and 0x01 at index 5 the length is 0x0103 = 259, so the full packet is
     * 265 bytes.
     */
    private static final int LENGTH_FIELD_INDEX_2 = 5;
    private static final int MIN_PACKET_LENGTH = 6; // 最小包长度：包头到长度字段结束
    private static final int MIN_DYNAMIC_LENGTH = 1; // 动态长度下限（再小直接丢弃）

    // ===================== 基础配置 =====================
    private static final String TAG = "LongSocketClient";
    /**
     * Used twice, in milliseconds: as the socket connect timeout and as the limit the watchdog
     * polls against.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    /**
     * Ten minutes; a read that sees no data for this long throws, which the receive loop reports
     * as a disconnect.
     */
    private static final int DEFAULT_READ_TIMEOUT = 10 * 60 * 1000;
    private static final int DEFAULT_RECONNECT_INTERVAL = 3000;
    private static final int DEFAULT_MAX_RECONNECT_COUNT = 5;
    /**
     * Appended only after each heartbeat payload; sendBytes and sendMessage write data without it.
     */
    private static final byte[] DEFAULT_MSG_DELIMITER = "\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Size of the array each socket read fills, so one read hands at most this many bytes to
     * reassembly.
     */
    private static final int DEFAULT_BUFFER_SIZE = 10240;
    private static final long DEFAULT_HEARTBEAT_INTERVAL = 30 * 1000;
    /**
     * Followed by the delimiter on each tick, so with the defaults a heartbeat is two bytes.
     */
    private static final byte[] DEFAULT_HEARTBEAT_DATA = new byte[]{0x01};
    /**
     * Watchdog poll period, so a connect timeout fires up to about this much late: a 5000 ms limit
     * is caught at roughly 5100 ms.
     */
    private static final int CONNECT_TIMEOUT_CHECK_INTERVAL = 100;
    // 半包缓存的默认容量
    private static final int DEFAULT_MAX_TEMP_BUFFER_SIZE = 20480; // 可调整为 10240/50k 等
    // ===================== 强制回调配置 =====================
    // 强制回调积压阈值（默认20KB=20480字节，匹配半包缓存容量）
    private static final int FORCE_CALLBACK_THRESHOLD = 20480;
    // 组包未完成时的强制回调超时（10s）
    private static final long FORCE_CALLBACK_TIMEOUT = 10 * 1000L;
    // ===================== 半包缓存 =====================
    private ByteBuffer halfPacketBuffer; // 半包缓存，容量默认DEFAULT_MAX_TEMP_BUFFER_SIZE


    // 核心组件
    private Socket socket;
    /**
     * Both streams belong to the current socket; closeResources closes and nulls them together
     * with it.
     */
    private OutputStream outputStream;
    private InputStream inputStream;

    // 配置字段（可自定义）
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    /**
     * Applied with setSoTimeout when runConnect creates the socket, so a change takes effect on
     * the next connection.
     */
    private int readTimeout = DEFAULT_READ_TIMEOUT;
    private int reconnectInterval = DEFAULT_RECONNECT_INTERVAL;
    private int maxReconnectCount = DEFAULT_MAX_RECONNECT_COUNT;
    private int currentReconnectCount = 0;
    private byte[] msgDelimiter = DEFAULT_MSG_DELIMITER;
    /**
     * Read when a receive loop starts; a change affects only the next loop.
     */
    private int bufferSize = DEFAULT_BUFFER_SIZE;
    /**
     * Gates only logD; logE and logW always write.
     */
    private boolean debugLogEnable = false;
    private long heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
    private byte[] heartbeatData = DEFAULT_HEARTBEAT_DATA;
    // 半包缓存最大字节数（可自定义，默认20KB）
    private int maxTempBufferSize = DEFAULT_MAX_TEMP_BUFFER_SIZE;
    // 线程池
    private final ThreadPoolExecutor executor;
    /**
     * Held for a whole connect attempt, including the blocking connect, so disconnect() waits
     * until a running attempt ends.
     */
    private final ReentrantLock connectLock = new ReentrantLock();
    /**
     * Keeps a second receive loop from being started; the loop clears it in its finally block.
     */
    private volatile boolean isReceiving = false;
    /**
     * True from the start of runConnect until it succeeds or fails; the watchdog keeps polling
     * only while it stays true, and connect() refuses to start another attempt meanwhile.
     */
    private volatile boolean isReconnecting = false;
    /**
     * Read by the heartbeat tick on the main looper; once false, the tick does not reschedule
     * itself.
     */
    private volatile boolean isHeartbeatRunning = false;
    // 回调接口 + 状态监听器
    private SocketCallback callback;
    private String serverIp;
    private int serverPort;
    /**
     * Bound to the main looper, so every callback except onSendSuccess runs on the main thread in
     * posting order, whatever thread produced it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can cancel the pending tick by identity.
     */
    private final Runnable heartbeatRunnable = this::sendHeartbeat;
    // 状态监听器集合
    private final List<ConnectionStatusListener> statusListeners = new ArrayList<>();
    // 标记是否有未完成的半包（防止误回调）
    private volatile boolean hasUncompletedPacket = false;

    private LongSocketClient() {
        // Up to five core threads, so the blocking receive loop and a connect attempt leave
        // threads for the watchdog and the heartbeat writes. Beyond them tasks wait in a queue of
        // 50; when that is full, the oldest queued task is dropped silently.
        executor = new ThreadPoolExecutor(
                DEFAULT_CORE_THREAD,
                DEFAULT_MAX_THREAD,
                THREAD_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(50),
                LongSocketClient::newThread,
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
        // Allocated with the default capacity because the constructor runs before any setter;
        // setMaxTempBufferSize replaces it.
        halfPacketBuffer = ByteBuffer.allocate(maxTempBufferSize);
    }
    // 获取单例
    public static LongSocketClient getInstance() {
        // The holder class is initialised on the first call, so the instance and its pool are
        // created lazily and only once, under class-initialisation rules.
        return SingletonHolder.INSTANCE;
    }
    // =================== 对外API ===================
    /**
     * 安全关闭连接，释放所有资源 - 客户端使用结束时调用
     */
    public void destroy() {
        // Runs the normal disconnect first, so streams are closed, the heartbeat flag is cleared
        // and a DISCONNECTED status is posted before the pool goes away.
        disconnect();
        // 关闭线程池
        executor.shutdownNow();
        try {
            // shutdownNow interrupts running tasks, including a receive loop blocked in read, and
            // this waits up to a second for them. The pool cannot be restarted, and
            // DiscardOldestPolicy drops tasks once the pool is shut down, so later connect() calls
            // on this singleton start nothing.
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Drops every pending post on the main looper, including queued status, error and data
        // callbacks and the next heartbeat tick, unless the looper has already run them.
        mainHandler.removeCallbacksAndMessages(null);
        callback = null;
        clearConnectionStatusListeners(); // 清空所有监听器
        logD("客户端已销毁");
    }
    /**
     * 初始化客户端参数（必须调用，在connect之前）
     */
    public void init(String serverIp, int serverPort, SocketCallback callback) {
        // Only stores the values; nothing is checked until connect(), and calling it again
        // replaces the callback used for every later report.
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.callback = callback;
        logD("初始化：IP=" + serverIp + ", Port=" + serverPort);
    }
    /**
     * 发起连接（异步方式）
     */
    public void connect() {
        // isReconnecting is set inside runConnect on the pool, so this guard sees attempts already
        // running, not one still waiting in the queue.
        if (isConnected() || isReconnecting) {
            logD("已连接/重连中，无需操作");
            callbackProgress("已连接/重连中，无需操作");
            return;
        }
        // A bad address is reported, not thrown: onError gets this message and then, from the
        // FAILED status, a second onError with the generic failure text.
        if (serverIp == null || serverPort <= 0) {
            String errorMsg = "配置异常：IP/端口未设置";
            logE(errorMsg);
            callbackError(errorMsg);
            notifyStatusChanged(ConnectionStatus.FAILED);
            return;
        }
        // Unlike the address check, a missing callback throws on the caller's thread.
        if (callback == null) {
            throw new IllegalArgumentException("SocketCallback 未初始化");
        }
        // Returns at once; the attempt and all its results arrive later through the main looper.
        executor.execute(this::runConnect);
    }
    /**
     * 断开连接（释放资源，不销毁实例）
     */
    public void disconnect() {
        // Taking the lock makes this wait out a connect attempt in progress before the flags are
        // reset.
        connectLock.lock(); // 加锁，确保disconnect和并发操作互斥
        try {
            isReconnecting = false;
            isHeartbeatRunning = false;
            currentReconnectCount = 0;
        } finally {
            connectLock.unlock(); // 确保锁一定释放
        }
        // If a receive loop is blocked in read, closing its socket makes the read throw, so that
        // loop also posts an error and its own DISCONNECTED before ending.
        stopHeartbeat();
        closeResources();
        isReceiving = false;
        logD("主动断开连接");
        // The status carries the socket reference, already null after closeResources.
        notifyStatusChanged(ConnectionStatus.DISCONNECTED);
        callbackProgress("连接已断开");
    }
    /**
     * 发送字符串到服务器
     */
    public void sendMessage(String message) {
        // Text is sent as UTF-8 with no delimiter added.
        if (message == null || message.isEmpty()) {
            callbackError("发送消息为空");
            return;
        }
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        sendBytes(data);
    }
    /**
     * 发送字节数组
     */
    public void sendBytes(byte[] data) {
        if (data == null || data.length == 0) {
            callbackError("发送数据为空");
            return;
        }
        // The write below happens on the caller's thread and blocks until the bytes are written
        // and flushed.
        if (!isConnected()) {
            callbackError("连接未建立，无法发送");
            return;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
            logD("发送数据成功：长度=" + data.length);
            // onSendSuccess and this progress call run directly on the sending thread, unlike
            // every other callback, which is posted to the main looper.
            if (callback != null) {
                callback.onSendSuccess(data);
                callback.onProgress("发送成功：长度=" + data.length);
            }
        } catch (Exception e) {
            // A failed write counts as a lost connection: DISCONNECTED is posted before the error,
            // so onDisconnect arrives before onError. Delivering it clears the socket reference,
            // so isConnected() turns false.
            String errorMsg = "发送失败：" + e.getMessage();
            logE(errorMsg);
            notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            callbackError(errorMsg);
        }
    }
    /**
     * 判断是否已连接
     */
    public boolean isConnected() {
        // All five checks must pass; after a DISCONNECTED status is delivered the reference is
        // null, so this is false even if the socket object is still open.
        return socket != null && !socket.isClosed() && socket.isConnected() &&
                !socket.isInputShutdown() && !socket.isOutputShutdown();
    }

    /**
     * 心跳是否在运行
     */
    public boolean isHeartbeatRunning() {
        return isHeartbeatRunning;
    }
    /**
     * 设置连接状态监听器
     */
    public void addConnectionStatusListener(ConnectionStatusListener listener) {
        // contains uses equals, so a listener already registered is not added twice.
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
            logD("添加监听器：" + listener.getClass().getSimpleName());
        }
    }
    /**
     * 移除连接状态监听器
     */
    public void removeConnectionStatusListener(ConnectionStatusListener listener) {
        if (listener != null) {
            statusListeners.remove(listener);
            logD("移除监听器：" + listener.getClass().getSimpleName());
        }
    }
    /**
     * 清空所有连接状态监听器
     */
    public void clearConnectionStatusListeners() {
        statusListeners.clear();
        logD("清空所有监听器");
    }
    // =================== 配置方法（链式调用） ===================
    public LongSocketClient setConnectTimeout(int connectTimeout) {
        // Zero or negative falls back to the 5000 ms default; the same rule holds for the other
        // timing and size setters.
        this.connectTimeout = connectTimeout <= 0 ? DEFAULT_CONNECT_TIMEOUT : connectTimeout;
        return this;
    }
    public LongSocketClient setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout <= 0 ? DEFAULT_READ_TIMEOUT : readTimeout;
        return this;
    }
    public LongSocketClient setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval <= 0 ? DEFAULT_RECONNECT_INTERVAL : reconnectInterval;
        return this;
    }
    public LongSocketClient setMaxReconnectCount(int maxReconnectCount) {
        // Unlike the other setters, zero is kept here; only negative values fall back to the
        // default.
        this.maxReconnectCount = maxReconnectCount < 0 ? DEFAULT_MAX_RECONNECT_COUNT : maxReconnectCount;
        return this;
    }
    public LongSocketClient setMsgDelimiter(byte[] delimiter) {
        // A null or empty delimiter restores the newline default; otherwise the given array itself
        // is stored.
        this.msgDelimiter = (delimiter == null || delimiter.length <= 0) ? DEFAULT_MSG_DELIMITER : delimiter;
        return this;
    }
    public LongSocketClient setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize <= 0 ? DEFAULT_BUFFER_SIZE : bufferSize;
        return this;
    }
    public LongSocketClient setDebugLogEnable(boolean debugLogEnable) {
        // The flag is set before logging, so this line appears only when logging is being turned
        // on.
        this.debugLogEnable = debugLogEnable;
        logD("调试日志：" + (debugLogEnable ? "开启" : "关闭"));
        return this;
    }
    public LongSocketClient setHeartbeatConfig(long interval, byte[] data) {
        this.heartbeatInterval = interval <= 0 ? DEFAULT_HEARTBEAT_INTERVAL : interval;
        // The interval is in milliseconds; both values are read on each tick, so a change applies
        // from the next heartbeat.
        this.heartbeatData = (data == null || data.length <= 0) ? DEFAULT_HEARTBEAT_DATA : data;
        logD("心跳配置：间隔=" + heartbeatInterval + "ms，数据=" + Arrays.toString(heartbeatData));
        return this;
    }
    public LongSocketClient setMaxTempBufferSize(int maxBufferSize) {
        this.maxTempBufferSize = maxBufferSize <= 0 ? DEFAULT_MAX_TEMP_BUFFER_SIZE : maxBufferSize;
        // A fresh buffer replaces the old one, so any half packet held at the time is lost;
        // reassembly and the receive loop see the new capacity on their next access.
        this.halfPacketBuffer = ByteBuffer.allocate(this.maxTempBufferSize);
        logD("缓冲区最大容量：" + this.maxTempBufferSize + "字节");
        return this;
    }
    // =================== 私有核心逻辑===================
    // 日志工具
    private void logD(String msg) {
        if (!debugLogEnable) return;
        Log.d(TAG, msg);
    }
    private void logE(String msg) {
        Log.e(TAG, msg);
    }
    private void logW(String msg) {
        Log.w(TAG, msg);
    }
    // 线程工厂
    private static Thread newThread(Runnable r) {
        // Every pool thread gets this same name.
        return new Thread(r, "LongSocketClient-Thread");
    }
    private void autoReconnect() {
    }
    private void notifyStatusChanged(ConnectionStatus status) {
        // Captures the socket current at call time; dispatch later clears the reference only if it
        // still points at this socket.
        notifyStatusChanged(status, socket);
    }
    private void notifyStatusChanged(ConnectionStatus status, Socket reported) {
        logD("状态变化：" + status.name());
        // Status, error and progress reports are all posted to the main looper and delivered there
        // in posting order. The socket the status is about goes with it.
        mainHandler.post(() -> dispatchStatusChanged(status, reported));
    }
    private void callbackError(String msg) {
        mainHandler.post(() -> dispatchError(msg));
    }
    private void callbackProgress(String msg) {
        mainHandler.post(() -> dispatchProgress(msg));
    }
    // =================== 动态字段组包 ===================
    /**
     * 处理动态长度字段组包：
     * - 无半包时：0x5A 之前的数据直接回调，从 0x5A 开始的数据放入半包缓存并检测完整包
     * - 有半包时：数据继续追加到半包缓存并检测完整包
     * - 缓存容量不足时丢弃数据
     *
     * 包结构：0x5A 位于索引0，索引4、5为小端序长度 len，完整包总长度 = 6 + len
     */
    private void processPacketReassembly(byte[] buffer, int readLen) {
        // Each branch below sets bufferOffset to readLen, so the loop body runs once per read.
        int bufferOffset = 0;
        while (bufferOffset < readLen) {
            // ---------------- 场景1：无未完成半包，找下一个 0x5A 开头 ----------------
            if (!hasUncompletedPacket) {
                int markIndex = -1;
                // Linear scan for the first 0x5A at or after the offset; bytes before it are never
                // treated as part of a packet.
                for (int i = bufferOffset; i < readLen; i++) {
                    if (buffer[i] == PACKET_MARK) {
                        markIndex = i;
                        break;
                    }
                }
                if (markIndex == -1) {
                    // 当前缓冲区没有 0x5A，直接回调
                    byte[] validData = new byte[readLen - bufferOffset];
                    System.arraycopy(buffer, bufferOffset, validData, 0, validData.length);
                    postReceiveCallback(validData);
                } else {
                    // 如果 0x5A 前面有前缀数据，先回调掉
                    if (markIndex > bufferOffset) {
                        byte[] prefix = new byte[markIndex - bufferOffset];
                        System.arraycopy(buffer, bufferOffset, prefix, 0, prefix.length);
                        postReceiveCallback(prefix);
                    }
                    // 开启新半包：从 0x5A 开始交给拼接逻辑
                    hasUncompletedPacket = true;
                    int packetDataLen = readLen - markIndex;
                    // Everything from the mark to the end of the read must fit in the remaining
                    // capacity; if not, that whole tail is dropped and no half packet is opened.
                    if (halfPacketBuffer.remaining() >= packetDataLen) {
                        halfPacketBuffer.put(buffer, markIndex, packetDataLen);
                        checkCompletePacketByDynamicLength();
                    } else {
                        logW("半包缓存容量不足，丢弃部分数据");
                        hasUncompletedPacket = false;
                    }
                }
                bufferOffset = readLen;
            }
            // ---------------- 场景2：已有半包，继续追加数据/检测完整包 ----------------
            else {
                // While a half packet is open the whole read is appended, with no search for a new
                // mark; bytes past the packet are sorted out by the completeness check.
                int packetDataLen = readLen - bufferOffset;
                if (halfPacketBuffer.remaining() >= packetDataLen) {
                    halfPacketBuffer.put(buffer, bufferOffset, packetDataLen);
                    checkCompletePacketByDynamicLength();
                    bufferOffset = readLen; // 数据消费完毕
                    // 查找剩余数据中的下一个 0x5A
                    for (int i = bufferOffset; i < readLen; i++) {
                        if (buffer[i] == PACKET_MARK) {
                            logD("检测到下一个0x5A标识，先回调当前半包");
                            postHalfPacketCallback();
                            hasUncompletedPacket = false;
                            break;
                        }
                    }
                } else {
                    // On overflow both the buffered half packet and this read are discarded, and
                    // framing restarts with the next read.
                    logW("半包缓存容量不足，丢弃部分数据");
                    hasUncompletedPacket = false;
                    halfPacketBuffer.clear();
                    bufferOffset = readLen; // 数据消费完毕
                }
            }
        }
    }
    /**
     * 检测当前半包缓存中的数据是否已经拼接成一个完整包
     *  - 完整包总长度 = 6 + len（len 为索引4、5处的小端序长度）
     *  - 完整包回调后，剩余数据若以 0x5A 开头则继续组包，否则丢弃
     */
    private void checkCompletePacketByDynamicLength() {
        // Needs the open flag; callers set it before appending.
        if (!hasUncompletedPacket) return;
        // flip switches the buffer to reading the bytes appended so far; every path below leaves
        // it back in writing mode through compact or clear.
        halfPacketBuffer.flip();
        int totalLen = halfPacketBuffer.remaining();
        // Fewer than six bytes cannot hold the length field yet; compact keeps them and resumes
        // appending after them.
        if (totalLen < MIN_PACKET_LENGTH) {
            logD("实际可读字节数（" + totalLen + "）不足最小包长度（" + MIN_PACKET_LENGTH + "），继续缓存");
            halfPacketBuffer.compact();
            return;
        }
        // A copy of all buffered bytes lets the header be inspected; rewind then puts the read
        // position back at 0, so the packet can be read again from the buffer itself.
        byte[] bufTmp = new byte[totalLen];
        halfPacketBuffer.get(bufTmp);
        halfPacketBuffer.rewind();
        // 校验首字节是否为 0x5A
        if (bufTmp[0] != PACKET_MARK) {
            logW("缓存首字节非0x5A，丢弃异常数据");
            halfPacketBuffer.clear();
            hasUncompletedPacket = false;
            return;
        }
        // 读取动态长度（小端序）
        int dynamicContentLen = ((bufTmp[LENGTH_FIELD_INDEX_2] & 0xFF) << 8)
                | (bufTmp[LENGTH_FIELD_INDEX_1] & 0xFF);
        // A zero length would mean a header-only packet; it is discarded together with everything
        // buffered.
        if (dynamicContentLen < MIN_DYNAMIC_LENGTH) {
            logW("动态长度无效（" + dynamicContentLen + " < " + MIN_DYNAMIC_LENGTH + "），丢弃当前半包");
            halfPacketBuffer.clear();
            hasUncompletedPacket = false;
            return;
        }
        // 完整包总长度
        int logicPacketLen = MIN_PACKET_LENGTH + dynamicContentLen; // 6 + len
        // Example: 20 bytes buffered and a length of 10 yield one 16-byte packet and a 4-byte
        // remainder.
        if (totalLen >= logicPacketLen) {
            logD("实际可读字节数（" + totalLen + "）≥ 完整包总长度（" + logicPacketLen + "），回调完整包");

            // 提取完整包
            byte[] packetWithTag = new byte[logicPacketLen];
            halfPacketBuffer.get(packetWithTag);
            postReceiveCallback(packetWithTag);
            // 剩余数据处理
            int remainLen = halfPacketBuffer.remaining();
            byte[] remainData = new byte[remainLen];
            if (remainLen > 0) {
                halfPacketBuffer.get(remainData);
            }
            halfPacketBuffer.clear();
            // 标记当前半包完成
            hasUncompletedPacket = false;
            // 处理剩余数据（可能是下一个包的开头）
            if (remainLen > 0 && remainData[0] == PACKET_MARK) {
                halfPacketBuffer.put(remainData);
                hasUncompletedPacket = true;
                checkCompletePacketByDynamicLength();
            } else if (remainLen > 0) {
                logW("剩余数据非0x5A开头，丢弃");
            }
        } else {
            logD("实际可读字节数（" + totalLen + "）不足完整包总长度（" + logicPacketLen + "），继续缓存");
            // After rewind the position is 0 and the limit is the buffered length, so compact
            // moves all of it back and sets the write position after it; nothing is lost while
            // waiting for the rest.
            halfPacketBuffer.compact();
        }
    }
    /**
     * 回调当前半包缓存中的数据，并重置半包状态
     */
    private void postHalfPacketCallback() {
        // An empty buffer delivers nothing and leaves the flag unchanged.
        if (halfPacketBuffer.position() == 0) return;
        // Delivers whatever is buffered, complete or not, so the callback can receive a truncated
        // packet.
        halfPacketBuffer.flip();
        byte[] packetData = new byte[halfPacketBuffer.remaining()];
        halfPacketBuffer.get(packetData);
        postReceiveCallback(packetData);
        halfPacketBuffer.clear();
        hasUncompletedPacket = false;
    }
    /**
     * 将收到的数据回调到主线程
     */
    private void postReceiveCallback(byte[] packetData) {
        // The array goes to the main looper as it is; every caller here passes a freshly allocated
        // copy, never the receive buffer.
        if (packetData == null || packetData.length == 0) return;

        // 发送到主线程，执行业务逻辑
        mainHandler.post(() -> dispatchReceiveBytes(packetData));
    }

    /**
     * 心跳触发：检查连接状态，发送心跳数据 + 重新调度下一次心跳
     */
    private void sendHeartbeat() {
        // Runs on the main looper; a lost connection or a cleared flag ends the chain here instead
        // of rescheduling.
        if (!isConnected() || !isHeartbeatRunning) {
            stopHeartbeat();
            return;
        }
        logD("发送心跳：" + Arrays.toString(heartbeatData));
        // The socket is captured at tick time, so a failed write reports that connection and
        // cannot clear a newer one.
        Socket beatSocket = socket;
        // The write runs on the pool, keeping blocking socket I/O off the main thread.
        executor.execute(() -> {
            try {
                outputStream.write(heartbeatData);
                outputStream.write(msgDelimiter);
                outputStream.flush();
                logD("心跳发送成功");
            } catch (Exception e) {
                logE("心跳发送失败：" + e.getMessage());
                notifyStatusChanged(ConnectionStatus.DISCONNECTED, beatSocket);
            }
        });
        // The next tick is scheduled whether or not the write succeeds; if the failure report has
        // cleared the socket by then, that tick stops the chain.
        mainHandler.postDelayed(heartbeatRunnable, heartbeatInterval);
    }
    /**
     * 启动心跳机制（初始化 + 调度首次心跳）
     */
    private void startHeartbeat() {
        // The flag stops a second call from starting a parallel chain of ticks.
        if (isHeartbeatRunning || !isConnected()) {
            return;
        }
        isHeartbeatRunning = true;
        logD("启动心跳：间隔=" + heartbeatInterval + "ms");
        // The first heartbeat goes out at once, not after one interval.
        sendHeartbeat();
    }
    /**
     * 停止心跳机制
     */
    private void stopHeartbeat() {
        if (!isHeartbeatRunning) {
            return;
        }
        isHeartbeatRunning = false;
        // Cancels the tick already queued on the main looper.
        mainHandler.removeCallbacks(heartbeatRunnable);
        logD("停止心跳");
    }
    /**
     * 封装超时检测逻辑：监控连接是否超时，超时则中断线程
     */
    private void runConnectWatchdog(Thread connectThread, long connectStartTime) {
        try {
            // Polls every 100 ms; the loop ends when the attempt clears isReconnecting or after it
            // fires once.
            while (isReconnecting && !connectThread.isInterrupted()) {
                Thread.sleep(CONNECT_TIMEOUT_CHECK_INTERVAL);
                long usedTime = System.currentTimeMillis() - connectStartTime;
                if (usedTime > connectTimeout) {
                    logE("连接超时（" + connectTimeout + "ms），中断线程");
                    // Sets the interrupt flag on the connecting thread; runConnect checks that
                    // flag after socket.connect returns and treats it as a timeout.
                    connectThread.interrupt();
                    break;
                }
            }
        } catch (InterruptedException e) {
            logD("超时检测线程中断");
            Thread.currentThread().interrupt();
        }
    }
    /**
     * 单次连接尝试：建立Socket + 配置 + 启动接收
     */
    private void runConnect() {
        // The lock is taken before the try, so the finally below always has a lock to release.
        connectLock.lock();
        isReconnecting = true;
        // RECONNECTING is reported for every attempt, the first one included.
        notifyStatusChanged(ConnectionStatus.RECONNECTING);
        long connectStartTime = System.currentTimeMillis();
        Thread connectThread = Thread.currentThread();
        // The watchdog takes a second pool thread for the length of the attempt.
        executor.execute(() -> runConnectWatchdog(connectThread, connectStartTime));
        try {
            // Any previous connection is closed before the new socket replaces it.
            closeResources();
            socket = new Socket();
            // The read timeout is set before connecting, so the receive loop's reads are bounded
            // from the start.
            socket.setSoTimeout(readTimeout);
            InetSocketAddress address = new InetSocketAddress(serverIp, serverPort);
            socket.connect(address, connectTimeout);
            if (connectThread.isInterrupted()) {
                throw new InterruptedException("连接超时中断");
            }
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            // Clearing isReconnecting here also lets the watchdog exit at its next poll.
            isReconnecting = false;
            currentReconnectCount = 0;
            logD("连接成功：" + serverIp + ":" + serverPort);
            // CONNECTED is posted before the receive loop starts, so listeners hear of it before
            // any data.
            notifyStatusChanged(ConnectionStatus.CONNECTED);
            callbackProgress("连接成功");

            startReceiveThread();
            // The heartbeat is started on the main looper, the same thread its ticks run on.
            mainHandler.post(this::startHeartbeat);
        } catch (InterruptedException e) {
            // Both failure paths end with FAILED, so the callback gets this specific message
            // through onError and then the generic failure text.
            handleConnectError("连接超时：" + e.getMessage(), ConnectionStatus.FAILED);
        } catch (Exception e) {
            handleConnectError("连接失败：" + e.getMessage(), ConnectionStatus.FAILED);
        } finally {
            connectLock.unlock();
        }
    }
    /**
     * 启动接收线程（未接收且已连接时才启动）
     */
    private void startReceiveThread() {
        // Only one loop at a time, and only with a live socket.
        if (isReceiving || !isConnected()) return;
        isReceiving = true;
        logD("接收线程启动（支持0x5A开头+小端长度字段动态组包）");
        executor.execute(this::runReceiveLoop);
    }
    /**
     * 运行接收循环：读取Socket数据 + 动态长度组包 + 回调结果
     * 支持半包状态跨循环保持
     */
    private void runReceiveLoop() {
        // The read buffer is sized once per loop from bufferSize.
        byte[] buffer = new byte[bufferSize];
        long lastCheckTime = System.currentTimeMillis();
        // A failed read is reported for the socket this loop reads.
        Socket receiveSocket = socket;
        try {
            while (!Thread.currentThread().isInterrupted() && isConnected()) {
                // 1. 检查积压半包：超过阈值立即回调
                if (halfPacketBuffer.position() >= FORCE_CALLBACK_THRESHOLD) {
                    logD("半包缓存超限（" + FORCE_CALLBACK_THRESHOLD + "字节），强制回调");
                    postHalfPacketCallback();
                    lastCheckTime = System.currentTimeMillis();
                    continue; // 回调后直接跳过当前循环，避免read阻塞
                }
                // 2. 超时检查：仅当有未完成半包时触发，避免无意义回调
                if (hasUncompletedPacket && System.currentTimeMillis() - lastCheckTime > FORCE_CALLBACK_TIMEOUT) {
                    logD("整包重组超时（" + FORCE_CALLBACK_TIMEOUT + "ms），强制回调已接收数据");
                    postHalfPacketCallback();
                    lastCheckTime = System.currentTimeMillis();
                    continue;
                }
                // 3. 读取数据（受setSoTimeout(readTimeout)限制的阻塞读取）
                int readLen = inputStream.read(buffer);
                // End of stream means the peer closed; the status is posted after closeResources,
                // so it carries a null socket.
                if (readLen == -1) {
                    logE("服务端关闭连接，read()返回-1");
                    closeResources();
                    notifyStatusChanged(ConnectionStatus.DISCONNECTED);
                    break;
                }
                if (readLen == 0) {
                    Thread.sleep(10);
                    continue;
                }
                // 4. 处理动态组包
                processPacketReassembly(buffer, readLen);
                // The timeout clock restarts on every read that delivered data.
                lastCheckTime = System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            logE("接收线程被中断：" + e.getMessage());
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logE("接收异常：" + e.getMessage());
            callbackError("接收异常：" + e.getMessage());
            // The failure is tied to the socket this loop read, so a newer connection made
            // meanwhile is not cleared.
            notifyStatusChanged(ConnectionStatus.DISCONNECTED, receiveSocket);
        } finally {
            // 线程结束前兜底回调剩余数据
            if (halfPacketBuffer.position() > 0) {
                postHalfPacketCallback();
                logD("接收线程结束，兜底回调剩余半包数据");
            }
            halfPacketBuffer.clear();
            hasUncompletedPacket = false;
            isReceiving = false;
            logD("接收线程结束");
        }
    }
    /**
     * 关闭所有资源（InputStream、OutputStream、Socket）
     */
    private void closeResources() {
        try {
            // If one close throws, the later ones are skipped, but all three references are still
            // nulled below.
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (IOException e) {
            logE("关闭资源异常：" + e.getMessage());
        }
        inputStream = null;
        outputStream = null;
        socket = null;
    }
    /**
     * 统一处理连接错误
     */
    private void handleConnectError(String errorMsg, ConnectionStatus failStatus) {
        // Clearing the flag stops the watchdog at its next poll.
        isReconnecting = false;
        logE(errorMsg);
        callbackError(errorMsg);
        notifyStatusChanged(failStatus);
    }
    /**
     * 通用回调方法
     */
    private void dispatchProgress(String msg) {
        if (callback != null) callback.onProgress(msg);
    }
    private void dispatchError(String msg) {
        if (callback != null) callback.onError(msg);
    }
    private void dispatchReceiveBytes(byte[] data) {
        if (callback != null) callback.onReceiveBytes(data);
    }
    private void dispatchStatusChanged(ConnectionStatus status, Socket reported) {
        // 先通知所有注册的监听器（单例全局广播）
        for (ConnectionStatusListener listener : new ArrayList<>(statusListeners)) {
            try {
                listener.onStatusChanged(status);
            } catch (Exception e) {
                logE("监听器通知异常：" + e.getMessage());
            }
        }
        // 再执行回调
        if (callback != null) {
            // The callback runs after all listeners, and its exceptions are not caught here.
            switch (status) {
                case CONNECTED:
                    callback.onConnectSuccess();
                    break;
                case DISCONNECTED:
                    // Clearing the reference makes isConnected() false; the socket object is not
                    // closed here. Only the socket the status is about is cleared, so a
                    // connection made since then stays.
                    if (socket == reported) socket = null;
                    callback.onDisconnect();
                    break;
                // FAILED adds a generic onError after the specific message posted earlier.
                case FAILED:
                    callback.onError("连接失败");
                    break;
                // RECONNECTING reaches the callback only as progress text.
                default:
                    callback.onProgress("状态：" + status.name());
                    break;
            }
        }
    }


    /**
     * Core equals maximum, so the pool never exceeds five threads.
     */
    private static final int DEFAULT_CORE_THREAD = 5;
    private static final int DEFAULT_MAX_THREAD = 5;
    private static final long THREAD_KEEP_ALIVE_TIME = 60L;
    /**
     * 静态内部类单例（线程安全）
     */
    public static class SingletonHolder {
        private static final LongSocketClient INSTANCE = new LongSocketClient();

        private SingletonHolder() {
        }
    }
    /**
     * Socket回调接口
     */
    public interface SocketCallback {
        /**
         * Every method except onSendSuccess is called on the main thread.
         */
        void onProgress(String message);
        void onError(String errorMsg);
        /**
         * Receives complete packets, raw bytes outside any packet and forced half packets alike,
         * with nothing marking which is which.
         */
        void onReceiveBytes(byte[] data);
        void onConnectSuccess();
        /**
         * Called on the thread that invoked sendBytes or sendMessage.
         */
        void onSendSuccess(byte[] data);
        void onDisconnect();
    }


    /**
     * 连接状态监听器接口
     */
    public interface ConnectionStatusListener {
        /**
         * Called on the main thread, before the SocketCallback hears the same status.
         */
        void onStatusChanged(ConnectionStatus status);
    }
    /**
     * 连接状态枚举
     */
    public enum ConnectionStatus {
        CONNECTED,
        DISCONNECTED,
        RECONNECTING,
        FAILED
    }
}
