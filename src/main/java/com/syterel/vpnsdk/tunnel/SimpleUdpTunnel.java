/*
 * Runs a client UDP tunnel to one server. The constructor resolves the host and opens a socket,
 * register sends the device credentials, and startReceive starts a daemon heartbeat schedule and a
 * receive thread. The receive thread drops datagrams not from the server's address and port, then
 * dispatches by first byte to the control-message parsers or, for IPv4/IPv6 packets, straight to
 * the PacketHandler. The running flag is shared by both threads and close; clearing it ends the
 * loop, the heartbeat and further logging of receive errors.
 */
package com.syterel.vpnsdk.tunnel;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * UDP 隧道：发送注册 0x01 / 心跳 0x03，接收服务端响应、通知及原始 IP 包。
 */
public class SimpleUdpTunnel {

    private static final String TAG = "SimpleUdpTunnel";

    /**
     * Bounds each blocking receive, so the loop rechecks running at least every 5 s even when no
     * traffic arrives.
     */
    private static final int SO_TIMEOUT_MS = 5000;
    /**
     * Large enough for any UDP payload, so the buffer never cuts a datagram short.
     */
    private static final int RECV_BUFFER_SIZE = 65535;
    /**
     * Seconds before the first heartbeat. Later ones follow heartbeatIntervalSec seconds after the
     * previous run ends.
     */
    private static final long HEARTBEAT_INITIAL_DELAY = 20L;

    private final DatagramSocket socket;
    /**
     * Resolved once in the constructor, so later DNS changes for serverHost are not seen.
     */
    private final InetAddress serverAddress;
    private final String serverHost;
    private final int serverPort;
    private final long heartbeatIntervalSec;
    private final long heartbeatTimeoutSec;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private PacketHandler packetHandler;

    private String clientId;
    private String networkKey;
    private Thread receiveThread;
    private ScheduledExecutorService heartbeatExecutor;
    /**
     * Wall-clock millis of the last heartbeat send, written on the heartbeat thread; 0 means none
     * has been sent yet.
     */
    private volatile long lastHeartbeatSentTime = 0;

    /**
     * Callbacks run on the UDP-Receive thread, so a slow callback delays the next receive.
     */
    public interface PacketHandler {
        void onPacketReceived(byte[] packet);
        void onRegisterSuccess(String assignedIp, String mask, String gateway, String dns);
        void onDeviceDisabled();
        void onHeartbeatResponse(long serverTimestamp);
        void onConnectNotify();
        void onDisconnectNotify();
    }

    public SimpleUdpTunnel(String serverHost, int serverPort,
                           long heartbeatIntervalSec,
                           long heartbeatTimeoutSec) throws Exception {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.heartbeatIntervalSec = heartbeatIntervalSec;
        this.heartbeatTimeoutSec = heartbeatTimeoutSec;
        this.serverAddress = InetAddress.getByName(serverHost);
        // The no-argument constructor binds an ephemeral local port. The timeout is what makes
        // receive throw SocketTimeoutException.
        this.socket = new DatagramSocket();
        socket.setSoTimeout(SO_TIMEOUT_MS);
        Log.i(TAG, "Initialized: " + serverHost + ":" + serverPort
                + ", heartbeat=" + heartbeatIntervalSec + "s/" + heartbeatTimeoutSec + "s");
    }

    /**
     * Sizes of zero or less are ignored. Failures are logged, not thrown, and the OS may grant a
     * different size than the one asked.
     */
    public void setSocketBufferSize(int size) {
        try {
            if (size > 0) {
                socket.setSendBufferSize(size);
                socket.setReceiveBufferSize(size);
                Log.i(TAG, "Socket buffer size set to " + (size / 1024) + "KB");
            }
        } catch (Exception e) {
            Log.w(TAG, "setSocketBufferSize failed: " + e.getMessage());
        }
    }

    /**
     * The caller-supplied function receives the raw socket. A null or false result is only logged
     * as failed, and the tunnel carries on either way.
     */
    public void protectSocket(Function<DatagramSocket, Boolean> protector) {
        if (protector == null) return;
        Boolean ok = protector.apply(socket);
        Log.i(TAG, "Socket protect " + (Boolean.TRUE.equals(ok) ? "success" : "failed"));
    }

