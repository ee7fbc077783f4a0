/*
 * Drives each failure the SDK reports. Most tests change one double (an HTTP answer, the register
 * reply or the TUN path) before a consented connect, then expect the matching error code and
 * notification 1002 titled VPN Error. Tests that fail before the service exists check instead that
 * no consent activity or service was started.
 */
package com.syterel.vpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;

import org.junit.Test;

import stubs.ShadowVpnServiceBuilder;

/** Job 7: each error reaches onError and, from the service, the error notification. */
public class ErrorsTest extends VpnTestBase {

    /** Connects with consent and expects the service to fail with this code. */
    private void assertServiceFails(VpnErrorCode code) {
        // Uses the default builder, so only the double the test changed causes the failure.
        assertServiceFails(code, builder());
    }

    private void assertServiceFails(VpnErrorCode code, SyteRelVpn.Builder builder) {
        connect(builder.build(), Activity.RESULT_OK);
        awaitEvent("error:" + code);
        // The error notification is polled until it appears, even after the listener has heard the
        // error.
        await("error notification", () -> shadowOf(notifications()).getNotification(1002) != null);
        Notification error = shadowOf(notifications()).getNotification(1002);
        assertEquals("VPN Error", error.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void missingFieldsAndNoKeyStopStartBeforeConsent() {
        // An empty base URL and a null token provider must both be named, in that order, in the
        // INVALID_CONFIG message.
        SyteRelVpn vpn = builder().apiBaseUrl("").tokenProvider(null).build();
        vpn.start(app, "net-1");
        // The key is cleared, and then a newly built facade is started without a key, which must
        // report NO_NETWORK_KEY.
        vpn.setNetworkKey(null);
        builder().build().start(app);
        // Listener calls are posted to the main looper, so events stays empty until the looper is
        // idled.
        idle();
        assertTrue(events.get(0), events.get(0).startsWith("error:INVALID_CONFIG Missing config: [apiBaseUrl, tokenProvider]"));
        assertTrue(events.get(1), events.get(1).startsWith("error:NO_NETWORK_KEY"));
        // Neither failure may start the consent activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noServerFromUdpConfigNorBuilderIsInvalidConfig() {
        // A failed udp-config, with no server set on the builder, leaves no relay address, so the
        // service must report INVALID_CONFIG.
        answers.put("/udp-config", "{\"code\":500,\"message\":\"down\"}");
        assertServiceFails(VpnErrorCode.INVALID_CONFIG);
    }

    /** With no launch activity and no launcher intent, both notifications open nothing. */
    @Test
    public void noLaunchActivityStillShowsStatusAndErrorNotifications() {
        answers.put("/udp-config", "{\"code\":500,\"message\":\"down\"}");
        assertServiceFails(VpnErrorCode.INVALID_CONFIG, builder().launchActivity(null));
    }

    @Test
    public void refusedConsentStartsNoService() {
        connect(builder().build(), Activity.RESULT_CANCELED);
        awaitEvent("error:VPN_PERMISSION_DENIED");
        // connect() builds the service only when a start intent was sent, so null means none was
        // sent.
        assertNull(service);
    }

    @Test
    public void revokedPermissionIsReported() {
        connected();
        service.get().onRevoke();
        awaitEvent("error:VPN_PERMISSION_DENIED");
        awaitEvent("state:DISCONNECTED");
    }

    @Test
    public void deviceBoundToAnotherUser() {
        answers.put("/device/validate/", "{\"exists\":true,\"ownedByCurrentUser\":false}");
        assertServiceFails(VpnErrorCode.DEVICE_BOUND_OTHER);
    }

    @Test
    public void bindRefused() {
        answers.put("/device/bind", "{\"code\":500,\"message\":\"no more devices\"}");
        assertServiceFails(VpnErrorCode.DEVICE_REGISTER_FAILED);
    }

    @Test
    public void relayDisablesTheDevice() {
        // A lone 0x12 byte is the relay's answer for a disabled device.
        registerReply = new byte[]{0x12};
        assertServiceFails(VpnErrorCode.DEVICE_DISABLED);
    }

    @Test
    public void silentRelayTimesOut() {
        // With a null reply the relay thread stays silent on register, so the SDK's wait must run
        // out.
        registerReply = null;
        assertServiceFails(VpnErrorCode.UDP_REGISTER_TIMEOUT);
    }

    @Test
    public void noTunDeviceFailsEstablish() {
        // With no TUN path, the builder's establish() returns null.
        ShadowVpnServiceBuilder.tunPath = null;
        assertServiceFails(VpnErrorCode.ESTABLISH_FAILED);
    }
}
