/*
 * Public entry point wrapping a VpnController. The nested Builder takes the same settings as
 * SdkConfig.Builder plus one optional listener. Its build() creates the controller from the
 * application context, applies the config, registers the listener and publishes the object as the
 * process-wide instance. Each instance method only forwards to that controller. build() must run
 * before instance(), which throws otherwise, and each later build() replaces the published
 * instance.
 */
package com.syterel.vpnsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syterel.vpnsdk.auth.TokenProvider;
import com.syterel.vpnsdk.core.VpnController;

/**
 * VPN SDK 门面。通过 {@link Builder} 构建后以 {@link #instance()} 获取单例。
 */
public final class SyteRelVpn {

    /**
     * Volatile so that a thread calling instance() sees the object written in build() without
     * taking the class lock.
     */
    private static volatile SyteRelVpn instance;

    private final VpnController controller;

    /**
     * Only Builder.build() calls this, always passing an application context.
     */
    private SyteRelVpn(@NonNull Context appContext) {
        this.controller = VpnController.init(appContext);
    }

    /** 获取已初始化的单例，需先调用一次 {@link Builder#build()}。 */
    @NonNull
    public static SyteRelVpn instance() {
        // Throws instead of returning null, so a missing build() fails at the call site.
        if (instance == null) {
            throw new IllegalStateException(
                "SyteRelVpn not initialized. Call new SyteRelVpn.Builder(context)...build() first.");
        }
        return instance;
    }

    public void setNetworkKey(@Nullable String key) {
        controller.setNetworkKey(key);
    }

    public void start(@NonNull Context context) {
        controller.start(context);
    }

    /** 便捷重载：注入 key 后直接 start。 */
    public void start(@NonNull Context context, @NonNull String networkKey) {
        // Checked despite the annotation because Java callers can still pass null. The key is set
        // only after this check, so a rejected argument leaves the controller's previous key
        // unchanged.
        if (networkKey == null || networkKey.isEmpty()) {
            throw new IllegalArgumentException("networkKey must not be null or empty");
        }
        // The key is set before start so that this start call already uses it.
        controller.setNetworkKey(networkKey);
        controller.start(context);
    }

    public void stop(@NonNull Context context) {
        controller.stop(context);
    }

    @NonNull
    public VpnState getState() {
        return controller.getState();
    }

    @Nullable
    public String getAssignedIp() {
        return controller.getAssignedIp();
    }

    public void addListener(@NonNull VpnStateListener l) {
        controller.addListener(l);
    }

    public void removeListener(@NonNull VpnStateListener l) {
        controller.removeListener(l);
    }

    @NonNull
    public SdkConfig getConfig() {
        return controller.getConfig();
    }

    // ========== Builder ==========

    public static final class Builder {
        /**
         * Supplies the SdkConfig defaults; each setter below forwards to it and returns this
         * Builder, so one chain configures both.
         */
        private final SdkConfig.Builder cfgBuilder = new SdkConfig.Builder();
        private final Context context;
        /**
         * Only one listener is held here, and a second listener() call replaces the first; more
         * can be attached after build() through addListener.
         */
        private VpnStateListener listener;

        public Builder(@NonNull Context context) {
            // 防御：禁止通过 Builder 持有 Activity，统一转 ApplicationContext
            this.context = context.getApplicationContext();
        }

        @NonNull public Builder server(@NonNull String host, int port) { cfgBuilder.server(host, port); return this; }
        @NonNull public Builder apiBaseUrl(@NonNull String url) { cfgBuilder.apiBaseUrl(url); return this; }
        @NonNull public Builder tokenProvider(@Nullable TokenProvider p) { cfgBuilder.tokenProvider(p); return this; }
        @NonNull public Builder tokenHeader(@NonNull String h) { cfgBuilder.tokenHeader(h); return this; }
        @NonNull public Builder apiKeyParamName(@Nullable String p) { cfgBuilder.apiKeyParamName(p); return this; }
        @NonNull public Builder route(@NonNull String a, int p) { cfgBuilder.route(a, p); return this; }
        @NonNull public Builder mtu(int m) { cfgBuilder.mtu(m); return this; }
        @NonNull public Builder heartbeatInterval(long s) { cfgBuilder.heartbeatInterval(s); return this; }
        @NonNull public Builder heartbeatTimeout(long s) { cfgBuilder.heartbeatTimeout(s); return this; }
        @NonNull public Builder httpTimeout(int s) { cfgBuilder.httpTimeout(s); return this; }
        @NonNull public Builder excludeSelf(boolean b) { cfgBuilder.excludeSelf(b); return this; }
        @NonNull public Builder notificationIcon(int resId) { cfgBuilder.notificationIcon(resId); return this; }
        @NonNull public Builder notificationChannelName(@NonNull String n) { cfgBuilder.notificationChannelName(n); return this; }
        @NonNull public Builder launchActivity(@Nullable Class<?> a) { cfgBuilder.launchActivity(a); return this; }
        @NonNull public Builder sessionName(@NonNull String s) { cfgBuilder.sessionName(s); return this; }
        @NonNull public Builder enableWatchdog(boolean b) { cfgBuilder.enableWatchdog(b); return this; }
        @NonNull public Builder watchdogInterval(long ms) { cfgBuilder.watchdogInterval(ms); return this; }
        @NonNull public Builder logEnabled(boolean b) { cfgBuilder.logEnabled(b); return this; }
        @NonNull public Builder listener(@NonNull VpnStateListener l) { this.listener = l; return this; }

        @NonNull
        public SyteRelVpn build() {
            // The config is built first so applyConfig receives a complete object. The listener is
            // added next, and the instance is published last, so instance() only returns objects
            // whose config has been applied.
            SdkConfig cfg = cfgBuilder.build();
            SyteRelVpn out = new SyteRelVpn(context);
            out.controller.applyConfig(cfg);
            if (listener != null) out.controller.addListener(listener);
            // The lock serializes publishing from concurrent build() calls; whichever runs last
            // becomes the instance.
            synchronized (SyteRelVpn.class) {
                instance = out;
            }
            return out;
        }
    }
}
