/*
 * Holds the request body for binding a device. The id and name are fixed when it is built, while
 * type, OS and description stay null unless their setters are called.
 */
package com.syterel.vpnsdk.device.model;

/**
 * 设备创建/绑定请求体（POST /device/bind），由 Gson 按字段名序列化。
 */
public class DeviceCreateRequest {
    private final String deviceId;     // 客户端生成的设备 ID
    private final String deviceName;   // 设备名称
    private String deviceType;         // 设备类型
    private String os;                 // 操作系统
    private String description;        // 描述

    /**
     * Neither argument is checked for null or emptiness.
     */
    public DeviceCreateRequest(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
