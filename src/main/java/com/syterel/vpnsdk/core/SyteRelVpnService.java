/*
 * Runs the VPN as an Android foreground service. A connect intent starts a worker thread that
 * picks the UDP server settings, registers the device, opens a UDP tunnel, waits for the server to
 * assign an address and then builds the TUN interface. Once connected, that same thread reads
 * packets from the TUN and sends them through the tunnel. Packets from the tunnel are queued by
 * its receive callback and written to the TUN by a second thread; the two loops share the
 * isRunning flag, the bounded packet queue and the TUN output stream. Every failure goes through
 * fail, and fail, disconnect, revoke and destroy all tear down in stopVpn.
 */
package com.syterel.vpnsdk.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syterel.vpnsdk.R;
import com.syterel.vpnsdk.SdkConfig;
import com.syterel.vpnsdk.VpnErrorCode;
import com.syterel.vpnsdk.VpnState;
import com.syterel.vpnsdk.device.DeviceManager;
import com.syterel.vpnsdk.device.model.UdpConfig;
import com.syterel.vpnsdk.notification.SdkNotificationManager;
import com.syterel.vpnsdk.tunnel.SimpleUdpTunnel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SyteRel VPN SDK VpnService.
 *
 * Handles: device register → UDP register → create TUN → bidirectional packet forwarding.
 * Optionally schedules a watchdog job.
 */
public class SyteRelVpnService extends VpnService {

    private static final String TAG = "SyteRelVpnService";

    // Intent actions
    public static final String ACTION_CONNECT = "com.syterel.vpnsdk.CONNECT";
    public static final String ACTION_DISCONNECT = "com.syterel.vpnsdk.DISCONNECT";

    // Timeouts and sizes
    private static final long IP_WAIT_TIMEOUT_MS = 10000;
    /**
     * Waiting 10000 ms with a 100 ms poll checks for the assigned IP at most about 100 times.
     */
    private static final long IP_POLL_INTERVAL_MS = 100;
    private static final int READ_BUFFER_SIZE = 32767;

    // Packet queue: bounded to avoid OOM
    private static final int PACKET_QUEUE_CAPACITY = 1000;
    /**
     * Filled by the tunnel's receive callback and drained by the write thread. When all 1000 slots
     * are full, the callback removes the oldest packet to make room, so a stalled writer loses old
     * traffic instead of growing memory.
     */
    private final BlockingQueue<byte[]> packetQueue =
            new LinkedBlockingQueue<>(PACKET_QUEUE_CAPACITY);

    private ParcelFileDescriptor vpnInterface;
    private SimpleUdpTunnel udpTunnel;
    private Thread vpnReadThread;
    private Thread vpnWriteThread;
    /**
     * Cleared by stopVpn; both the TUN read loop and the write thread check it on every pass, and
     * IO errors seen after it goes false are not reported through fail.
     */
    private volatile boolean isRunning = false;
    /** TUN output stream, written by the write thread. */
    private volatile FileOutputStream vpnOutput;

    // Static state tracking
    private static volatile boolean isServiceRunning = false;
    /**
     * Static so other components can query state through the two getters without a service
     * instance; isServiceStarting is set when a connect begins and cleared on connect, fail or
     * stop, and while it is true handleDisconnect does nothing.
     */
    private static volatile boolean isServiceStarting = false;

    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    public static boolean isServiceStarting() {
        return isServiceStarting;
    }

    /** Netmask/gateway/DNS from register response. Set in callback; mask and DNS are used in establishVpn. */
    private volatile String pendingMask;
    private volatile String pendingGateway;
    private volatile String pendingDns;

    private SdkNotificationManager notificationManager;

