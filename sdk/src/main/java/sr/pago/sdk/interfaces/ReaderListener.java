/*
 * Callback for a card reader: an error code, the reader's information table, or its battery level.
 */
package sr.pago.sdk.interfaces;

import java.util.Hashtable;

import sr.pago.sdk.SrPagoDefinitions;

public interface ReaderListener {
    void onError(SrPagoDefinitions.Error error);

    void onReturnReaderInfo(Hashtable<String, String> readerInfo);

    void onReturnReaderBattery(int battery);
}
