package at.prilara.regkassen.core.modules.DEP;

import at.prilara.regkassen.core.base.receiptdata.ReceiptPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the receipts in memory, in the order they were made.
 */
public class SimpleMemoryDEPModule {

    private final List<ReceiptPackage> receipts = new ArrayList<>();

    public void storeReceipt(ReceiptPackage receiptPackage) {
        receipts.add(receiptPackage);
    }

    public List<ReceiptPackage> getStoredReceipts() {
        return receipts;
    }
}
