/*
 * Wraps the device and UDP-config endpoints on top of SdkHttpClient, which supplies the base URL,
 * the token header and apiKey injection. Every public method catches any exception and returns
 * null. A network error, a non-2xx status (thrown by SdkHttpClient) and malformed JSON therefore
 * all look the same to the caller. validateDevice maps the raw body straight onto
 * DeviceValidationResponse. createDevice and fetchUdpConfig unwrap a code/message/data envelope
 * and accept only code 200 or 201 with non-null data.
 */
package com.syterel.vpnsdk.device;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syterel.vpnsdk.device.model.DeviceCreateRequest;
import com.syterel.vpnsdk.device.model.DeviceResponse;
import com.syterel.vpnsdk.device.model.DeviceValidationResponse;
import com.syterel.vpnsdk.device.model.UdpConfig;
import com.syterel.vpnsdk.net.SdkHttpClient;

/**
 * 设备相关后端接口（使用 SdkHttpClient）
 */
public class DeviceApiClient {
    private static final String TAG = "DeviceApiClient";

    private final SdkHttpClient http;
    /**
     * Per-instance Gson used both to turn the request object into a JsonObject tree and to read
     * the response envelopes.
     */
    private final Gson gson = new Gson();

    public DeviceApiClient(@NonNull SdkHttpClient http) {
        this.http = http;
    }

    /**
     * 校验设备归属。
     * 请求: GET /device/validate/{deviceId}
     * 响应字段: exists/canBind/ownedByCurrentUser/reason/device 等
     *
     * @param deviceId 设备 ID（客户端生成的 UUID）
     * @return DeviceValidationResponse，若请求失败返回 null
     */
    @Nullable
    public DeviceValidationResponse validateDevice(@NonNull String deviceId) {
        try {
            String path = "/device/validate/" + deviceId;
            String resp = http.getSync(path);
            // 直接反序列化，不检查 code/message
            return gson.fromJson(resp, DeviceValidationResponse.class);
        } catch (Exception e) {
            Log.e(TAG, "validateDevice failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 创建/绑定设备到当前用户（或覆盖归属）。
     * 请求: POST /device/bind
     *
     * @param request 设备创建请求体
     * @return DeviceResponse，失败/为空返回 null
     */
    @Nullable
    public DeviceResponse createDevice(@NonNull DeviceCreateRequest request) {
        try {
            // Converting to a JsonObject tree lets SdkHttpClient add the apiKey property to it in
            // place. A request that serializes to something other than an object fails
            // getAsJsonObject and ends in the catch.
            JsonObject body = gson.toJsonTree(request).getAsJsonObject();
            String resp = http.postSync("/device/bind", body);
            return parseCreateResponse(resp);
        } catch (Exception e) {
            Log.e(TAG, "createDevice failed: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    private DeviceResponse parseCreateResponse(String resp) {
        if (resp == null || resp.isEmpty()) return null;
        try {
            JsonObject root = gson.fromJson(resp, JsonObject.class);
            // Without a code field the body is not treated as an envelope, so it yields null.
            if (root == null || !root.has("code")) return null;
            int code = root.get("code").getAsInt();
            String message = root.has("message") ? root.get("message").getAsString() : "";
            // 1. 标准成功码 200 或 201
            if ((code == 200 || code == 201) && root.has("data") && !root.get("data").isJsonNull()) {
                // Only the data member is mapped on success; message is read but not used here.
                return gson.fromJson(root.get("data"), DeviceResponse.class);
            }
            // 2. 业务异常码，检查message关键字
            if (code == 500 && message.contains("已属于当前用户")) {
                // 用一个默认设备对象表示设备已属于当前用户
                Log.w(TAG, "Device already bound to current user: " + message);
                // The envelope code is separate from the HTTP status: executeSync already throws
                // on non-2xx, so this branch sees envelope code 500 inside a successful HTTP
                // reply. The empty DeviceResponse has no fields set. DeviceManager.register only
                // checks for non-null, so this case counts as a successful bind.
                return new DeviceResponse();
            }
            // 3. 其他情况返回 null
            Log.e(TAG, "createDevice unexpected: code=" + code + ", message=" + message);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "parseCreateResponse failed: " + e.getMessage());
            return null;
        }
    }


    /**
     * 获取 UDP 配置。
     * 请求: GET /udp-config
     * 响应示例: {
     * "code": 200,
     * "message": "success",
     * "data": { "host": "203.0.113.10", "port": 53 },
     * "timestamp": ...
     * }
     */
    @Nullable
    public UdpConfig fetchUdpConfig() {
        try {
            String resp = http.getSync("/udp-config");
            if (resp == null || resp.isEmpty()) return null;
            JsonObject root = gson.fromJson(resp, JsonObject.class);
            if (root == null || !root.has("code")) return null;
            int code = root.get("code").getAsInt();
            // Same envelope rule as parseCreateResponse, but with no special case for code 500.
            // For example, code 404 is logged and returns null even if data is present.
            if ((code == 200 || code == 201) && root.has("data") && !root.get("data").isJsonNull()) {
                UdpConfig cfg = gson.fromJson(root.get("data"), UdpConfig.class);
                Log.i(TAG, "UdpConfig fetched: " + cfg);
                return cfg;
            }
            Log.e(TAG, "fetchUdpConfig unexpected: code=" + code);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "fetchUdpConfig failed: " + e.getMessage());
            return null;
        }
    }
}
