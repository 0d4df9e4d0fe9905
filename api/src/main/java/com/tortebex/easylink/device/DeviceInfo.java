package com.tortebex.easylink.device;

/**
 * A reader the link can reach: how it is reached, its name and its identifier (a Bluetooth
 * address or a USB path).
 */
public class DeviceInfo {
    public enum CommType {
        BLUETOOTH,
        USB
    }

    private final CommType commType;
    private final String deviceName;
    private final String identifier;

    public DeviceInfo(CommType commType, String deviceName, String identifier) {
        this.commType = commType;
        this.deviceName = deviceName;
        this.identifier = identifier;
    }

    public CommType getCommType() {
        return commType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return deviceName + " (" + commType + " " + identifier + ")";
    }
}
