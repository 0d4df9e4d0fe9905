/*
 * The audio-jack variant of its parent reader: it changes only two answers, false to isBluetooth
 * and the audio reader type from getReaderType.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;
import android.support.annotation.NonNull;

import sr.pago.sdk.SrPagoDefinitions;

/** The QPOS reader on the audio jack. */
public class QposAudio extends QposReader {

    public QposAudio(Context context) {
        super(context);
    }

    @Override
    protected boolean isBluetooth() {
        return false;
    }

    @NonNull
    @Override
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.QPOS_AUDIO_READER;
    }
}