    /**
     * Layout is 0x01, then the client-ID length, client-ID bytes, key length and key bytes, with
     * lengths counted in UTF-8 bytes. For example, clientId "ab" and key "xyz" give 8 bytes: 01 02
     * 'a' 'b' 03 'x' 'y' 'z'. Each length is one byte, so the cast keeps only its low eight bits.
     */
    public void register(String clientId, String networkKey) {
        this.clientId = clientId;
        this.networkKey = networkKey;
        byte[] cid = clientId.getBytes(StandardCharsets.UTF_8);
        byte[] nk = networkKey.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[1 + 1 + cid.length + 1 + nk.length];
        int offset = 0;
        packet[offset++] = PacketProtocol.PROTO_REGISTER;
        packet[offset++] = (byte) cid.length;
        System.arraycopy(cid, 0, packet, offset, cid.length);
        offset += cid.length;
        packet[offset++] = (byte) nk.length;
        System.arraycopy(nk, 0, packet, offset, nk.length);
        send(packet);
        Log.i(TAG, "Register sent: clientId=" + clientId);
    }

    /**
     * Errors are logged and swallowed, so no caller learns whether a datagram left.
     */
    public void send(byte[] data) {
        try {
            DatagramPacket packet = new DatagramPacket(data, data.length, serverAddress, serverPort);
            socket.send(packet);
        } catch (Exception e) {
            Log.e(TAG, "Send failed: " + e.getMessage());
        }
    }

