/*
 * Audio-jack Terminal reader: it creates a BBDeviceController with itself as listener, reports no
 * Bluetooth so startReader starts audio, and identifies itself as BBPOS_AUDIO_READER.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bbpos.bbdevice.BBDeviceController;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.readers.TerminalReader;

/** The BBPOS reader on the audio jack. */
public class BbposAudio extends TerminalReader {

    public BbposAudio(Context context) {
        super(context);
        controller = new BBDeviceController(context, this);
    }

    @Override
    protected boolean isBluetooth() {
        return false;
    }

    @NonNull
    @Override
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.BBPOS_AUDIO_READER;
    }
}
