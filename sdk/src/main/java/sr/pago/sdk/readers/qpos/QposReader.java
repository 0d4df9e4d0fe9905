package sr.pago.sdk.readers.qpos;

import android.content.Context;

import qposlink.QposController;
import sr.pago.sdk.readers.TerminalReader;

/**
 * The QPOS readers. The Bluetooth one keeps the address it is paired with under ADDRESS.
 */
public abstract class QposReader extends TerminalReader {
    public static final String ADDRESS = "qpos_bluetooth_address";

    protected QposReader(Context context) {
        super(context);
        controller = new QposController(context, this);
    }
}
