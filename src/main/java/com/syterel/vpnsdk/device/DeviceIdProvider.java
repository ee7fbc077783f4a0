/*
 * Keeps one random UUID per app install in private SharedPreferences and hands it out as the
 * device ID. The first getDeviceId call creates and stores it, and later calls read it back. clear
 * removes it, so the next call mints a fresh one.
 */
package com.syterel.vpnsdk.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class DeviceIdProvider {
    private static final String TAG = "DeviceIdProvider";
    private static final String PREFS_NAME = "syterel_vpnsdk_device_prefs";
    private static final String KEY_DEVICE_ID = "device_id";

    private final Context appContext;

    public DeviceIdProvider(Context context) {
        // Holding the application context keeps a shorter-lived context such as an Activity from
        // being retained.
        this.appContext = context.getApplicationContext();
    }

    /**
     * 获取或生成设备 ID（UUID）。可用于校验/绑定设备等接口。
     */
    public String getDeviceId() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE_ID, null);
        // An empty stored string is treated like a missing one and replaced.
        if (id != null && !id.isEmpty()) {
            Log.d(TAG, "Loaded device id: " + id);
            return id;
        }
        // 生成新的设备 ID 并持久化
        id = UUID.randomUUID().toString();
        // apply writes to disk asynchronously, but later reads see the new value in memory at
        // once.
        sp.edit().putString(KEY_DEVICE_ID, id).apply();
        Log.i(TAG, "Generated new device id: " + id);
        return id;
    }

    /**
     * 清除设备 ID（测试或用户主动重置时可用）。
     */
    public void clear() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(KEY_DEVICE_ID).apply();
        Log.i(TAG, "Device id cleared");
    }
}
