package sr.pago.sdk.model;

import java.util.List;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * The answer of a payment call: its items, or its error and message.
 */
public class SPResponse<T> {
    private final List<T> items;
    private final SrPagoDefinitions.Error error;
    private final String message;

    public SPResponse(List<T> items, SrPagoDefinitions.Error error, String message) {
        this.items = items;
        this.error = error;
        this.message = message;
    }

    public List<T> getItems() {
        return items;
    }

    public SrPagoDefinitions.Error getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
