/*
 * Plain data holder that Gson fills from the validate endpoint's body by matching field names.
 * DeviceManager reads only exists and ownedByCurrentUser from it.
 */
package com.syterel.vpnsdk.device.model;

/**
 * 设备校验返回结果（设备表校验接口）。
 */
public class DeviceValidationResponse {
    /**
     * Primitive booleans default to false when the JSON omits them, so a reply lacking exists is
     * read as a device that does not exist.
     */
    private boolean exists;               // 设备是否存在
    private boolean ownedByCurrentUser;   // 设备是否已归属当前用户
    private boolean canBind;              // 设备是否可绑定
    private String reason;                // 描述原因

    private DeviceResponse device;

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isOwnedByCurrentUser() {
        return ownedByCurrentUser;
    }

    public void setOwnedByCurrentUser(boolean ownedByCurrentUser) {
        this.ownedByCurrentUser = ownedByCurrentUser;
    }

    public boolean isCanBind() {
        return canBind;
    }

    public void setCanBind(boolean canBind) {
        this.canBind = canBind;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public DeviceResponse getDevice() {
        return device;
    }

    public void setDevice(DeviceResponse device) {
        this.device = device;
    }

    @Override
    public String toString() {
        // The nested device is left out of the text.
        return "DeviceValidationResponse{" +
                "exists=" + exists +
                ", ownedByCurrentUser=" + ownedByCurrentUser +
                ", canBind=" + canBind +
                ", reason='" + reason + '\'' +
                '}';
    }
}
