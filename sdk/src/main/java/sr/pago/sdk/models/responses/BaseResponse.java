/*
 * Generic JSON envelope with a success flag and a typed result, filled by Gson.
 */
package sr.pago.sdk.models.responses;

public class BaseResponse<T> {
    private boolean success;
    private T result;

    public T getResult() {
        return result;
    }
}
