package com.bbpos.bbdevice;

import android.content.Context;

import java.util.Hashtable;

import emvsim.Terminal;
import sr.pago.sdk.utils.TlvUtilities;

/**
 * Stand-in for the BBPOS reader and its maker's SDK (stubs/): a simulated terminal (emvsim) at
 * the Bluetooth address DEVICE_ADDRESS, and a real BER-TLV decoder.
 */
public class BBDeviceController extends Terminal {
    public static final String DEVICE_ADDRESS = "00:0B:B0:05:00:01";

    public BBDeviceController(Context context, Listener listener) {
        super(context, listener, DEVICE_ADDRESS, "BB-1.0.4", "BBPOS-CHIPPER-2X");
    }

    /** Tag to hex value of a BER-TLV in hex. */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        return TlvUtilities.decodeTLV(tlv);
    }
}
