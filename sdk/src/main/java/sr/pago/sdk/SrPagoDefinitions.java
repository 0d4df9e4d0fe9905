package sr.pago.sdk;

/**
 * Enums shared by the SDK API and its listeners. Reader and EnergyMode also define the integers
 * written to preferences.
 */
public class SrPagoDefinitions {

    public enum Error {
        // <authentication error codes section>
        INVALID_BUNDLE_IDENTIFIER,
        NO_TOKEN,
        TOKEN_EXPIRED,
        USER_NOT_FOUND,
        APP_KEY_INVALID,
        // </authentication error codes section>

        // <reader connection codes section>
        INVALID_FUNCTION,
        SERIAL_PERMISSION_DENIED,
        BLUETOOTH_PERMISSION_DENIED,
        AUDIO_PERMISSION_DENIED,
        COMMUNICATION_ERROR,
        FAIL_TO_START_AUDIO,
        FAIL_TO_START_SERIAL,
        NO_BLUETOOTH_ADDRESS,
        INVALID_BLUETOOTH_ADDRESS,
        INVALID_READER,
        READER_NOT_FOUND,
        // </reader connection codes section>

        // <start payment codes section>
        WARNING_NOT_ACCEPTED,
        NO_READER_CONNECTED,
        // </start payment codes section>

        // <reading smart card error codes section>
        CARD_READ,
        CARD_WITH_CHIP,
        CARD_WITHOUT_CHIP,

        AMOUNT_LESS_THAN_MINIMUM,
        CARD_DECLINED,

        NO_CARD_DETECTED,
        CARD_REMOVED,
        TRANSACTION_INTERRUPTED,
        MSR_NOT_ALLOWED,
        INVALID_CARD,
        ONLINE_PROCESS_TIMEOUT,
        TRANSACTION_CANCELED,
        CARD_NOT_SUPPORTED,
        READER_BUSY,
        INVALID_CMD,
        // </reading smart card error codes section>

        // <transactions error codes section>
        DEVICE_ERROR,
        NO_INTERNET,
        TIMEOUT,
        UNKNOWN,

        CARD_BLOCKED,
        PIN_LIMIT_EXCEEDED,
        CARD_INFO_NOT_FOUND
        // </transactions error codes section>
    }

    public enum Status {
        // <loading codes section>
        ON_START_PAYMENT,
        // </loading codes section>

        // <card reading codes section>
        ON_CARD_WAITING,
        ON_CARD_STARTED,
        // </card reading codes section>

        // <payment process codes section>
        ON_REQUEST_SELECT_APP,
        ON_REQUEST_AMEX_CVV,
        ON_REQUEST_SET_AMOUNT,
        ON_REQUEST_FINAL_CONFIRM,
        ON_REQUEST_TERMINAL_TIME,
        ON_REQUEST_ONLINE_PROCESS,
        ON_REQUEST_MONTHS,
        ON_TRANSACTION_RESULT,
        // </payment process codes section>

        // <transaction result codes section>
        ON_CVV_REQUEST,
        ON_CVV_PROCESSING,
        ON_REQUEST_SIGNATURE,
        ON_REMOVE_CARD,
        ON_TRANSACTION_FINISH,
        // </transaction result codes section>

        // <transaction canceled codes section>
        ON_TRANSACTION_CANCELED,
        // </transaction canceled codes section>

        //<PIN codes section>
        ON_REQUEST_PIN_ENTRY,
        ON_REQUEST_PIN_RETRY,
        ON_PIN_SUCCESS,
        ON_PIN_FAILURE
        //</PIN codes section>
    }

    /**
     * The integers from toInteger are persisted. Changing them, or reordering the cases, changes
     * how reader choices already saved are read back.
     */
    public enum Reader {
        QPOS_AUDIO_READER,
        QPOS_BLUETOOTH_READER,
        BBPOS_AUDIO_READER,
        BBPOS_BLUETOOTH_READER,
        PAX_D180,
        NO_READER;

        /**
         * Returns a Reader Object for the integer value
         * stored in preferences
         *
         * @return Reader Object
         */
        public static Reader fromInteger(int reader) {
            // Any integer without a case, including -1 and an absent value, maps to NO_READER.
            switch (reader) {
                case 0:
                    return QPOS_AUDIO_READER;
                case 1:
                    return QPOS_BLUETOOTH_READER;
                case 2:
                    return BBPOS_AUDIO_READER;
                case 3:
                    return BBPOS_BLUETOOTH_READER;
                case 4:
                    return PAX_D180;
                default:
                    return NO_READER;
            }
        }

        /**
         * Returns the integer value used to store a Reader
         * in preferences
         *
         * @return Integer value for a Reader object
         */
        public static int toInteger(Reader reader) {
            // This must stay the inverse of fromInteger. For example, BBPOS_BLUETOOTH_READER gives
            // 3, and fromInteger(3) gives BBPOS_BLUETOOTH_READER back.
            switch (reader) {
                case QPOS_AUDIO_READER:
                    return 0;
                case QPOS_BLUETOOTH_READER:
                    return 1;
                case BBPOS_AUDIO_READER:
                    return 2;
                case BBPOS_BLUETOOTH_READER:
                    return 3;
                case PAX_D180:
                    return 4;
                // Only NO_READER reaches this case. It gives -1, which fromInteger turns back into
                // NO_READER.
                default:
                    return -1;
            }
        }
    }

    /**
     * Stored as 0 for ENERGY_SAVER and 1 for CONTINUOUS_ENERGY.
     */
    public enum EnergyMode {
        ENERGY_SAVER,
        CONTINUOUS_ENERGY;

        public static EnergyMode fromInteger(int energyMode) {
            switch (energyMode) {
                // Only 1 selects continuous mode. Every other integer, for example 0, 2 or -1,
                // falls back to ENERGY_SAVER.
                case 1:
                    return CONTINUOUS_ENERGY;
                default:
                    return ENERGY_SAVER;
            }
        }

        public static int toInteger(EnergyMode energyMode) {
            switch (energyMode) {
                case CONTINUOUS_ENERGY:
                    return 1;
                default:
                    return 0;
            }
        }
    }
}
