package sr.pago.sdk.readers.pax.Utils;

/**
 * A progress report of the reader (JSON): its prompt, its current status and the status's data.
 */
public class PaxReaderStatus {
    private String prompts;
    private String currentStatus;
    private JsonData jsonData;

    public String getPrompts() {
        return prompts;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public JsonData getJsonData() {
        return jsonData;
    }

    public static class JsonData {
        private String status;
        private String pinStatus;

        public String getStatus() {
            return status;
        }

        public String getPinStatus() {
            return pinStatus;
        }
    }
}
