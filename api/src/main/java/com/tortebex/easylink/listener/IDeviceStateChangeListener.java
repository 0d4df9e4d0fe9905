package com.tortebex.easylink.listener;

public interface IDeviceStateChangeListener {
    /** The link to the connected reader was closed. */
    void onDisconnected();
}
