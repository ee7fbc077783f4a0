/*
 * Tests the facade's configuration and its listener dispatch without starting the service. The
 * first test checks the singleton and the values the builder copies into SdkConfig. The second
 * checks how an error reaches several listeners.
 */
package com.syterel.vpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Jobs 1 and 6: configure, listeners. */
public class SyteRelVpnTest extends VpnTestBase {

    /**
     * Wraps a consumer into a listener that ignores state and IP events.
     */
    private static VpnStateListener onError(Consumer<VpnErrorCode> c) {
        return new VpnStateListener() {
            @Override public void onStateChanged(VpnState state) { }
            @Override public void onError(VpnErrorCode code, String message) { c.accept(code); }
            @Override public void onAssignedIp(String ip) { }
        };
    }

    @Test
    public void builtFacadeIsTheInstanceAndHoldsTheBuildersValues() {
        // The base class cleared the static instance, so before any build() instance() must throw.
        assertThrows(IllegalStateException.class, SyteRelVpn::instance);
        SyteRelVpn vpn = builder().server("relay.local", 7000).route("10.9.0.0", 16).mtu(1280).build();
        assertSame(vpn, SyteRelVpn.instance());
        SdkConfig cfg = SyteRelVpn.instance().getConfig();
        assertEquals("relay.local:7000 10.9.0.0/16 1280 http://127.0.0.1:" + http.getPort(),
                cfg.getServerHost() + ":" + cfg.getServerPort() + " " + cfg.getRouteAddress() + "/"
                        + cfg.getRoutePrefix() + " " + cfg.getMtu() + " " + cfg.getApiBaseUrl());
        assertEquals(Set.of(), cfg.validate());
        // A bare config builder with an empty route address must list exactly these three missing
        // fields, in this order.
        assertEquals(List.of("apiBaseUrl", "tokenProvider", "routeAddress"),
                List.copyOf(new SdkConfig.Builder().route("", 24).build().validate()));
    }

    @Test
    public void listenersHearOnTheMainLooperUnlessRemovedAndOneThrowingStopsNoOther() {
        SyteRelVpn vpn = builder().build();
        List<String> heard = new CopyOnWriteArrayList<>();
        VpnStateListener removed = onError(c -> heard.add("removed"));
        // A listener that throws, registered first, must not keep the later listeners from being
        // called.
        vpn.addListener(onError(c -> { throw new IllegalStateException("listener bug"); }));
        vpn.addListener(onError(c -> heard.add(c + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""))));
        vpn.addListener(removed);
        vpn.removeListener(removed);
        vpn.start(app);
        // Nothing is delivered synchronously; the error arrives only once the main looper runs.
        assertTrue(heard.isEmpty());
        idle();
        assertEquals(List.of("NO_NETWORK_KEY on main"), heard);
        // The recorder added by builder() heard the error too, exactly once.
        assertEquals(1, events.size());
    }
}
