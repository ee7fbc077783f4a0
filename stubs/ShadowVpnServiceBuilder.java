/*
 * Stand-in for the TUN device behind VpnService.Builder, for Robolectric runs (registered in
 * src/test/resources/robolectric.properties). Robolectric has no TUN device, and the real
 * addAddress/addRoute/addDnsServer fail there. This keeps what the SDK gives the builder, so a run
 * can show it, and establish() hands back end A of the pseudo-terminal pair that StubTun made.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** End A of the device; while null, establish() returns null as with no device. */
    public static volatile String tunPath;
    /** What the last builder was given: "ip/prefix", "route/prefix", DNS server, MTU. */
    public static volatile String address;
    public static volatile String route;
    public static volatile String dns;
    public static volatile int mtu;

    @RealObject private VpnService.Builder real;

    /**
     * Android's addAddress rejects a bad address or prefix with IllegalArgumentException; this
     * stub records any value unchecked.
     */
    @Implementation
    protected VpnService.Builder addAddress(String ip, int prefix) {
        address = ip + "/" + prefix;
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String ip, int prefix) {
        route = ip + "/" + prefix;
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String ip) {
        dns = ip;
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        mtu = ReflectionHelpers.getField(ReflectionHelpers.getField(real, "mConfig"), "mtu");
        String path = tunPath;
        return path == null ? null
                : ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Resetter
    public static void reset() {
        tunPath = null;
        address = null;
        route = null;
        dns = null;
        mtu = 0;
    }
}