    public void startReceive(PacketHandler handler) {
        // The handler is set before the thread starts, so the receive thread sees it without
        // further synchronisation.
        this.packetHandler = handler;
        running.set(true);
        // The heartbeat schedule begins together with receiving, with its first beat
        // HEARTBEAT_INITIAL_DELAY seconds later.
        startHeartbeat();
        receiveThread = new Thread(() -> {
            // One buffer serves every receive. Each payload is copied out below because the next
            // receive overwrites the buffer.
            byte[] buffer = new byte[RECV_BUFFER_SIZE];
            while (running.get()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // Anything not from the resolved server address and port is dropped before
                    // parsing.
                    if (!isFromServer(packet)) {
                        Log.w(TAG, "Drop datagram from unexpected source " + packet.getAddress()
                                + ":" + packet.getPort());
                        continue;
                    }
                    int length = packet.getLength();
                    // Zero-length datagrams are skipped, since every message needs at least its
                    // type byte.
                    if (length > 0) {
                        byte[] data = new byte[length];
                        System.arraycopy(packet.getData(), packet.getOffset(), data, 0, length);
                        Log.d(TAG, "Recv " + length + " bytes, proto=0x"
                                + Integer.toHexString(data[0] & 0xFF));
                        handlePacket(data);
                    }
                } catch (SocketTimeoutException ignored) {
                    // 接收超时，继续循环检查 running
                } catch (Exception e) {
                    // After close clears running, closing the socket makes receive throw; this
                    // check keeps that expected error out of the log.
                    if (running.get()) {
                        Log.e(TAG, "Receive error: " + e.getMessage());
                    }
                }
            }
        }, "UDP-Receive");
        receiveThread.start();
        Log.i(TAG, "Receive thread started");
    }

    /**
     * Both address and port must match, and a packet with no source address is rejected.
     */
    private boolean isFromServer(DatagramPacket packet) {
        InetAddress source = packet.getAddress();
        return source != null && source.equals(serverAddress) && packet.getPort() == serverPort;
    }

    /**
     * Control codes are tested before the IP-version check. A first byte matched by neither is
     * only logged.
     */
    private void handlePacket(byte[] data) {
        if (data == null || data.length == 0) return;
        byte proto = data[0];
        if (proto == PacketProtocol.PROTO_REGISTER_RESP) {
            handleRegisterResponse(data);
        } else if (proto == PacketProtocol.PROTO_DEVICE_DISABLED) {
            Log.e(TAG, "Device disabled / not registered (0x12)");
            if (packetHandler != null) packetHandler.onDeviceDisabled();
        } else if (proto == PacketProtocol.PROTO_HEARTBEAT_RESP) {
            handleHeartbeatResponse(data);
        } else if (proto == PacketProtocol.PROTO_CONNECT_NOTIFY) {
            Log.i(TAG, "Connect notify (0x04)");
            if (packetHandler != null) packetHandler.onConnectNotify();
        } else if (proto == PacketProtocol.PROTO_DISCONNECT_NOTIFY) {
            Log.i(TAG, "Disconnect notify (0x05)");
            if (packetHandler != null) packetHandler.onDisconnectNotify();
        } else if (PacketProtocol.isRawIpPacket(data[0])) {
            int v = (data[0] >> 4) & 0x0F;
            Log.d(TAG, "Forward " + (v == 4 ? "IPv4" : "IPv6") + " packet, len=" + data.length);
            if (packetHandler != null) packetHandler.onPacketReceived(data);
        } else {
            Log.w(TAG, "Unknown proto 0x" + Integer.toHexString(proto & 0xFF));
        }
    }

    private void handleRegisterResponse(byte[] data) {
        // 0x11 [iplen][ip] + 可选 [masklen][mask] [gwlen][gw] [dnslen][dns]
        if (data.length < 2) {
            Log.w(TAG, "Register response too short");
            return;
        }
        int offset = 1;
        int ipLen = data[offset++] & 0xFF;
        if (data.length < offset + ipLen) {
            Log.w(TAG, "Register response IP truncated");
            return;
        }
        String assignedIp = new String(data, offset, ipLen, StandardCharsets.UTF_8);
        offset += ipLen;

        String mask = null;
        String gateway = null;
        String dns = null;
        // Any byte after the IP switches to L2 parsing. A missing, zero-length or truncated field
        // becomes null rather than aborting registration.
        if (data.length > offset) {
            // Each field present skips its length byte and its bytes, even when it is empty or runs
            // past the end and so parses to null.
            mask = readLenPrefixed(data, offset); offset += lengthFieldSize(mask, data, offset);
            gateway = readLenPrefixed(data, offset); offset += lengthFieldSize(gateway, data, offset);
            dns = readLenPrefixed(data, offset);

            Log.i(TAG, "Register response L2 mode - mask=" + mask + ", gw=" + gateway + ", dns=" + dns);
        } else {
            Log.i(TAG, "Register response L3 mode - IP only");
        }

        Log.i(TAG, "Register success, assigned IP=" + assignedIp);
        if (packetHandler != null) {
            packetHandler.onRegisterSuccess(assignedIp, mask, gateway, dns);
        }
    }

    /**
     * Returns null when the length byte is missing, is zero, or claims more bytes than remain.
     * Otherwise it decodes that many UTF-8 bytes after the length byte.
     */
    private static String readLenPrefixed(byte[] data, int offset) {
        if (data.length < offset + 1) return null;
        int len = data[offset] & 0xFF;
        if (len == 0 || data.length < offset + 1 + len) return null;
        return new String(data, offset + 1, len, StandardCharsets.UTF_8);
    }

    /**
     * Returns how far to advance: 1 plus the stated length whenever a length byte exists (1 + 13
     * for a 13-byte mask), and 0 at the end of data. Later reads past the end then yield null.
     */
    private static int lengthFieldSize(String parsed, byte[] data, int offset) {
        if (data.length < offset + 1) return 0;
        return 1 + (data[offset] & 0xFF);
    }

    private void handleHeartbeatResponse(byte[] data) {
        // Needs the type byte plus an 8-byte timestamp; bytes after the ninth are ignored.
        if (data.length < 1 + 8) {
            Log.w(TAG, "Heartbeat response too short");
            return;
        }
        long serverTimestamp = bytesToLong(data, 1);
        long clientTimestamp = System.currentTimeMillis();
        // A positive diff means the local clock reads later than the server's timestamp. Example:
        // a diff of 7300 exceeds 5000 and logs 7.3s; the handler is still called.
        long diff = clientTimestamp - serverTimestamp;
        Log.d(TAG, "Heartbeat resp, diff=" + diff + "ms");
        if (Math.abs(diff) > 5000) {
            Log.w(TAG, "Clock skew detected: " + (diff / 1000.0) + "s");
        }
        if (packetHandler != null) {
            packetHandler.onHeartbeatResponse(serverTimestamp);
        }
    }

    public void sendHeartbeat() {
        // Skips when the tunnel is not running or the socket is closed, such as a run that fires
        // while close is in progress.
        if (!running.get() || socket == null || socket.isClosed()) {
            Log.w(TAG, "Heartbeat skipped: not running");
            return;
        }
        try {
            byte[] packet = new byte[]{PacketProtocol.PROTO_HEARTBEAT};
            send(packet);
            long previous = lastHeartbeatSentTime;
            lastHeartbeatSentTime = System.currentTimeMillis();
            Log.d(TAG, "Heartbeat sent [0x03]");
            // Seconds between this send and the previous one, rounded down. The first beat has
            // previous 0 and is not checked. Example: interval 30 and timeout 90 give about 30,
            // which is not above 90, so no warning.
            long sinceLast = (lastHeartbeatSentTime - previous) / 1000;
            if (previous > 0 && sinceLast > heartbeatTimeoutSec) {
                Log.w(TAG, "Heartbeat timeout: " + sinceLast + "s since last");
            }
        } catch (Exception e) {
            Log.e(TAG, "Heartbeat failed: " + e.getMessage(), e);
        }
    }

    /**
     * Order matters. running goes false first, so the loop exits and late errors stay unlogged.
     * The heartbeat stops before the socket closes, and the final notice goes out while the socket
     * is still open. Closing the socket unblocks a waiting receive.
     */
    public void close() {
        running.set(false);
        stopHeartbeat();
        sendDisconnectNotify();
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        if (receiveThread != null) {
            receiveThread.interrupt();
        }
        Log.i(TAG, "Closed");
    }

    /**
     * Sends a one-byte message and does nothing once the socket is closed, so a call after close
     * is a no-op.
     */
    public void sendDisconnectNotify() {
        try {
            if (socket != null && !socket.isClosed()) {
                byte[] packet = new byte[]{0x04};
                send(packet);
                Log.i(TAG, "Disconnect notify [0x04] sent");
            }
        } catch (Exception e) {
            Log.w(TAG, "sendDisconnectNotify failed (server will rely on heartbeat timeout): " + e.getMessage());
        }
    }

    /**
     * True only from startReceive until close, and only while the socket is open.
     */
    public boolean isActive() {
        return socket != null && !socket.isClosed() && running.get();
    }

    private void startHeartbeat() {
        // Returns early if a live executor exists, so repeated startReceive calls do not stack
        // heartbeat schedules.
        if (heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
            return;
        }
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "udp-heartbeat-sender");
            // A daemon thread, so a schedule that was never stopped does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        heartbeatExecutor.scheduleWithFixedDelay(
                () -> {
                    // Catching here matters, because an exception escaping a
                    // scheduleWithFixedDelay task cancels all its later runs.
                    try {
                        sendHeartbeat();
                    } catch (Exception e) {
                        Log.e(TAG, "Heartbeat schedule failed", e);
                    }
                },
                HEARTBEAT_INITIAL_DELAY, heartbeatIntervalSec, TimeUnit.SECONDS);
        Log.i(TAG, "Heartbeat started, interval=" + heartbeatIntervalSec + "s");
    }

    private void stopHeartbeat() {
        if (heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
            heartbeatExecutor.shutdown();
            try {
                // Gives an in-flight heartbeat up to 2 s to finish, then interrupts it.
                if (!heartbeatExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    heartbeatExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                heartbeatExecutor.shutdownNow();
                // Restores the interrupt flag for whoever called close.
                Thread.currentThread().interrupt();
            }
            // Nulling the field lets a later startHeartbeat build a fresh executor.
            heartbeatExecutor = null;
        }
    }

    /**
     * Reads 8 bytes big-endian: 00 00 00 00 00 00 01 00 gives 256. Returns 0 when fewer than 8
     * bytes remain.
     */
    private static long bytesToLong(byte[] data, int offset) {
        if (data.length < offset + 8) return 0;
        long r = 0;
        for (int i = 0; i < 8; i++) {
            r = (r << 8) | (data[offset + i] & 0xFFL);
        }
        return r;
    }
}
