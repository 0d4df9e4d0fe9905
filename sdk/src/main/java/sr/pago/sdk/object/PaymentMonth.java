package sr.pago.sdk.object;

/**
 * A months-without-interest option offered for a payment: the months, the commission and the
 * total (raw) it applies to.
 */
public class PaymentMonth {
    private int months;
    private double commission;
    private double raw;

    public void setRaw(double raw) {
        this.raw = raw;
    }

    public int getMonths() {
        return months;
    }

    public double getCommission() {
        return commission;
    }

    @Override
    public String toString() {
        return months + " meses (comisión " + commission + ", total " + raw + ")";
    }
}
