/*
 * A short host app for the SDK, run under Robolectric (the Android host) against the stand-in
 * server, which must be started first: java stubs/StubServer.java. Run:
 * mvn -q test -Dtest=ExampleApp [-Dstub.host=127.0.0.1 -Dstub.httpPort=8080]
 * It does what an app and Android do: builds the SDK, starts it, answers the VPN consent dialog,
 * starts the service the SDK asked for, sends one packet round the relay and stops.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syterel.vpnsdk.SyteRelVpn;
import com.syterel.vpnsdk.VpnErrorCode;
import com.syterel.vpnsdk.VpnState;
import com.syterel.vpnsdk.VpnStateListener;
import com.syterel.vpnsdk.core.SyteRelVpnService;
import com.syterel.vpnsdk.core.VpnPermissionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import stubs.ShadowVpnServiceBuilder;
import stubs.StubTun;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The host app's own screen, opened from the SDK's notification. */
    public static class HostActivity extends Activity { }

    /**
     * Holds the files StubTun creates for the TUN device; JUnit deletes the folder after the run.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String baseUrl = "http://" + System.getProperty("stub.host", "127.0.0.1") + ":"
                + System.getProperty("stub.httpPort", "8080");
        SyteRelVpn vpn = new SyteRelVpn.Builder(app)
                .apiBaseUrl(baseUrl)
                .tokenProvider(() -> "example-user")
                .launchActivity(HostActivity.class)
                .listener(new VpnStateListener() {
                    @Override public void onStateChanged(VpnState state) { say("state: " + state); }
                    @Override public void onError(VpnErrorCode code, String message) { say("error: " + code + " - " + message); }
                    @Override public void onAssignedIp(String ip) { say("assigned IP: " + ip); }
                })
                .build();

        say("start with no network key");
        vpn.start(app);
        // Listener callbacks are posted to the main looper, so it must be run before they print.
        idle();
        say("started: " + (shadowOf(app).getNextStartedActivity() == null ? "nothing" : "an activity"));

        try (StubTun tun = new StubTun(dir.getRoot())) {
            say("start with network key example-net, SDK at " + baseUrl);
            vpn.start(app, "example-net");
            // Android starts the consent activity the SDK asked for; the user answers OK.
            Intent ask = shadowOf(app).getNextStartedActivity();
            // The consent activity opens the system VPN dialog for a result; receiveResult below
            // plays the user pressing OK.
            VpnPermissionActivity consent = Robolectric.buildActivity(VpnPermissionActivity.class, ask).create().get();
            Intent dialog = shadowOf(consent).getNextStartedActivityForResult().intent;
            shadowOf(consent).receiveResult(dialog, Activity.RESULT_OK, null);
            // Android starts the service with the intent the SDK sent.
            ServiceController<SyteRelVpnService> service =
                    Robolectric.buildService(SyteRelVpnService.class, shadowOf(app).getNextStartedService());
            service.create().startCommand(0, 1);
            // Polls for up to 10 s (200 × 50 ms) and runs the main looper each time so state
            // callbacks arrive. It stops early on ERROR.
            for (int i = 0; i < 200 && vpn.getState() != VpnState.CONNECTED && vpn.getState() != VpnState.ERROR; i++) {
                Thread.sleep(50);
                idle();
            }
            if (vpn.getState() != VpnState.CONNECTED) throw new AssertionError("not connected: " + vpn.getState());
            say("TUN: address " + ShadowVpnServiceBuilder.address + ", route " + ShadowVpnServiceBuilder.route
                    + ", dns " + ShadowVpnServiceBuilder.dns + ", mtu " + ShadowVpnServiceBuilder.mtu);

            // getAssignedIp() is only read after CONNECTED is checked, so it holds a dotted
            // address here.
            byte[] packet = ipv4To(vpn.getAssignedIp());
            tun.write(packet);
            say("device wrote " + packet.length + " bytes to " + vpn.getAssignedIp());
            // Waits up to 5000 ms. Null means nothing came back.
            byte[] back = tun.read(5000);
            say("device read " + (back == null ? "nothing" : back.length + " bytes back through the relay"
                    + (Arrays.equals(back, packet) ? ", the same packet" : ", a different packet")));

            vpn.stop(app);
            // stop() only asks Android to deliver a DISCONNECT intent. Here that intent is handed
            // to the running service.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            idle();
        }
    }

    /** A minimal IPv4 header (20 bytes) and 8 bytes of UDP, from and to the given address. */
    private static byte[] ipv4To(String ip) {
        byte[] p = new byte[28];
        // Version 4 in the high nibble, header length 5 × 4 = 20 bytes in the low nibble.
        p[0] = 0x45;
        // Total length 28 fits in the low byte of the 16-bit length field at bytes 2-3.
        p[3] = 28;
        p[8] = 64;
        // TTL 64 in byte 8; protocol 17 is UDP.
        p[9] = 17;
        String[] octets = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            // The cast keeps octets above 127, e.g. 200 is stored as -56 with the same bits. A
            // non-numeric octet or fewer than four parts throws.
            p[12 + i] = (byte) Integer.parseInt(octets[i]);
            p[16 + i] = p[12 + i];
        }
        return p;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
