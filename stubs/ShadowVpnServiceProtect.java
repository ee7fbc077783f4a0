/*
 * Stand-in for VpnService.protect(DatagramSocket) under Robolectric, which has no network stack
 * to route around a tunnel. With no TUN routes on this host every socket already bypasses the
 * tunnel, so protecting one succeeds. Keeps Robolectric's own VpnService shadow (prepare, consent).
 */
package stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowVpnServiceProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
