/*
 * The device side of the TUN stand-in: Debian's socat joins two pseudo-terminals byte for byte.
 * The SDK opens end A through ShadowVpnServiceBuilder.establish(); this class reads and writes
 * end B, as the kernel's network stack would.
 */
package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StubTun implements Closeable {
    private final Process socat;
    private final FileOutputStream out;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    public StubTun(File dir) throws IOException, InterruptedException {
        File a = new File(dir, "tun-a");
        File b = new File(dir, "tun-b");
        socat = new ProcessBuilder("socat", "PTY,link=" + a + ",rawer", "PTY,link=" + b + ",rawer")
                .inheritIO().start();
        for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) Thread.sleep(50);
        if (!a.exists() || !b.exists()) throw new IOException("socat made no pseudo-terminal pair");
        out = new FileOutputStream(b);
        FileInputStream in = new FileInputStream(b);
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[65535];
            try {
                // A pty read can split or join packets, unlike a TUN, where each read gives one
                // whole packet.
                for (int n; (n = in.read(buf)) > 0; ) received.add(Arrays.copyOf(buf, n));
            } catch (IOException ignored) {
                // socat ended: the device is gone
            }
        }, "stub-tun-device");
        reader.setDaemon(true);
        reader.start();
        ShadowVpnServiceBuilder.tunPath = a.getPath();
    }

    /** A packet from the host's network stack into the tunnel. */
    public void write(byte[] packet) throws IOException {
        out.write(packet);
        out.flush();
    }

    /** The next bytes the SDK wrote to the TUN, or null after the timeout. */
    public byte[] read(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
