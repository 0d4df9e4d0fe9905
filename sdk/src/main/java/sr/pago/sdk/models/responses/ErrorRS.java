package sr.pago.sdk.models.responses;

public class ErrorRS {
    private String code;
    private String message;

    /** The SrPagoDefinitions.Error name the server gives. */
    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