    /**
     * Created on the first acquire and kept for the service's life; stopVpn releases it but keeps
     * the object for the next connect.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after it is killed; such a restart can
        // deliver a null intent, which matches neither action and so starts nothing.
        if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
            handleConnect();
        } else if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            handleDisconnect();
        }
        return START_STICKY;
    }

    private void handleConnect() {
        // Runs on the service's main thread, so only quick setup happens here: it marks the VPN as
        // wanted, schedules the optional watchdog, goes foreground with a connecting notification,
        // takes a wake lock and hands the blocking network work to a new thread.
        SdkConfig cfg = VpnController.get().getConfig();

        // Mark that the VPN should be running
        VpnWatchdogJobService.setVpnShouldBeRunning(this, true);

        // Optional: Schedule watchdog
        if (cfg.isWatchdogEnabled()) {
            VpnWatchdogJobService.scheduleJob(this, cfg.getWatchdogIntervalMs());
        }

        // Show foreground notification
        notificationManager = new SdkNotificationManager(
                this,
                cfg.getNotificationIconRes(),
                cfg.getNotificationChannelName(),
                cfg.getLaunchActivity()
        );
        Notification notification =
                notificationManager.create(getString(R.string.syterel_vpn_status_connecting));
        // startForeground comes before any network work, so the service is already in the
        // foreground while the slow registration steps run.
        startForeground(notificationManager.getNotificationId(), notification);

        // Wake lock so VPN stays alive when screen off
        acquireWakeLock();

        isServiceStarting = true;
        VpnController.get().setState(VpnState.CONNECTING);
        Log.i(TAG, "VPN starting...");

        // This thread runs all of runVpn, from config fetch through registration, and after
        // connecting it stays in readLoop; stopVpn interrupts and joins it as the read thread, and
        // the network calls stay off the main thread by running here.
        vpnReadThread = new Thread(this::runVpn, "SyteRelVpnThread");
        vpnReadThread.start();
    }

    private void handleDisconnect() {
        // A disconnect that arrives while runVpn is still working through its steps is dropped,
        // not deferred; it must be sent again once the service has connected or failed.
        if (isServiceStarting) {
            Log.w(TAG, "VPN is still starting, ignore disconnect");
            return;
        }

        // Unmark run (user intentionally disconnecting)
        VpnWatchdogJobService.setVpnShouldBeRunning(this, false);
        // The watchdog flag and job are cleared only on this path; fail and onRevoke leave both as
        // they were.
        VpnWatchdogJobService.cancelJob(this);

        stopVpn();
        stopSelf();
    }

    // ═══════════════════════════════════════════════════════════
    // Main VPN lifecycle
    // ═══════════════════════════════════════════════════════════

    private void runVpn() {
        // Each step either succeeds or calls fail and returns, so later steps never run on a
        // failed earlier one; an unexpected exception also ends in fail with UNKNOWN. Only a fully
        // successful run reaches readLoop, which blocks this thread until the VPN stops.
        try {
            SdkConfig cfg = VpnController.get().getConfig();
            DeviceManager dm = VpnController.get().getDeviceManager();

            if (dm == null) {
                fail(VpnErrorCode.INVALID_CONFIG, "DeviceManager not initialized");
                return;
            }

            // ── Step 0: Pull UDP config from Backend, override defaults ─
            // If the fetch fails, fall back to the values given at Builder.
            UdpConfig udpCfg = dm.getApiClient().fetchUdpConfig();
            // Each value from /udp-config wins only when usable: the host must be non-null and
            // non-empty, the port and MTU above zero. For example, a fetched host "" with port 0
            // falls back to both Builder values, while mtu 1400 in the same response still
            // overrides the Builder MTU.
            String serverHost = (udpCfg != null && udpCfg.getHost() != null && !udpCfg.getHost().isEmpty())
                    ? udpCfg.getHost() : cfg.getServerHost();
            int serverPort = (udpCfg != null && udpCfg.getPort() > 0)
                    ? udpCfg.getPort() : cfg.getServerPort();
            int tunMtu = (udpCfg != null && udpCfg.getMtu() > 0)
                    ? udpCfg.getMtu() : cfg.getMtu();
            Log.i(TAG, "UDP server: " + serverHost + ":" + serverPort
                    + ", mtu=" + tunMtu
                    + (udpCfg != null ? " (from /udp-config)" : " (Builder default)"));

            // Reached when neither source gave a usable host or port, e.g. the fetch returned null
            // and the Builder had no server set.
            if (serverHost == null || serverHost.isEmpty() || serverPort <= 0) {
                fail(VpnErrorCode.INVALID_CONFIG,
                        "UDP server not configured. /udp-config fetch failed and no Builder .server() fallback.");
                return;
            }

            // ── Step 1: Register device with backend ─────────────
            DeviceManager.Result reg = dm.register();
            // The server's register error code is turned into a VpnErrorCode by mapRegisterError;
            // the message is passed through unchanged.
            if (!reg.success) {
                fail(mapRegisterError(reg.errorCode), reg.errorMessage);
                return;
            }
            String deviceId = reg.deviceId;

            // ── Step 2: Get networkKey (user-provided) ──────────────────
            // networkKey is provided by the host app for this session.
            String networkKey = VpnController.get().getSessionNetworkKey();
            if (networkKey == null || networkKey.isEmpty()) {
                fail(VpnErrorCode.NO_NETWORK_KEY, "networkKey not provided by host app. "
                        + "Call SyteRelVpn.setNetworkKey() or start(context, networkKey).");
                return;
            }

            VpnController.get().setSessionDeviceId(deviceId);

            // ── Step 4: Create UDP tunnel ─────────────────────────
            udpTunnel = new SimpleUdpTunnel(
                    serverHost, serverPort,
                    cfg.getHeartbeatIntervalSec(),
                    cfg.getHeartbeatTimeoutSec()
            );
            // Apply UDP socket buffer size from /udp-config if server advertised one
            if (udpCfg != null && udpCfg.getBufferSize() > 0) {
                // Only a positive advertised size is applied; otherwise setSocketBufferSize is
                // never called.
                udpTunnel.setSocketBufferSize(udpCfg.getBufferSize());
            }
            // Protect UDP socket so it doesn't go through TUN
            udpTunnel.protectSocket(s -> protect(s));

            // The receive loop starts before register is sent, so the handler is already in place
            // when the register reply carrying the assigned IP arrives.
            startUdpReceiveLoop(udpTunnel);
            udpTunnel.register(deviceId, networkKey);

            // ── Step 5: Wait for assigned IP (10s timeout) ────────
            String ip = waitForAssignedIp();
            // waitForAssignedIp reads the IP that onRegisterSuccess stores in VpnController, so
            // null here means no register reply came within 10 s or this thread was interrupted.
            if (ip == null) {
                fail(VpnErrorCode.UDP_REGISTER_TIMEOUT,
                        "Did not receive assigned IP within " + IP_WAIT_TIMEOUT_MS + "ms");
                return;
            }
            VpnController.get().setAssignedIp(ip);

            // ── Step 6: Establish TUN interface ───────────────────
            vpnInterface = establishVpn(cfg, ip, tunMtu);
            // VpnService.Builder.establish returns null when the app is not prepared for VPN, so
            // no TUN exists and the connect fails.
            if (vpnInterface == null) {
                fail(VpnErrorCode.ESTABLISH_FAILED, "VpnService.establish() returned null");
                return;
            }

            // ── Step 7: Mark connected ────────────────────────────
            isRunning = true;
            // The flags are set before the write thread starts, because both loops exit at once
            // while isRunning is false.
            isServiceRunning = true;
            isServiceStarting = false;
            VpnController.get().setState(VpnState.CONNECTED);
            if (notificationManager != null) {
                notificationManager.update(
                        getString(R.string.syterel_vpn_status_connected) + " - IP: " + ip);
            }

            // ── Step 8: Packet forwarding ─────────────────────────
            FileInputStream vpnInput = new FileInputStream(vpnInterface.getFileDescriptor());
            // Both streams wrap the same TUN file descriptor; vpnOutput is set before
            // startVpnWriteThread, so the write thread finds it on its first packet.
            vpnOutput = new FileOutputStream(vpnInterface.getFileDescriptor());
            Log.i(TAG, "TUN streams opened, fd=" + vpnInterface.getFd());

            startVpnWriteThread();  // UDP→TUN: write queued packets

            // Read loop: TUN → UDP
            readLoop(vpnInput);
        } catch (Exception e) {
            Log.e(TAG, "runVpn error: " + e.getMessage(), e);
            fail(VpnErrorCode.UNKNOWN, e.getMessage());
        } finally {
            Log.i(TAG, "VPN thread ended");
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Internal: TUN establishment
    // ═══════════════════════════════════════════════════════════

    private ParcelFileDescriptor establishVpn(@NonNull SdkConfig cfg,
                                              @NonNull String ip,
                                              int mtu) {
        // Builds the TUN from the assigned IP and from the mask and DNS that onRegisterSuccess
        // stored, plus the session name, route, MTU and exclusion settings from the config;
        // returns null whenever establish does.
        VpnService.Builder builder = new Builder();

        builder.setSession(cfg.getSessionName());

        // Local address: IP + subnet mask from server (or default /24).
        // Mask "255.255.255.0" → /24, "255.255.255.255" → /32, etc.
        int localPrefix = prefixFromMask(pendingMask, 24);
        builder.addAddress(ip, localPrefix);
        Log.i(TAG, "TUN address: " + ip + "/" + localPrefix
                + (pendingMask != null ? " (mask=" + pendingMask + ")" : " (default /24)")
                + ", mtu=" + mtu);

        // Route from config
        builder.addRoute(cfg.getRouteAddress(), cfg.getRoutePrefix());

        // DNS pushed by server, if any
        if (pendingDns != null && !pendingDns.isEmpty()) {
            // A malformed DNS string makes addDnsServer throw; the exception is caught so the VPN
            // still comes up without that DNS server.
            try {
                builder.addDnsServer(pendingDns);
                Log.i(TAG, "TUN DNS: " + pendingDns);
            } catch (Exception e) {
                Log.w(TAG, "addDnsServer failed: " + e.getMessage());
            }
        }

        // Exclude the host app from the VPN.
        if (cfg.isExcludeSelf()) {
            // Excluding the host package keeps its own traffic off the tunnel; a failure here is
            // only logged and the TUN is still built.
            try {
                builder.addDisallowedApplication(getPackageName());
                Log.i(TAG, "Host app excluded from VPN (excludeSelf=true)");
            } catch (Exception e) {
                Log.w(TAG, "addDisallowedApplication failed: " + e.getMessage());
            }
        }

        builder.setMtu(mtu);

        // Configure intent: configured launch activity or the app's launch intent
        Intent cfgIntent = cfg.getLaunchActivity() != null
                ? new Intent(this, cfg.getLaunchActivity())
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // getLaunchIntentForPackage returns null when the app has no launcher activity, and then
        // no configure intent is set.
        if (cfgIntent != null) {
            cfgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0 instead
            // of creating another, and FLAG_IMMUTABLE stops the receiver from filling in the
            // intent.
            PendingIntent pi = PendingIntent.getActivity(
                    this, 0, cfgIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.setConfigureIntent(pi);
        }

        return builder.establish();
    }

    /**
     * Convert subnet mask (e.g. "255.255.255.0") to CIDR prefix length (24).
     * Returns fallback if mask is null/invalid.
     */
    private static int prefixFromMask(@Nullable String mask, int defaultPrefix) {
        if (mask == null || mask.isEmpty()) return defaultPrefix;
        String[] parts = mask.split("\\.");
        if (parts.length != 4) return defaultPrefix;
        int count = 0;
        boolean done = false;
        try {
            for (String p : parts) {
                int v = Integer.parseInt(p);
                if (done && v != 0) return defaultPrefix; // once short octet, rest must be 0
                if (v == 255) { count += 8; }
                else if (v == 254) { count += 7; done = true; }
                else if (v == 252) { count += 6; done = true; }
                else if (v == 248) { count += 5; done = true; }
                else if (v == 240) { count += 4; done = true; }
                else if (v == 224) { count += 3; done = true; }
                else if (v == 192) { count += 2; done = true; }
                else if (v == 128) { count += 1; done = true; }
                else if (v == 0)   { done = true; }
                else return defaultPrefix; // invalid octet, fallback
            }
        } catch (NumberFormatException e) {
            // Non-numeric octets such as "255.x.0.0" land here and also fall back.
            return defaultPrefix;
        }
        return count > 0 ? count : defaultPrefix;
    }

