/*
 * Carries the five sums in euros. DemoCashBox converts each one to cents with Math.round(euros *
 * 100), adds them to the turnover counter, and writes them into the machine code in this field
 * order.
 */
package at.prilara.regkassen.core.base.receiptdata;

/**
 * The five sums of a receipt, in euros.
 */
public class SimplifiedReceipt {

    /**
     * Negative values lower the turnover counter and are printed with a leading minus.
     */
    private double taxSetNormal;
    private double taxSetErmaessigt1;
    private double taxSetErmaessigt2;
    private double taxSetNull;
    /**
     * Every field defaults to 0.0, so a sum that was never set counts as zero cents.
     */
    private double taxSetBesonders;

    public double getTaxSetNormal() {
        return taxSetNormal;
    }

    public void setTaxSetNormal(double taxSetNormal) {
        this.taxSetNormal = taxSetNormal;
    }

    public double getTaxSetErmaessigt1() {
        return taxSetErmaessigt1;
    }

    public void setTaxSetErmaessigt1(double taxSetErmaessigt1) {
        this.taxSetErmaessigt1 = taxSetErmaessigt1;
    }

    public double getTaxSetErmaessigt2() {
        return taxSetErmaessigt2;
    }

    public void setTaxSetErmaessigt2(double taxSetErmaessigt2) {
        this.taxSetErmaessigt2 = taxSetErmaessigt2;
    }

    public double getTaxSetNull() {
        return taxSetNull;
    }

    public void setTaxSetNull(double taxSetNull) {
        this.taxSetNull = taxSetNull;
    }

    public double getTaxSetBesonders() {
        return taxSetBesonders;
    }

    public void setTaxSetBesonders(double taxSetBesonders) {
        this.taxSetBesonders = taxSetBesonders;
    }
}
