/*
 * Holds the SDK's immutable settings: the server endpoint, API base URL and token source, the
 * tunnel route and MTU, heartbeat and HTTP timeouts, notification details, and the watchdog and
 * logging switches. The nested mutable Builder gathers these values and has defaults for
 * everything except the server, API URL and token provider. Its build() copies each field once
 * into the private constructor, so later Builder changes never reach an already built config.
 * validate() reports required fields that are still null or empty, and toString() gives a compact
 * summary for logs.
 */
package com.syterel.vpnsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syterel.vpnsdk.auth.TokenProvider;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SDK 配置，通过 {@link Builder} 构建。
 */
public final class SdkConfig {

    /**
     * Stays null when server() is never called, and serverPort then stays 0; validate() checks
     * neither value.
     */
    private final String serverHost;
    private final int serverPort;
    private final String apiBaseUrl;
    private final TokenProvider tokenProvider;
    private final String tokenHeader;
    private final String apiKeyParamName;
    private final String routeAddress;
    private final int routePrefix;
    private final int mtu;
    /**
     * Heartbeat values are in seconds while the watchdog interval is in milliseconds; with the
     * defaults, the timeout (90 s) is three heartbeat intervals (30 s).
     */
    private final long heartbeatIntervalSec;
    private final long heartbeatTimeoutSec;
    private final int httpTimeoutSec;
    private final boolean excludeSelf;
    private final int notificationIconRes;
    private final String notificationChannelName;
    @Nullable private final Class<?> launchActivity;
    private final String sessionName;
    private final boolean watchdogEnabled;
    private final long watchdogIntervalMs;
    private final boolean logEnabled;

    /**
     * Assigns each Builder field by reference or value, so the TokenProvider and launch class are
     * shared with the Builder while primitives and strings are fixed at build time.
     */
    private SdkConfig(Builder b) {
        this.serverHost = b.serverHost;
        this.serverPort = b.serverPort;
        this.apiBaseUrl = b.apiBaseUrl;
        this.tokenProvider = b.tokenProvider;
        this.tokenHeader = b.tokenHeader;
        this.apiKeyParamName = b.apiKeyParamName;
        this.routeAddress = b.routeAddress;
        this.routePrefix = b.routePrefix;
        this.mtu = b.mtu;
        this.heartbeatIntervalSec = b.heartbeatIntervalSec;
        this.heartbeatTimeoutSec = b.heartbeatTimeoutSec;
        this.httpTimeoutSec = b.httpTimeoutSec;
        this.excludeSelf = b.excludeSelf;
        this.notificationIconRes = b.notificationIconRes;
        this.notificationChannelName = b.notificationChannelName;
        this.launchActivity = b.launchActivity;
        this.sessionName = b.sessionName;
        this.watchdogEnabled = b.watchdogEnabled;
        this.watchdogIntervalMs = b.watchdogIntervalMs;
        this.logEnabled = b.logEnabled;
    }

    public String getServerHost() { return serverHost; }
    public int getServerPort() { return serverPort; }
    public String getApiBaseUrl() { return apiBaseUrl; }
    public TokenProvider getTokenProvider() { return tokenProvider; }
    public String getTokenHeader() { return tokenHeader; }
    public String getApiKeyParamName() { return apiKeyParamName; }
    public String getRouteAddress() { return routeAddress; }
    public int getRoutePrefix() { return routePrefix; }
    public int getMtu() { return mtu; }
    public long getHeartbeatIntervalSec() { return heartbeatIntervalSec; }
    public long getHeartbeatTimeoutSec() { return heartbeatTimeoutSec; }
    public int getHttpTimeoutSec() { return httpTimeoutSec; }
    public boolean isExcludeSelf() { return excludeSelf; }
    public int getNotificationIconRes() { return notificationIconRes; }
    public String getNotificationChannelName() { return notificationChannelName; }
    @Nullable public Class<?> getLaunchActivity() { return launchActivity; }
    public String getSessionName() { return sessionName; }
    public boolean isWatchdogEnabled() { return watchdogEnabled; }
    public long getWatchdogIntervalMs() { return watchdogIntervalMs; }
    public boolean isLogEnabled() { return logEnabled; }

