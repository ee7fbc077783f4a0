/*
 * Drives device registration: it reads the persistent ID from DeviceIdProvider and asks
 * DeviceApiClient whether that ID is known and to whom. It calls the bind endpoint only when the
 * device is not already owned. The outcome is folded into a Result holding either the device ID or
 * an ErrorCode with a message. register makes blocking HTTP calls through SdkHttpClient, one or
 * two per run.
 */
package com.syterel.vpnsdk.device;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syterel.vpnsdk.device.model.DeviceCreateRequest;
import com.syterel.vpnsdk.device.model.DeviceResponse;
import com.syterel.vpnsdk.device.model.DeviceValidationResponse;

/**
 * 协调设备的注册/校验流程：获取 deviceId、校验归属、确保设备可用（创建/绑定）。
 */
public class DeviceManager {
    private static final String TAG = "DeviceManager";

    private final DeviceApiClient apiClient;
    private final DeviceIdProvider idProvider;

    public DeviceManager(@NonNull DeviceApiClient apiClient, @NonNull DeviceIdProvider idProvider) {
        this.apiClient = apiClient;
        this.idProvider = idProvider;
    }

    @NonNull
    public DeviceApiClient getApiClient() {
        return apiClient;
    }

    public enum ErrorCode {
        DEVICE_BOUND_OTHER,
        CREATE_FAILED
    }

    /**
     * Immutable outcome of register. On success deviceId is set and both error fields are null; on
     * failure deviceId is null.
     */
    public static class Result {
        public final boolean success;
        @Nullable
        public final String deviceId;
        @Nullable
        public final ErrorCode errorCode;
        @Nullable
        public final String errorMessage;

        private Result(boolean success,
                       @Nullable String deviceId,
                       @Nullable ErrorCode errorCode,
                       @Nullable String errorMessage) {
            this.success = success;
            this.deviceId = deviceId;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        static Result ok(@NonNull String deviceId) {
            return new Result(true, deviceId, null, null);
        }

        static Result fail(@NonNull ErrorCode code, @NonNull String message) {
            return new Result(false, null, code, message);
        }
    }

    /**
     * 注册/确保设备存在且可用。
     */
    @NonNull
    public Result register() {
        String deviceId = idProvider.getDeviceId();
        String deviceName = getDeviceName();

        // 1) 校验
        DeviceValidationResponse validation = apiClient.validateDevice(deviceId);
        // A null validation (request or parse failure) does not stop registration; the flow falls
        // through to the bind call. Only exists and ownedByCurrentUser steer the decision, so a
        // validated device that does not exist proceeds to bind.
        if (validation != null) {
            // 如果已绑定且不属于当前用户，阻止继续
            if (validation.isExists() && !validation.isOwnedByCurrentUser()) {
                Log.e(TAG, "Device bound to another user");
                return Result.fail(ErrorCode.DEVICE_BOUND_OTHER,
                        "Device already bound to another user: " + deviceId);
            }
            // 已属于当前用户：直接返回
            if (validation.isExists() && validation.isOwnedByCurrentUser()) {
                Log.i(TAG, "Device already bound to current user, reuse");
                return Result.ok(deviceId);
            }
            // 未绑定或可绑定：继续创建/覆盖归属
        } else {
            Log.w(TAG, "Validate failed, fallback to create");
        }

        // 2) 创建/绑定（或覆盖归属）
        DeviceCreateRequest req = new DeviceCreateRequest(deviceId, deviceName);
        req.setDeviceType("mobile");
        req.setOs("Android " + Build.VERSION.RELEASE);
        req.setDescription("Integrated via SyteRel VPN SDK");

        DeviceResponse created = apiClient.createDevice(req);
        // Any non-null reply counts as success, including the empty object createDevice returns
        // when the server reports the device as already belonging to the current user.
        if (created == null) {
            return Result.fail(ErrorCode.CREATE_FAILED, "createDevice returned null");
        }
        Log.i(TAG, "Device registered, deviceId=" + deviceId);
        return Result.ok(deviceId);
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // trim drops the separator when one part is empty, e.g. manufacturer "X" with an empty
        // model gives "X" rather than "X ".
        return (manufacturer + " " + model).trim();
    }
}
