package sr.pago.sdk.readers.qpos;

import android.content.Context;
import android.support.annotation.NonNull;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.object.Global;

/** The QPOS reader linked by Bluetooth. */
public class QposBluetooth extends QposReader {

    public QposBluetooth(Context context) {
        super(context);
    }

    @Override
    protected boolean isBluetooth() {
        return true;
    }

    /** The paired address kept under ADDRESS, else the one set through SrPago, which is then kept. */
    @Override
    protected String getBluetoothAddress() {
        String address = Global.getStringKey(context, ADDRESS);
        if (address.equals(Global.NULL)) {
            address = super.getBluetoothAddress();
            if (!address.equals(Global.NULL)) Global.setStringKey(context, ADDRESS, address);
        }
        return address;
    }

    @NonNull
    @Override
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER;
    }
}
