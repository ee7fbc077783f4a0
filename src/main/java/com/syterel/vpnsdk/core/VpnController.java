/*
 * Keeps one process-wide controller that holds the SDK configuration, the VPN state and the
 * session values, and passes state, assigned-IP and error events to registered listeners. init
 * creates the instance once, and get throws until init has run. applyConfig must run before start,
 * which checks the config and the network key and then opens VpnPermissionActivity to get VPN
 * consent. stop sends a disconnect action straight to SyteRelVpnService. Listener callbacks are
 * posted to the main Looper, so they run on the main thread whatever thread raised the event.
 */
package com.syterel.vpnsdk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syterel.vpnsdk.SdkConfig;
import com.syterel.vpnsdk.VpnErrorCode;
import com.syterel.vpnsdk.VpnState;
import com.syterel.vpnsdk.VpnStateListener;
import com.syterel.vpnsdk.device.DeviceApiClient;
import com.syterel.vpnsdk.device.DeviceIdProvider;
import com.syterel.vpnsdk.device.DeviceManager;
import com.syterel.vpnsdk.net.SdkHttpClient;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 中央控制器：持有 SdkConfig 与状态机，向上游透出状态回调
 */
public final class VpnController {
    private static final String TAG = "VpnController";
    /**
     * volatile is needed for the double-checked locking in init, so a thread that reads instance
     * outside the lock sees a fully built object.
     */
    private static volatile VpnController instance;

    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SdkConfig config;
    private DeviceManager deviceManager; // 由 applyConfig 创建
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile VpnState state = VpnState.IDLE;
    private volatile String assignedIp;
    /** 当前连接使用的设备 ID（由 setSessionDeviceId 设置） */
    private volatile String deviceId;
    /** 当前连接使用的 networkKey（由 setNetworkKey 设置） */
    private volatile String networkKey;

    private VpnController(@NonNull Context context) {
        // Only the application context is kept, so the long-lived singleton never pins an
        // Activity.
        this.appContext = context.getApplicationContext();
    }

    @NonNull
    public static VpnController init(@NonNull Context context) {
        // The outer check skips locking once the instance exists, and the inner check stops two
        // threads that both saw null from each building one. A later call with another context
        // returns the first instance unchanged.
        if (instance == null) {
            synchronized (VpnController.class) {
                if (instance == null) {
                    instance = new VpnController(context);
                }
            }
        }
        return instance;
    }

    @NonNull
    public static VpnController get() {
        if (instance == null) {
            throw new IllegalStateException("VpnController not initialized. Did you forget to call SyteRelVpn.Builder.build()?");
        }
        return instance;
    }

    /**
     * Each call replaces the config and builds a fresh HTTP client, device API client and
     * DeviceManager from it. getDeviceManager returns null until the first call. A null token
     * header falls back to "satoken".
     */
    public void applyConfig(@NonNull SdkConfig cfg) {
        this.config = cfg;
        SdkHttpClient http = new SdkHttpClient(
                cfg.getApiBaseUrl(),
                cfg.getTokenProvider(),
                cfg.getTokenHeader() != null ? cfg.getTokenHeader() : "satoken",
                cfg.getApiKeyParamName(),
                cfg.isLogEnabled(),
                cfg.getHttpTimeoutSec()
        );
        DeviceApiClient api = new DeviceApiClient(http);
        DeviceIdProvider idProvider = new DeviceIdProvider(appContext);
        this.deviceManager = new DeviceManager(api, idProvider);
    }

    @NonNull public SdkConfig getConfig() {
        if (config == null) throw new IllegalStateException("SdkConfig not applied");
        return config;
    }

    @Nullable public DeviceManager getDeviceManager() { return deviceManager; }

    @NonNull public Context getApplicationContext() { return appContext; }

    @NonNull public VpnState getState() { return state; }

