package com.syterel.vpnsdk;

/**
 * SDK 错误码。接入方在 {@link VpnStateListener#onError(VpnErrorCode, String)}
 * 收到后可按类型分别处理。
 */
public enum VpnErrorCode {
    /** 配置缺字段或非法。 */
    INVALID_CONFIG,
    /** VPN 系统授权被拒绝。 */
    VPN_PERMISSION_DENIED,
    /** 设备已绑定到其它用户。 */
    DEVICE_BOUND_OTHER,
    /** 设备注册失败。 */
    DEVICE_REGISTER_FAILED,
    /** 未获取到网络密钥。 */
    NO_NETWORK_KEY,
    /** UDP 注册超时。 */
    UDP_REGISTER_TIMEOUT,
    /** 设备已被禁用。 */
    DEVICE_DISABLED,
    /** TUN 建立失败。 */
    ESTABLISH_FAILED,
    /** 网络错误。 */
    NETWORK_ERROR,
    /** 未分类。 */
    UNKNOWN
}
