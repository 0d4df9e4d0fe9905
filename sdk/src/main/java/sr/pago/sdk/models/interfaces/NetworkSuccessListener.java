/*
 * Receives a parsed success body, or an error body Executor parsed from a non-5xx response.
 */
package sr.pago.sdk.models.interfaces;

import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;

public interface NetworkSuccessListener<T> {
    void onSuccess(T response);

    void onError(BaseResponse<ErrorRS> errorResponse);
}
