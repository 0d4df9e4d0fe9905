package sr.pago.sdk.models.responses;

/** The collector's answer to an event. */
public class NewRelicReportRS {
    private boolean success;
    private String uuid;
}
