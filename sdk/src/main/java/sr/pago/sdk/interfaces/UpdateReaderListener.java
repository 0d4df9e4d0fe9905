/*
 * Callback for a reader update: success, failure, or progress as a percentage.
 */
package sr.pago.sdk.interfaces;

public interface UpdateReaderListener {
    void onUpdateSuccess();

    void onUpdateFailure();

    void onUpdateProgress(int percentage);
}