    /** 必填项校验，返回缺失的字段名集合。 */
    @NonNull
    public Set<String> validate() {
        // LinkedHashSet keeps the check order: with an empty URL and no token provider the result
        // is [apiBaseUrl, tokenProvider]. An empty set means all three required fields are
        // present.
        Set<String> missing = new LinkedHashSet<>();
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) missing.add("apiBaseUrl");
        if (tokenProvider == null) missing.add("tokenProvider");
        if (routeAddress == null || routeAddress.isEmpty()) missing.add("routeAddress");
        return missing;
    }

    @Override
    @NonNull
    public String toString() {
        return "SdkConfig{"
            + "server=" + serverHost + ":" + serverPort
            + ", api=" + apiBaseUrl
            + ", route=" + routeAddress + "/" + routePrefix
            + ", mtu=" + mtu
            + ", heartbeat=" + heartbeatIntervalSec + "s/" + heartbeatTimeoutSec + "s"
            + ", watchdog=" + watchdogEnabled + "(" + watchdogIntervalMs + "ms)"
            + ", log=" + logEnabled
            + '}';
    }

    /**
     * Every setter only assigns and returns this for chaining, with no range checks, so a prefix
     * above 32, a zero MTU or a negative interval passes unchanged into the built config.
     */
    public static class Builder {
        private String serverHost;
        private int serverPort;
        private String apiBaseUrl;
        private TokenProvider tokenProvider;
        /**
         * These are the names used for the token header and the API key parameter.
         * apiKeyParamName, unlike tokenHeader, is annotated to accept null through its setter.
         */
        private String tokenHeader = "satoken";
        private String apiKeyParamName = "apiKey";
        private String routeAddress = "10.57.0.0";
        private int routePrefix = 24;
        private int mtu = 1500;
        private long heartbeatIntervalSec = 30;
        private long heartbeatTimeoutSec = 90;
        private int httpTimeoutSec = 30;
        private boolean excludeSelf = false;
        // 系统内置 drawable 资源 ID
        private int notificationIconRes = android.R.drawable.stat_sys_download;
        private String notificationChannelName = "SyteRel VPN Service";
        @Nullable private Class<?> launchActivity = null;
        private String sessionName = "SyteRel VPN";
        private boolean watchdogEnabled = true;
        /**
         * Sixty seconds expressed in milliseconds; watchdogInterval() also takes milliseconds,
         * unlike the heartbeat setters.
         */
        private long watchdogIntervalMs = 60_000;
        private boolean logEnabled = true;

        @NonNull
        public Builder server(@NonNull String host, int port) {
            this.serverHost = host;
            this.serverPort = port;
            return this;
        }

        @NonNull
        public Builder apiBaseUrl(@NonNull String url) {
            this.apiBaseUrl = url;
            return this;
        }

        @NonNull
        public Builder tokenProvider(@Nullable TokenProvider p) {
            this.tokenProvider = p;
            return this;
        }

        @NonNull
        public Builder tokenHeader(@NonNull String h) {
            this.tokenHeader = h;
            return this;
        }

        @NonNull
        public Builder apiKeyParamName(@Nullable String p) {
            this.apiKeyParamName = p;
            return this;
        }

        @NonNull
        public Builder route(@NonNull String address, int prefix) {
            this.routeAddress = address;
            this.routePrefix = prefix;
            return this;
        }

        @NonNull
        public Builder mtu(int mtu) {
            this.mtu = mtu;
            return this;
        }

        @NonNull
        public Builder heartbeatInterval(long seconds) {
            this.heartbeatIntervalSec = seconds;
            return this;
        }

        @NonNull
        public Builder heartbeatTimeout(long seconds) {
            this.heartbeatTimeoutSec = seconds;
            return this;
        }

        @NonNull
        public Builder httpTimeout(int seconds) {
            this.httpTimeoutSec = seconds;
            return this;
        }

        @NonNull
        public Builder excludeSelf(boolean exclude) {
            this.excludeSelf = exclude;
            return this;
        }

        @NonNull
        public Builder notificationIcon(int resId) {
            this.notificationIconRes = resId;
            return this;
        }

        @NonNull
        public Builder notificationChannelName(@NonNull String name) {
            this.notificationChannelName = name;
            return this;
        }

        @NonNull
        public Builder launchActivity(@Nullable Class<?> activity) {
            this.launchActivity = activity;
            return this;
        }

        @NonNull
        public Builder sessionName(@NonNull String name) {
            this.sessionName = name;
            return this;
        }

        @NonNull
        public Builder enableWatchdog(boolean enabled) {
            this.watchdogEnabled = enabled;
            return this;
        }

        @NonNull
        public Builder watchdogInterval(long ms) {
            this.watchdogIntervalMs = ms;
            return this;
        }

        @NonNull
        public Builder logEnabled(boolean enabled) {
            this.logEnabled = enabled;
            return this;
        }

        @NonNull
        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