    // ═══════════════════════════════════════════════════════════
    // Internal: IP wait
    // ═══════════════════════════════════════════════════════════

    @Nullable
    private String waitForAssignedIp() {
        // Polls VpnController every 100 ms until an IP appears or 10 s pass; an interrupt, such as
        // the one stopVpn sends to this thread, returns null at once and keeps the interrupt flag
        // set.
        long deadline = System.currentTimeMillis() + IP_WAIT_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            String ip = VpnController.get().getAssignedIp();
            if (ip != null) return ip;
            try {
                Thread.sleep(IP_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════════
    // Packet forwarding
    // ═══════════════════════════════════════════════════════════

    private void readLoop(FileInputStream vpnInput) {
        // One buffer is reused for every read; forwardToUdp copies out the bytes it sends, so
        // clearing and re-reading cannot change a packet already handed to the tunnel.
        ByteBuffer packet = ByteBuffer.allocate(READ_BUFFER_SIZE);
        long pktCount = 0;
        while (isRunning && !Thread.interrupted()) {
            try {
                // Each read returns one packet from TUN. The 32767-byte buffer is larger than any
                // MTU in use. End of stream means the device is gone, so it fails like a read error.
                int length = vpnInput.read(packet.array());
                if (length < 0) throw new IOException("TUN end of stream");
                if (length > 0) {
                    forwardToUdp(packet.array(), length);
                    pktCount++;
                    // Logs the first five packets and then every 50th, so a steady stream logs
                    // little.
                    if (pktCount <= 5 || pktCount % 50 == 0) {
                        // The high nibble of byte 0 is the IP version field, 4 or 6.
                        int v = (packet.array()[0] >> 4) & 0x0F;
                        Log.d(TAG, "[TUN→UDP] #" + pktCount + " v" + v + " len=" + length);
                    }
                }
                packet.clear();
            } catch (IOException e) {
                // A "Bad file descriptor" error is treated as the TUN having been closed by
                // stopVpn and ends the loop quietly; other IO errors call fail only while
                // isRunning is still true.
                if (e.getMessage() != null && e.getMessage().contains("Bad file descriptor")) {
                    Log.i(TAG, "VPN interface closed, read loop exit");
                } else if (isRunning) {
                    Log.e(TAG, "Read loop IO error: " + e.getMessage(), e);
                    fail(VpnErrorCode.UNKNOWN, e.getMessage());
                }
                break;
            } catch (Exception e) {
                if (isRunning) {
                    Log.e(TAG, "Read loop error: " + e.getMessage(), e);
                }
                break;
            }
        }
        Log.i(TAG, "Read loop ended, forwarded " + pktCount + " packets total");
    }

    /** TUN→UDP: send IPv4 packets via UDP tunnel */
    private void forwardToUdp(byte[] packet, int length) {
        // Only IPv4 is sent: the packet must be at least 20 bytes, with version 4 and a header
        // length of at least 5 words. A first byte of 0x45 passes (version 4, IHL 5 = 20 bytes),
        // while 0x60 (IPv6) is dropped silently, and nothing is sent while the tunnel is missing
        // or inactive.
        try {
            if (length < 20) return;
            int version = (packet[0] >> 4) & 0x0F;
            int ihl = (packet[0] & 0x0F);
            if (version != 4 || ihl < 5) return;
            if (udpTunnel != null && udpTunnel.isActive()) {
                // The copy trims the shared read buffer to this packet's length and keeps it apart
                // from the next read.
                byte[] actual = new byte[length];
                System.arraycopy(packet, 0, actual, 0, length);
                udpTunnel.send(actual);
            }
        } catch (Exception e) {
            // Send errors are logged and the packet is dropped; the read loop carries on.
            Log.e(TAG, "forwardToUdp failed: " + e.getMessage());
        }
    }

    /** UDP→TUN: queue received packet for write thread; drop oldest if queue full */
    private void startUdpReceiveLoop(@NonNull SimpleUdpTunnel tunnel) {
        // The handler only queues packets, so a slow TUN write never holds up UDP receive;
        // register, disable, heartbeat and notify events also arrive through it.
        tunnel.startReceive(new SimpleUdpTunnel.PacketHandler() {
            private long udpPktCount = 0;

            @Override
            public void onPacketReceived(byte[] data) {
                if (data.length == 0) return;
                int version = (data[0] & 0xF0) >> 4;
                // Unlike the TUN-to-UDP direction, both IPv4 and IPv6 are accepted here, with the
                // same 20-byte minimum.
                if ((version == 4 || version == 6) && data.length >= 20) {
                    udpPktCount++;
                    if (udpPktCount <= 5 || udpPktCount % 50 == 0) {
                        Log.d(TAG, "[UDP→TUN] #" + udpPktCount + " v" + version + " len=" + data.length);
                    }
                    // A failed offer means the queue holds 1000 packets; poll drops the head,
                    // which is the oldest, and the new packet is offered again.
                    if (!packetQueue.offer(data)) {
                        packetQueue.poll();
                        packetQueue.offer(data);
                        Log.w(TAG, "Packet queue full, dropped oldest");
                    }
                } else {
                    Log.w(TAG, "[UDP→TUN] drop invalid pkt: v" + version + " len=" + data.length);
                }
            }

            @Override
            public void onRegisterSuccess(String assignedIp, String mask, String gateway, String dns) {
                Log.i(TAG, "UDP register success, IP=" + assignedIp
                        + (mask != null ? ", mask=" + mask : "")
                        + (gateway != null ? ", gw=" + gateway : "")
                        + (dns != null ? ", dns=" + dns : ""));
                // The IP goes to VpnController, where waitForAssignedIp picks it up on the runVpn
                // thread; mask, gateway and DNS go into the volatile fields that establishVpn
                // reads.
                VpnController.get().setAssignedIp(assignedIp);
                pendingMask = mask;
                pendingGateway = gateway;
                pendingDns = dns;
            }

            @Override
            public void onDeviceDisabled() {
                // Calls fail from the tunnel callback, so a device-disabled reply goes through the
                // same teardown as any other failure.
                fail(VpnErrorCode.DEVICE_DISABLED, "Device disabled or not registered on server");
            }

            @Override
            public void onHeartbeatResponse(long serverTimestamp) {
                Log.d(TAG, "Heartbeat response received");
            }

            @Override
            public void onConnectNotify() {
                Log.i(TAG, "Connect notify");
            }

            @Override
            public void onDisconnectNotify() {
                Log.w(TAG, "Disconnect notify");
            }
        });
    }

    /** Background thread: pull from queue and write to TUN (avoids blocking UDP receive thread) */
    private void startVpnWriteThread() {
        vpnWriteThread = new Thread(() -> {
            Log.i(TAG, "VPN write thread started");
            long pktCount = 0;
            while (isRunning && !Thread.interrupted()) {
                try {
                    // The 100 ms timeout limits how long the thread takes to notice isRunning
                    // turning false when no packets arrive.
                    byte[] packet = packetQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (packet != null) {
                        // Read once into a local, so stopVpn nulling the field cannot change it
                        // between the null check and the write.
                        FileOutputStream output = vpnOutput;
                        if (output != null) {
                            // Write raw packet to TUN
                            output.write(packet);
                            output.flush();
                            pktCount++;
                            if (pktCount <= 5 || pktCount % 50 == 0) {
                                int v = (packet[0] >> 4) & 0x0F;
                                Log.d(TAG, "[TUN write] #" + pktCount + " v" + v + " len=" + packet.length);
                            }
                        } else {
                            // TUN not ready yet — put back and wait
                            packetQueue.offer(packet);
                            Thread.sleep(5);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Errors other than an interrupt, such as a write to a closed TUN, are logged
                    // while running, and the loop moves on to the next packet.
                    if (isRunning) Log.e(TAG, "VPN write error: " + e.getMessage(), e);
                }
            }
            Log.i(TAG, "VPN write thread ended, wrote " + pktCount + " packets total");
        }, "VPN-Write");
        vpnWriteThread.start();
    }

    // ═══════════════════════════════════════════════════════════
    // Failure & shutdown
    // ═══════════════════════════════════════════════════════════

    private void fail(@NonNull VpnErrorCode code, @Nullable String message) {
        // Reports the code and the ERROR state to VpnController, shows an error notification if a
        // manager exists, then tears down through stopVpn and stopSelf. It is reached from the
        // runVpn thread, the read loop and the tunnel callback.
        Log.e(TAG, "VPN failed: " + code + " - " + message);

        isServiceStarting = false;
        VpnController.get().notifyError(code, message);
        VpnController.get().setState(VpnState.ERROR);

        // Show error notification
        if (notificationManager != null) {
            notificationManager.showError("VPN Error", message != null ? message : code.name());
        }

        stopVpn();
        stopSelf();
    }

    /**
     * Synchronized so calls from the main thread, the runVpn thread and tunnel callbacks run one
     * after another. Each resource is nulled after closing, so a second call finds nothing left to
     * close and only resets the flags and state.
     */
    private synchronized void stopVpn() {
        Log.i(TAG, "Stopping VPN");

        isRunning = false;
        isServiceRunning = false;
        isServiceStarting = false;
        VpnController.get().setState(VpnState.DISCONNECTED);

        // Interrupt read and write threads
        if (vpnReadThread != null) vpnReadThread.interrupt();
        if (vpnWriteThread != null) vpnWriteThread.interrupt();
        // Closing the TUN before the joins makes the blocked read fail, so the read thread ends
        // without the join waiting out its 2 s.
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (Exception e) {
                Log.e(TAG, "Close vpnInterface: " + e.getMessage());
            }
            vpnInterface = null;
        }

        // Wait for both threads to finish (up to 2s each)
        joinQuiet(vpnReadThread, "vpnReadThread");
        joinQuiet(vpnWriteThread, "vpnWriteThread");
        // Clear refs so onDestroy() doesn't try interrupt/join again
        vpnReadThread = null;
        vpnWriteThread = null;
        releaseWakeLock();

        // Close UDP tunnel
        if (udpTunnel != null) {
            udpTunnel.close();
            udpTunnel = null;
        }
        if (vpnOutput != null) {
            try {
                vpnOutput.close();
            } catch (Exception e) {
                Log.e(TAG, "Close vpnOutput: " + e.getMessage());
            }
            vpnOutput = null;
        }
        // Drops packets that were never written, so a later connect starts with an empty queue.
        packetQueue.clear();

        VpnController.get().clearSession();

        // Cancel notification
        if (notificationManager != null) {
            notificationManager.cancel();
        }

        Log.i(TAG, "VPN stopped");
    }

    /**
     * Waits at most 2000 ms, and stopVpn drops the reference whether or not the thread has ended.
     * An interrupt during the wait ends it early and restores the caller's interrupt flag.
     */
    private static void joinQuiet(Thread t, String name) {
        if (t == null) return;
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
        // Also runs after a disconnect or fail has already stopped the VPN; stopVpn then finds
        // every resource already null.
        stopVpn();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Unlike fail, this reports VPN_PERMISSION_DENIED without setting the ERROR state or
        // showing an error notification; stopVpn then sets DISCONNECTED.
        Log.w(TAG, "VPN revoked by system");
        VpnController.get().notifyError(VpnErrorCode.VPN_PERMISSION_DENIED,
                "VPN permission revoked by system");
        stopVpn();
        stopSelf();
        super.onRevoke();
    }

    // ═══════════════════════════════════════════════════════════
    // Utilities
    // ═══════════════════════════════════════════════════════════

    private void acquireWakeLock() {
        // The lock is not reference-counted, so the single release in stopVpn frees it however
        // many connects acquired it; the isHeld check skips a repeated acquire.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyteRel:VPNWakeLock");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            Log.i(TAG, "WakeLock acquired");
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.i(TAG, "WakeLock released");
        }
    }

    private static VpnErrorCode mapRegisterError(DeviceManager.ErrorCode serverCode) {
        // A null code, and any code other than the two listed, maps to UNKNOWN.
        if (serverCode == null) return VpnErrorCode.UNKNOWN;
        switch (serverCode) {
            case DEVICE_BOUND_OTHER: return VpnErrorCode.DEVICE_BOUND_OTHER;
            case CREATE_FAILED:      return VpnErrorCode.DEVICE_REGISTER_FAILED;
            default:                 return VpnErrorCode.UNKNOWN;
        }
    }
}
