package com.syterel.vpnsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * VPN 状态回调。可通过 {@link SyteRelVpn.Builder#listener(VpnStateListener)}
 * 注入，也可在 build 之后通过 {@link SyteRelVpn#addListener(VpnStateListener)}
 * 追加。
 */
public interface VpnStateListener {

    /** 状态变化时调用。 */
    void onStateChanged(@NonNull VpnState state);

    /** 错误上报。 */
    void onError(@NonNull VpnErrorCode code, @Nullable String message);

    /** 分配到 IP 时调用。 */
    void onAssignedIp(@NonNull String ip);
}
