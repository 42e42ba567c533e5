/*
 * Holds the settings of one receipt for DemoCashBox, filled through setters. The receipt ID and
 * date go into the machine code as given, the device index picks the JWS module, the damaged flag
 * switches the signature to the failure marker, and the type decides whether sums are read and how
 * the counter appears.
 */
package at.prilara.regkassen.core.base.cashboxsimulation;

import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.core.base.receiptdata.SimplifiedReceipt;

/**
 * One receipt of a scenario. usedSignatureDevice is the index into the cash box's JWS modules.
 */
public class CashBoxInstruction {

    /**
     * Written into the machine code, and also hashed together with the cash box ID to form the IV
     * of the counter encryption.
     */
    private String receiptIdentifier;
    /**
     * Copied into the machine code as text; it is not parsed or checked here.
     */
    private String dateToUse;
    private int usedSignatureDevice;
    private boolean signatureDeviceDamaged;
    private TypeOfReceipt typeOfReceipt;
    /**
     * Read only for types other than START_BELEG and NULL_BELEG; it may be null for those two.
     */
    private SimplifiedReceipt simplifiedReceipt;

    public String getReceiptIdentifier() {
        return receiptIdentifier;
    }

    public void setReceiptIdentifier(String receiptIdentifier) {
        this.receiptIdentifier = receiptIdentifier;
    }

    public String getDateToUse() {
        return dateToUse;
    }

    public void setDateToUse(String dateToUse) {
        this.dateToUse = dateToUse;
    }

    public int getUsedSignatureDevice() {
        return usedSignatureDevice;
    }

    public void setUsedSignatureDevice(int usedSignatureDevice) {
        this.usedSignatureDevice = usedSignatureDevice;
    }

    public boolean isSignatureDeviceDamaged() {
        return signatureDeviceDamaged;
    }

    public void setSignatureDeviceDamaged(boolean signatureDeviceDamaged) {
        this.signatureDeviceDamaged = signatureDeviceDamaged;
    }

    public TypeOfReceipt getTypeOfReceipt() {
        return typeOfReceipt;
    }

    public void setTypeOfReceipt(TypeOfReceipt typeOfReceipt) {
        this.typeOfReceipt = typeOfReceipt;
    }

    public SimplifiedReceipt getSimplifiedReceipt() {
        return simplifiedReceipt;
    }

    public void setSimplifiedReceipt(SimplifiedReceipt simplifiedReceipt) {
        this.simplifiedReceipt = simplifiedReceipt;
    }
}
