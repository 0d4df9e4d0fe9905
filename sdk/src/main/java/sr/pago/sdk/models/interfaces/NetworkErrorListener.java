/*
 * Receives the three failure kinds Executor sorts: no internet, server error, timeout.
 */
package sr.pago.sdk.models.interfaces;

public interface NetworkErrorListener {
    void onNoInternet();

    void onServerError();

    void onTimeout();
}
