package com.syterel.vpnsdk.device.model;

/**
 * 设备信息（POST /device/bind 的 data，及校验结果中的 device）。SDK 只判断其是否为 null，不读取字段。
 */
public class DeviceResponse {
}
