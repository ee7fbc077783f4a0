/*
 * Defines the one-byte type codes that lead each tunnel datagram and tells raw IP packets apart
 * from them by the version nibble.
 */
package com.syterel.vpnsdk.tunnel;

public final class PacketProtocol {

    private PacketProtocol() {}

    /** 客户端发送 - 注册请求 */
    public static final byte PROTO_REGISTER = 0x01;
    /** 客户端发送 - 心跳请求 */
    public static final byte PROTO_HEARTBEAT = 0x03;

    /** 服务端推送 - 连接通知 */
    public static final byte PROTO_CONNECT_NOTIFY = 0x04;
    /** 服务端推送 - 断开通知 */
    public static final byte PROTO_DISCONNECT_NOTIFY = 0x05;
    /** 服务端发送 - 注册响应 */
    public static final byte PROTO_REGISTER_RESP = 0x11;
    /** 服务端发送 - 设备已禁用或未注册 */
    public static final byte PROTO_DEVICE_DISABLED = 0x12;
    /** 服务端发送 - 心跳响应 */
    public static final byte PROTO_HEARTBEAT_RESP = 0x13;

    /**
     * Reads the IP version from the high four bits: 0x45 gives 4 and 0x60 gives 6. Every control
     * code here has a high nibble of 0 or 1, so none is taken for IP.
     */
    public static boolean isRawIpPacket(byte firstByte) {
        int version = (firstByte >> 4) & 0x0F;
        return version == 4 || version == 6;
    }
}
