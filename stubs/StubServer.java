/*
 * Stand-in for the SyteRel backend HTTP API and UDP relay, which can't be had here. Written from
 * what the SDK sends and reads (DeviceApiClient, DeviceManager, SimpleUdpTunnel, PacketProtocol);
 * JDK only, loopback by default. Run: java stubs/StubServer.java, with these settings as -D
 * properties: stub.host (127.0.0.1), stub.httpPort (8080), stub.udpPort (7000), stub.mtu (1400),
 * stub.bufferSize (262144), stub.pool (10.57.0: a network's addresses are .2 to .254, .1 is its
 * gateway and DNS).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    private static final Pattern DEVICE_ID = Pattern.compile("\"deviceId\"\\s*:\\s*\"([^\"]*)\"");

    /** A relay member: its device, network and address. */
    private record Member(String deviceId, String network, String ip) { }

    private final String host;
    private final int mtu;
    private final int bufferSize;
    private final String pool;
    private final HttpServer http;
    private final DatagramSocket relay;
    /** deviceId -> token of the user it is bound to. */
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    private final Map<SocketAddress, Member> members = new ConcurrentHashMap<>();

    public StubServer(String host, int httpPort, int udpPort, int mtu, int bufferSize, String pool)
            throws IOException {
        this.host = host;
        this.mtu = mtu;
        this.bufferSize = bufferSize;
        this.pool = pool;
        InetAddress addr = InetAddress.getByName(host);
        relay = new DatagramSocket(new InetSocketAddress(addr, udpPort));
        http = HttpServer.create(new InetSocketAddress(addr, httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        Thread t = new Thread(this::serveRelay, "stub-relay");
        t.setDaemon(true);
        t.start();
        log("HTTP on http://" + host + ":" + getHttpPort() + ", relay on udp " + host + ":" + getUdpPort());
    }

    public static void main(String[] args) throws IOException {
        new StubServer(System.getProperty("stub.host", "127.0.0.1"),
                Integer.getInteger("stub.httpPort", 8080), Integer.getInteger("stub.udpPort", 7000),
                Integer.getInteger("stub.mtu", 1400), Integer.getInteger("stub.bufferSize", 262144),
                System.getProperty("stub.pool", "10.57.0"));
    }

    public int getHttpPort() { return http.getAddress().getPort(); }

    public int getUdpPort() { return relay.getLocalPort(); }

    public void close() {
        http.stop(0);
        relay.close();
    }

    private static void log(String line) {
        System.out.println("[stub] " + line);
    }

    // ── HTTP ──────────────────────────────────────────────────

    private void serveHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String token = ex.getRequestHeaders().getFirst("satoken");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log(ex.getRequestMethod() + " " + path + (token == null ? " (no token)" : ""));
        if (token == null || token.isEmpty()) {
            reply(ex, 401, "{\"code\":401,\"message\":\"not logged in\"}");
        } else if (path.equals("/udp-config")) {
            reply(ex, 200, "{\"code\":200,\"message\":\"success\",\"data\":{\"host\":\"" + host
                    + "\",\"port\":" + getUdpPort() + ",\"mtu\":" + mtu + ",\"bufferSize\":" + bufferSize + "}}");
        } else if (path.startsWith("/device/validate/")) {
            String owner = owners.get(path.substring("/device/validate/".length()));
            boolean mine = token.equals(owner);
            reply(ex, 200, "{\"exists\":" + (owner != null) + ",\"ownedByCurrentUser\":" + mine
                    + ",\"canBind\":" + (owner == null) + ",\"reason\":\""
                    + (owner == null ? "not bound" : mine ? "bound to you" : "bound to another user") + "\"}");
        } else if (path.equals("/device/bind") && ex.getRequestMethod().equals("POST")) {
            Matcher m = DEVICE_ID.matcher(body);
            if (!m.find() || m.group(1).isEmpty()) {
                reply(ex, 200, "{\"code\":400,\"message\":\"deviceId missing\"}");
                return;
            }
            String id = m.group(1);
            String owner = owners.putIfAbsent(id, token);
            if (owner == null) {
                reply(ex, 200, "{\"code\":200,\"message\":\"success\",\"data\":{\"deviceId\":\"" + id + "\"}}");
            } else {
                reply(ex, 200, "{\"code\":500,\"message\":\""
                        + (owner.equals(token) ? "设备已属于当前用户" : "设备已绑定到其他用户") + "\"}");
            }
        } else {
            reply(ex, 404, "{\"code\":404,\"message\":\"no such path\"}");
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ── UDP relay ─────────────────────────────────────────────

    private void serveRelay() {
        byte[] buf = new byte[65535];
        while (!relay.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                relay.receive(p);
                handle(p.getSocketAddress(), ByteBuffer.wrap(buf, 0, p.getLength()).slice());
            } catch (IOException e) {
                if (!relay.isClosed()) log("relay error: " + e.getMessage());
            } catch (RuntimeException e) {
                log("bad datagram: " + e);
            }
        }
    }

    private void handle(SocketAddress from, ByteBuffer data) throws IOException {
        if (!data.hasRemaining()) return;
        int type = data.get(0) & 0xFF;
        Member member = members.get(from);
        if (type == 0x01) {
            data.get();
            String deviceId = readString(data);
            String network = readString(data);
            if (!owners.containsKey(deviceId)) {
                log("0x01 from " + from + ": device " + deviceId + " not bound -> 0x12");
                send(from, new byte[]{0x12});
                return;
            }
            if (member == null || !member.network().equals(network)) {
                String ip = freeAddress(network);
                if (ip == null) {
                    log("0x01 from " + from + ": network " + network + " is full");
                    return;
                }
                member = new Member(deviceId, network, ip);
                members.put(from, member);
            }
            log("0x01 from " + from + ": device " + deviceId + " joins " + network + " as " + member.ip());
            send(from, frame(0x11, member.ip(), "255.255.255.0", pool + ".1", pool + ".1"));
        } else if (type == 0x03) {
            log("0x03 from " + from);
            send(from, ByteBuffer.allocate(9).put((byte) 0x13).putLong(System.currentTimeMillis()).array());
        } else if (type == 0x04) {
            log("0x04 from " + from + (member != null ? ": " + member.ip() + " leaves" : ""));
            members.remove(from);
        } else if ((type >> 4) == 4 && member != null && data.remaining() >= 20) {
            String dst = (data.get(16) & 0xFF) + "." + (data.get(17) & 0xFF) + "."
                    + (data.get(18) & 0xFF) + "." + (data.get(19) & 0xFF);
            for (Map.Entry<SocketAddress, Member> e : members.entrySet()) {
                if (e.getValue().network().equals(member.network()) && e.getValue().ip().equals(dst)) {
                    log("IPv4 " + member.ip() + " -> " + dst + ", " + data.remaining() + " bytes");
                    byte[] out = new byte[data.remaining()];
                    data.get(out);
                    send(e.getKey(), out);
                    return;
                }
            }
            log("IPv4 " + member.ip() + " -> " + dst + ": no such member, dropped");
        } else {
            log("dropped 0x" + Integer.toHexString(type) + " from " + from
                    + (member == null ? " (not a member)" : ""));
        }
    }

    private String freeAddress(String network) {
        for (int i = 2; i < 255; i++) {
            String ip = pool + "." + i;
            if (members.values().stream().noneMatch(m -> m.network().equals(network) && m.ip().equals(ip))) {
                return ip;
            }
        }
        return null;
    }

    private static String readString(ByteBuffer data) {
        byte[] b = new byte[data.get() & 0xFF];
        data.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** A relay frame: the type byte, then each field as [len][UTF-8 bytes]. */
    public static byte[] frame(int type, String... fields) {
        ByteBuffer out = ByteBuffer.allocate(512).put((byte) type);
        for (String f : fields) {
            byte[] b = f.getBytes(StandardCharsets.UTF_8);
            out.put((byte) b.length).put(b);
        }
        return java.util.Arrays.copyOf(out.array(), out.position());
    }

    private void send(SocketAddress to, byte[] data) throws IOException {
        relay.send(new DatagramPacket(data, data.length, to));
    }
}
