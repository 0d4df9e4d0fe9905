/*
 * Command-line entry point that picks one example, passes its settings as system properties and
 * runs it with JUnit. It exits with 0 on success, 1 on failure and 2 on bad arguments. With
 * "easylink" as the first argument, it runs EasyLinkExample without further checks. Otherwise it
 * checks the reader and card names, parses the amount and tip, and runs PaymentExample, which
 * reads the example.* properties.
 */
package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the examples under Robolectric, Android's host on these machines:
 * [reader] [card] [amount] [tip] for the payment example, or "easylink" for the EasyLink API one.
 */
public class ExampleMain {
    /**
     * Each name must also be a constant of the SDK's reader enum, because PaymentActivity looks it
     * up with valueOf.
     */
    static final List<String> READERS = Arrays.asList("QPOS_AUDIO_READER", "QPOS_BLUETOOTH_READER",
            "BBPOS_AUDIO_READER", "BBPOS_BLUETOOTH_READER", "PAX_D180");
    static final List<String> CARDS = Arrays.asList("swipe", "chip", "amex");

    public static void main(String[] args) {
        Class<?> example = PaymentExample.class;
        if (args.length > 0 && args[0].equals("easylink")) {
            example = EasyLinkExample.class;
        } else {
            String reader = args.length > 0 ? args[0] : "BBPOS_BLUETOOTH_READER";
            String card = args.length > 1 ? args[1] : "swipe";
            try {
                // NumberFormatException extends IllegalArgumentException, so a bad amount or tip
                // lands in the same usage branch as an unknown name.
                if (!READERS.contains(reader) || !CARDS.contains(card)) throw new IllegalArgumentException();
                // Stored as the parsed double's text; for example, "150" becomes "150.0".
                System.setProperty("example.amount", String.valueOf(Double.parseDouble(args.length > 2 ? args[2] : "150.00")));
                System.setProperty("example.tip", String.valueOf(Double.parseDouble(args.length > 3 ? args[3] : "10.00")));
            } catch (IllegalArgumentException e) {
                System.out.println("Usage: [reader] [card] [amount] [tip]   or: easylink");
                System.out.println("  reader: " + String.join(", ", READERS) + " (default BBPOS_BLUETOOTH_READER)");
                System.out.println("  card:   " + String.join(", ", CARDS) + " (default swipe)");
                System.out.println("  amount, tip: numbers (default 150.00 and 10.00)");
                System.exit(2);
            }
            System.setProperty("example.reader", reader);
            System.setProperty("example.card", card);
        }
        Result result = new JUnitCore().run(example);
        result.getFailures().forEach(failure -> System.out.println("Example failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