    /**
     * Equal states are dropped, so listeners get no repeated callbacks. The field changes at once
     * but listeners hear later on the main thread, so getState may already show a newer state when
     * a listener runs.
     */
    public void setState(@NonNull VpnState newState) {
        if (this.state == newState) return;
        this.state = newState;
        main.post(() -> {
            for (VpnStateListener l : listeners) {
                // A listener that throws is logged and skipped, so the remaining listeners still
                // get the event.
                try { l.onStateChanged(newState); } catch (Exception e) {
                    Log.w(TAG, "Listener onStateChanged threw: " + e.getMessage());
                }
            }
        });
    }

    @Nullable public String getAssignedIp() { return assignedIp; }

    /**
     * A null ip clears the stored value without notifying anyone. A non-null ip notifies every
     * time, even if it equals the previous one.
     */
    public void setAssignedIp(@Nullable String ip) {
        this.assignedIp = ip;
        if (ip != null) {
            main.post(() -> {
                for (VpnStateListener l : listeners) {
                    try { l.onAssignedIp(ip); } catch (Exception e) {
                        Log.w(TAG, "Listener onAssignedIp threw: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Errors are neither stored nor deduplicated; each call posts one onError to every listener.
     */
    public void notifyError(VpnErrorCode code, @Nullable String message) {
        main.post(() -> {
            for (VpnStateListener l : listeners) {
                try { l.onError(code, message); } catch (Exception e) {
                    Log.w(TAG, "Listener onError threw: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The contains check keeps a listener from being registered twice. CopyOnWriteArrayList lets
     * the posted loops iterate a snapshot while listeners add or remove themselves during a
     * callback.
     */
    public void addListener(@NonNull VpnStateListener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(@NonNull VpnStateListener l) { listeners.remove(l); }

    // ── 会话态 ──
    public void setNetworkKey(@Nullable String networkKey) { this.networkKey = networkKey; }

    public void setSessionDeviceId(@Nullable String deviceId) { this.deviceId = deviceId; }

    @Nullable public String getSessionDeviceId() { return deviceId; }

    @Nullable public String getSessionNetworkKey() { return networkKey; }

    /**
     * 清除会话数据（deviceId、assignedIp）
     */
    public void clearSession() {
        // networkKey and state are left untouched, so a later start can reuse the same key.
        this.deviceId = null;
        this.assignedIp = null;
    }

    // ── 启停 ──────────────────────────────────────────────────
    /**
     * 启动 VPN。会检查 networkKey 是否已设置，若未设置则拒绝启动。
     */
    public void start(@NonNull Context context) {
        if (config == null) {
            notifyError(VpnErrorCode.INVALID_CONFIG, "SdkConfig not set");
            return;
        }

        // validate returns the names of missing settings. Any non-empty set aborts with
        // INVALID_CONFIG and lists them in the message.
        Set<String> missing = config.validate();
        if (!missing.isEmpty()) {
            notifyError(VpnErrorCode.INVALID_CONFIG, "Missing config: " + missing);
            return;
        }

        // 检查 networkKey 是否已设置
        if (this.networkKey == null || this.networkKey.isEmpty()) {
            // An empty key is rejected the same way as a null one.
            notifyError(VpnErrorCode.NO_NETWORK_KEY,
                "networkKey not set. Call SyteRelVpn.setNetworkKey() or start(context, networkKey) before starting.");
            return;
        }

        // 经一个透明 Activity 走 VpnService.prepare()，再由其拉起前台服务
        Intent i = new Intent(context.getApplicationContext(), VpnPermissionActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an Activity from the application context,
        // which is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(i);
    }

    /**
     * Skips the config and permission checks and leaves state unchanged here; it only hands
     * ACTION_DISCONNECT to the service.
     */
    public void stop(@NonNull Context context) {
        Intent i = new Intent(context.getApplicationContext(), SyteRelVpnService.class);
        i.setAction(SyteRelVpnService.ACTION_DISCONNECT);
        // From API 26, background apps must use startForegroundService, and the started service
        // then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getApplicationContext().startForegroundService(i);
        } else {
            context.getApplicationContext().startService(i);
        }
    }
}
