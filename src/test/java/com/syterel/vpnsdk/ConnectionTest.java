/*
 * Tests the connected path through VpnTestBase's loopback relay, HTTP answers and TUN device. Each
 * test calls connected() or connect(), then checks what the SDK handed the VPN builder, what it
 * sent to the relay, which notifications it posted and which jobs it scheduled. Register replies
 * built with frame() replace the base class's default reply before connecting, which drives the
 * address, prefix and DNS cases. A few tests reach into the running service, either through
 * reflection on its tunnel field or by closing the TUN device underneath it.
 */
package com.syterel.vpnsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServer.frame;

import android.app.Activity;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.syterel.vpnsdk.core.SyteRelVpnService;
import com.syterel.vpnsdk.core.VpnController;
import com.syterel.vpnsdk.core.VpnWatchdogJobService;
import com.syterel.vpnsdk.tunnel.SimpleUdpTunnel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;


import stubs.ShadowVpnServiceBuilder;

/** Jobs 2-5 and 8 (connect, traffic, heartbeat, disconnect, watchdog) and the rules under connect. */
public class ConnectionTest extends VpnTestBase {

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void connectRegistersOpensTunAndReportsTheAddress() throws Exception {
        SyteRelVpn vpn = connected();
        assertEquals(VpnState.CONNECTED, vpn.getState());
        // The assigned IP event is awaited rather than read at a fixed index; the first event must
        // still be CONNECTING.
        awaitEvent("ip:10.57.0.2");
        assertEquals("state:CONNECTING", events.get(0));
        // The register datagram starts with 0x01 and, by the check below, ends with the network
        // key net-1 that connect() passes.
        byte[] register = relayAwait(0x01);
        assertNotNull(register);
        assertTrue(new String(register, "UTF-8").endsWith("net-1"));
        assertEquals("10.57.0.2/16", ShadowVpnServiceBuilder.address);
        assertEquals("10.57.0.0/24", ShadowVpnServiceBuilder.route);
        assertEquals("10.57.0.53", ShadowVpnServiceBuilder.dns);
        // Notification 1001 is the status notification; its text is polled until it shows the
        // assigned IP.
        await("status notification", () -> "connected - IP: 10.57.0.2".equals(String.valueOf(
                shadowOf(notifications()).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT))));
        // A job with id 0x4C4C must be pending while connected; the stop test expects it gone
        // afterwards.
        assertNotNull(jobs().getPendingJob(0x4C4C));
    }

    /** IPv4 from the TUN goes to the relay; IPv4 and IPv6 from the relay go to the TUN. */
    @Test
    public void packetsFlowBetweenTunAndRelay() throws Exception {
        connected();
        byte[] out = ipv4("10.57.0.2", "10.57.0.9");
        tun.write(out);
        // The first byte 0x45 (IPv4 with header length 5) picks the forwarded packet out of the
        // relay's queue, skipping the register frame; it must arrive unchanged.
        assertArrayEquals(out, relayAwait(0x45));
        // The relay echoes it: a packet from the relay reaches the device end.
        assertArrayEquals(out, tun.read(5000));
        // A 40-byte buffer whose first nibble is 6 is shaped as a bare IPv6 header; the relay
        // thread never sends one itself, so it goes by hand to the client address the relay
        // recorded.
        byte[] v6 = new byte[40];
        v6[0] = 0x60;
        relay.send(new DatagramPacket(v6, v6.length, client));
        assertArrayEquals(v6, tun.read(5000));
    }

    @Test
    public void heartbeatIsAnswered() throws Exception {
        connected();
        // The tunnel is read from the service's private field udpTunnel, so renaming that field
        // breaks this test.
        SimpleUdpTunnel tunnel = ReflectionHelpers.getField(service.get(), "udpTunnel");
        tunnel.sendHeartbeat();
        // Type 0x03 is the heartbeat; the relay thread answers it with 0x13 and a timestamp, and
        // the service must log that it got the answer.
        assertNotNull(relayAwait(0x03));
        await("heartbeat response", () -> ShadowLog.getLogsForTag("SyteRelVpnService").stream()
                .anyMatch(l -> l.msg.equals("Heartbeat response received")));
    }

    @Test
    public void stopDisconnectsAndClearsTheSession() throws Exception {
        SyteRelVpn vpn = connected();
        disconnect(vpn);
        assertEquals(VpnState.DISCONNECTED, vpn.getState());
        awaitEvent("state:DISCONNECTED");
        assertNotNull(relayAwait(0x04));
        assertNull(jobs().getPendingJob(0x4C4C));
        assertNull(VpnController.get().getSessionDeviceId());
        assertNull(vpn.getAssignedIp());
        assertNull(shadowOf(notifications()).getNotification(1001));
    }

    @Test
    public void watchdogRestartsTheServiceOnlyWhenItShouldRun() {
        // Each pass builds a new job service and stores the flag before onStartJob, which gets
        // null job parameters.
        for (boolean shouldRun : new boolean[]{false, true}) {
            VpnWatchdogJobService job = Robolectric.buildService(VpnWatchdogJobService.class).create().get();
            VpnWatchdogJobService.setVpnShouldBeRunning(app, shouldRun);
            job.onStartJob(null);
            // Waits up to 100 × 20 ms = 2 s for the job to report it finished, then checks for a
            // start intent either way.
            for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) sleep(20);
            Intent restart = shadowOf(app).getNextStartedService();
            if (shouldRun) assertEquals(SyteRelVpnService.ACTION_CONNECT, restart.getAction());
            else assertNull(restart);
        }
    }

    @Test
    public void udpConfigOverridesTheBuilderFieldByField() {
        answers.put("/udp-config", "{\"code\":200,\"data\":{\"port\":" + relay.getLocalPort() + ",\"mtu\":1280}}");
        connect(builder().server("127.0.0.1", 9).mtu(1500).build(), Activity.RESULT_OK);
        awaitEvent("state:CONNECTED");
        assertEquals(1280, ShadowVpnServiceBuilder.mtu);
    }

    @Test
    public void registerReplyWithIpOnlyGivesSlash24AndNoDns() {
        // A register reply carrying only the IP field must give prefix 24 and no DNS server.
        registerReply = frame(0x11, "10.57.0.7");
        connected();
        assertEquals("10.57.0.7/24", ShadowVpnServiceBuilder.address);
        assertNull(ShadowVpnServiceBuilder.dns);
    }

    @Test
    public void invalidMaskFallsBackToSlash24() {
        registerReply = frame(0x11, "10.57.0.7", "255.0.255.0", "10.57.0.1", "10.57.0.53");
        connected();
        assertEquals("10.57.0.7/24", ShadowVpnServiceBuilder.address);
    }

    @Test
    public void emptyMaskFieldStillLeavesGatewayAndDnsInPlace() {
        // The empty mask keeps the later fields in position, so the DNS in the fourth field still
        // reaches the builder.
        registerReply = frame(0x11, "10.57.0.7", "", "10.57.0.1", "10.57.0.53");
        connected();
        assertEquals("10.57.0.7/24", ShadowVpnServiceBuilder.address);
        assertEquals("10.57.0.53", ShadowVpnServiceBuilder.dns);
    }

    /** The TUN read failing (the device gone) while connected tears the connection down. */
    @Test
    public void tunReadFailureEndsTheConnection() {
        SyteRelVpn vpn = connected();
        // Closing the device end makes the service's TUN read fail, which must surface as an
        // UNKNOWN error and then DISCONNECTED.
        tun.close();
        awaitEvent("error:UNKNOWN");
        awaitEvent("state:DISCONNECTED");
        assertEquals(VpnState.DISCONNECTED, vpn.getState());
    }
}
