package qposlink;

import android.content.Context;

import emvsim.Terminal;

/**
 * Stand-in for the QPOS reader and its maker's SDK (stubs/): a simulated terminal (emvsim) at the
 * Bluetooth address DEVICE_ADDRESS.
 */
public class QposController extends Terminal {
    public static final String DEVICE_ADDRESS = "00:0A:90:50:00:02";

    public QposController(Context context, Listener listener) {
        super(context, listener, DEVICE_ADDRESS, "QPOS-3.2.1", "QPOS-MINI");
    }
}
