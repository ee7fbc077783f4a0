/*
 * Sets up the loopback doubles afresh for each test, after clearing both SDK singletons, and tears
 * them down afterwards. Subclasses change answers or registerReply before calling connect() or
 * connected(), which replay start(), the consent activity, the user's answer and the service start
 * as Android would. Listener callbacks collect in events as prefixed text. await() and
 * awaitEvent() idle the main looper in a loop so posted callbacks run, and relayAwait() takes from
 * relayGot, which the relay thread fills.
 */
package com.syterel.vpnsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServer.frame;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syterel.vpnsdk.core.SyteRelVpnService;
import com.syterel.vpnsdk.core.VpnController;
import com.syterel.vpnsdk.core.VpnPermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stubs.ShadowVpnServiceBuilder;
import stubs.StubTun;

/**
 * Runs the SDK as an app and Android join it, against loopback doubles: an HTTP backend
 * (answers by path prefix, 401 without a token) and a UDP relay (records what it gets, answers register with
 * {@link #registerReply}, heartbeats with 0x13 and echoes IP packets), with the TUN stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VpnTestBase {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    protected Application app;
    protected MockWebServer http;
    /**
     * Maps a path prefix to a JSON body. It is concurrent because MockWebServer dispatches on its
     * own threads. No two keys should match the same path, since map order would decide which one
     * wins.
     */
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    protected DatagramSocket relay;
    /**
     * Every datagram the relay receives, in arrival order; relayAwait consumes and drops entries
     * that do not match.
     */
    protected final BlockingQueue<byte[]> relayGot = new LinkedBlockingQueue<>();
    /** Where the SDK's relay datagrams come from. */
    protected volatile SocketAddress client;
    /**
     * The default register answer: type 0x11, then IP, mask, gateway and DNS. Null makes the relay
     * silent on register.
     */
    protected volatile byte[] registerReply =
            frame(0x11, "10.57.0.2", "255.255.0.0", "10.57.0.1", "10.57.0.53");
    protected StubTun tun;
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Null until connect() sees a start intent; stopAll destroys it only if it was set.
     */
    protected ServiceController<SyteRelVpnService> service;

    /**
     * Records each callback as a prefixed string, so awaitEvent can match by prefix.
     */
    protected final VpnStateListener recorder = new VpnStateListener() {
        @Override public void onStateChanged(VpnState state) { events.add("state:" + state); }
        @Override public void onError(VpnErrorCode code, String message) { events.add("error:" + code + " " + message); }
        @Override public void onAssignedIp(String ip) { events.add("ip:" + ip); }
    };

    @Before
    public void startDoubles() throws Exception {
        // Clears both singletons so each test builds its own controller and facade.
        ReflectionHelpers.setStaticField(VpnController.class, "instance", null);
        ReflectionHelpers.setStaticField(SyteRelVpn.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port; the udp-config answer below points the SDK at it.
        relay = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serveRelay, "test-relay");
        // A daemon thread, so a receive that is blocked never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        answers.put("/udp-config", "{\"code\":200,\"data\":{\"host\":\"127.0.0.1\",\"port\":" + relay.getLocalPort() + "}}");
        // The device is reported as new and bindable, so a connect goes on to bind.
        answers.put("/device/validate/", "{\"exists\":false,\"ownedByCurrentUser\":false,\"canBind\":true}");
        answers.put("/device/bind", "{\"code\":200,\"data\":{}}");
        http = new MockWebServer();
        http.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // Any request without a satoken header gets 401 before path matching.
                if (r.getHeader("satoken") == null) return new MockResponse().setResponseCode(401);
                for (Map.Entry<String, String> e : answers.entrySet()) {
                    if (r.getPath().startsWith(e.getKey())) return new MockResponse().setBody(e.getValue());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        http.start(InetAddress.getLoopbackAddress(), 0);
        // Robolectric runs no @Resetter of a shadow named in robolectric.properties.
        ShadowVpnServiceBuilder.reset();
        tun = new StubTun(dir.getRoot());
    }

    @After
    public void stopAll() throws Exception {
        // Closing the relay socket also ends serveRelay's loop.
        tun.close();
        if (service != null) service.destroy();
        relay.close();
        http.shutdown();
    }

    /**
     * Loops until the socket is closed, recording each datagram and its sender, then answers by
     * the first byte. 0x01 gets registerReply; 0x03 gets 0x13 plus an 8-byte millisecond timestamp
     * (9 bytes in all); a high nibble of 4 gets the packet echoed; anything else gets no answer.
     */
    private void serveRelay() {
        byte[] buf = new byte[65535];
        while (!relay.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                relay.receive(p);
                // Copied because the next receive reuses buf.
                byte[] d = Arrays.copyOf(buf, p.getLength());
                // Saved so that tests can send datagrams to the SDK unprompted.
                client = p.getSocketAddress();
                relayGot.add(d);
                // For example 0x45 >> 4 = 4, so an IPv4 packet is echoed, while 0x60 >> 4 = 6 is
                // not.
                byte[] reply = d[0] == 0x01 ? registerReply
                        : d[0] == 0x03 ? ByteBuffer.allocate(9).put((byte) 0x13).putLong(System.currentTimeMillis()).array()
                        : (d[0] >> 4) == 4 ? d : null;
                if (reply != null) relay.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (Exception ignored) {
                // closed
            }
        }
    }

    /**
     * A plain Activity is given as the launch activity so notifications have a target, and the
     * recorder is the listener.
     */
    protected SyteRelVpn.Builder builder() {
        return new SyteRelVpn.Builder(app)
                .apiBaseUrl("http://127.0.0.1:" + http.getPort())
                .tokenProvider(() -> "user-1")
                .launchActivity(Activity.class)
                .listener(recorder);
    }

    /** start(), then what Android does: the consent activity, the user's answer, the service. */
    protected SyteRelVpn connect(SyteRelVpn vpn, int consent) {
        // Always uses network key net-1, which ConnectionTest finds at the end of the register
        // frame.
        vpn.start(app, "net-1");
        Intent ask = shadowOf(app).getNextStartedActivity();
        VpnPermissionActivity activity = Robolectric.buildActivity(VpnPermissionActivity.class, ask).create().get();
        // Answers the activity's pending request with the given result code, as the system dialog
        // would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, consent, null);
        Intent start = shadowOf(app).getNextStartedService();
        // The service is built and started only if consent led to a start intent; otherwise
        // service stays null.
        if (start != null) service = Robolectric.buildService(SyteRelVpnService.class, start).create().startCommand(0, 1);
        return vpn;
    }

    protected SyteRelVpn connected() {
        SyteRelVpn vpn = connect(builder().build(), Activity.RESULT_OK);
        awaitEvent("state:CONNECTED");
        return vpn;
    }

    /** Sends the DISCONNECT intent that stop() asked for to the running service. */
    protected void disconnect(SyteRelVpn vpn) {
        vpn.stop(app);
        // stop() only queues an intent, so it is delivered by hand to the service that already
        // exists, with start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
    }

    protected void awaitEvent(String prefix) {
        // Matches by prefix because error events carry a message after the code.
        await("event " + prefix + " in " + events, () -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    protected static void await(String what, BooleanSupplier condition) {
        // Checks every 20 ms. Idling first lets posted callbacks run before the condition is read.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("no " + what);
    }

    /** The next datagram at the relay that starts with the given byte, or null. */
    protected byte[] relayAwait(int first) throws InterruptedException {
        // Waits up to 5 s for each datagram and drops any with another first byte. It returns null
        // once 5 s pass with nothing new. The cast makes an argument such as 0x45 compare against
        // the signed byte.
        for (byte[] d; (d = relayGot.poll(5, TimeUnit.SECONDS)) != null; ) if (d[0] == (byte) first) return d;
        return null;
    }

    /**
     * Builds 28 bytes: version 4 with header length 5 (0x45), total length 28 and protocol 17
     * (UDP). TTL and checksum are left zero.
     */
    protected static byte[] ipv4(String src, String dst) {
        byte[] p = new byte[28];
        p[0] = 0x45;
        p[3] = 28;
        p[9] = 17;
        String[] s = src.split("\\."), d = dst.split("\\.");
        for (int i = 0; i < 4; i++) {
            p[12 + i] = (byte) Integer.parseInt(s[i]);
            p[16 + i] = (byte) Integer.parseInt(d[i]);
        }
        return p;
    }

    protected NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Restores the interrupt flag instead of throwing, so polling loops keep going.
     */
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
