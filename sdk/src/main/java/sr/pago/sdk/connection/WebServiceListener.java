/*
 * Callback for a web call's outcome: success gets a typed response, error an untyped one, and both
 * get a code and a web-service number.
 */
package sr.pago.sdk.connection;

import sr.pago.sdk.model.SPResponse;

public interface WebServiceListener<T> {
    void onSuccess(int code, SPResponse<T> response, int webService);

    void onError(int code, SPResponse response, int webService);
}
