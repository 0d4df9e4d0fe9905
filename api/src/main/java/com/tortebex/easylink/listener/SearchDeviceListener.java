/*
 * Callback pair for a device search: one call for each device found, then one completion call.
 */
package com.tortebex.easylink.listener;

import com.tortebex.easylink.device.DeviceInfo;

public interface SearchDeviceListener {
    void discoverOneDevice(DeviceInfo device);

    void discoverComplete();
}
