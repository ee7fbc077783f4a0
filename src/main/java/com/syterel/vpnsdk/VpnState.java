package com.syterel.vpnsdk;

/**
 * VPN 连接状态。
 */
public enum VpnState {
    /** 初始空闲。 */
    IDLE,
    /** 连接中。 */
    CONNECTING,
    /** 已连接。 */
    CONNECTED,
    /** 已断开。 */
    DISCONNECTED,
    /** 出错。 */
    ERROR
}
