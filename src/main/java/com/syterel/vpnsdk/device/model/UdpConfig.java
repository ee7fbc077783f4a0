package com.syterel.vpnsdk.device.model;

/**
 * UDP 配置（GET /udp-config 的 data）。未给出的字段为 null/0，由调用方回退到 Builder 值。
 */
public class UdpConfig {
    private String host;      // 中继地址
    /**
     * Missing from the JSON means 0 here, or null for host. Callers then use the Builder value, as
     * udpConfigOverridesTheBuilderFieldByField shows with port and mtu.
     */
    private int port;         // 中继端口
    private int mtu;          // TUN MTU
    private int bufferSize;   // UDP socket 缓冲区大小（字节）

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getMtu() {
        return mtu;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public String toString() {
        return "UdpConfig{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", mtu=" + mtu +
                ", bufferSize=" + bufferSize +
                '}';
    }
}
