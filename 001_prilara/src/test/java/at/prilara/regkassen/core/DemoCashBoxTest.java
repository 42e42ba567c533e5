/*
 * Drives one DemoCashBox through two simulation runs and checks that the five stored receipts form
 * a single chain across both runs. It also checks that the printed normal sums follow each receipt
 * type, and that the turnover counter after the last receipt decrypts to 800 with the same AES
 * key.
 */
package at.prilara.regkassen.core;

import static org.junit.Assert.assertEquals;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.core.base.cashboxsimulation.CashBoxInstruction;
import at.prilara.regkassen.core.base.receiptdata.SimplifiedReceipt;
import at.prilara.regkassen.core.modules.DEP.SimpleMemoryDEPModule;
import at.prilara.regkassen.core.modules.init.CashBoxParameters;
import at.prilara.regkassen.core.modules.signature.jws.JWSModule;
import at.prilara.regkassen.core.modules.signature.jws.ManualJWSModule;
import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.NEVER_USE_IN_A_REAL_SYSTEM_SoftwareKeySignatureModule;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DemoCashBoxTest {

    private static final String CASH_BOX = "CB-1";

    @Test
    public void secondRunGoesOnFromTheFirst() throws Exception {
        // The key is kept as Base64 text because decryptTurnOverCounter at the end takes it in
        // that form, while the parameters need it converted back to a SecretKey.
        String aesKey = CashBoxUtils.base64Encode(CryptoUtil.createAESKey().getEncoded(), false);
        CashBoxParameters params = new CashBoxParameters();
        params.setCashBoxId(CASH_BOX);
        params.setTurnOverCounterAESKey(CryptoUtil.convertBase64KeyToSecretKey(aesKey));
        params.setDepModul(new SimpleMemoryDEPModule());
        JWSModule jws = new ManualJWSModule();
        jws.setOpenSystemSignatureModule(new NEVER_USE_IN_A_REAL_SYSTEM_SoftwareKeySignatureModule("U:ATU12345678-K1"));
        params.getJwsSignatureModules().add(jws);
        DemoCashBox cashBox = new DemoCashBox(params);

        cashBox.executeSimulation(Arrays.asList(instruction("1", TypeOfReceipt.START_BELEG, 7.0),
                instruction("2", TypeOfReceipt.STANDARD_BELEG, 10.0), instruction("3", TypeOfReceipt.TRAINING_BELEG, 5.0)));
        // The second run must carry on the chain and the counter of the first; the loop and the
        // final assertion depend on that.
        cashBox.executeSimulation(Arrays.asList(instruction("4", TypeOfReceipt.STORNO_BELEG, -3.0),
                instruction("5", TypeOfReceipt.STANDARD_BELEG, 1.0)));

        List<String> receipts = cashBox.getStoredReceipts().stream().map(r -> r.getJwsCompactRepresentation()).toList();
        assertEquals(5, receipts.size());
        // The first receipt's chaining value is derived from the cash box ID, and each later one
        // from the previous receipt's full JWS.
        assertEquals(CryptoUtil.computeChainingValue(CASH_BOX, RKSuiteIdentifier.R1), value(receipts.get(0), MachineCodeValue.CHAINING_VALUE_PREVIOUS_RECEIPT));
        for (int i = 1; i < receipts.size(); i++) {
            assertEquals(CryptoUtil.computeChainingValue(receipts.get(i - 1), RKSuiteIdentifier.R1),
                    value(receipts.get(i), MachineCodeValue.CHAINING_VALUE_PREVIOUS_RECEIPT));
        }
        // The start receipt prints 0,00 although 7.0 was given.
        assertEquals("0,00", value(receipts.get(0), MachineCodeValue.SUM_TAX_SET_NORMAL));
        // The storno receipt prints its -3,00. Counted in cents, the turnover counter runs 0,
        // 1000, 1000, 700, 800 over the five receipts; the last value is the one decrypted below
        // with receipt ID 5.
        assertEquals("-3,00", value(receipts.get(3), MachineCodeValue.SUM_TAX_SET_NORMAL));
        // the start receipt's sum is zeroed, training leaves the counter, storno adds to it
        assertEquals(800, CryptoUtil.decryptTurnOverCounter(value(receipts.get(4), MachineCodeValue.ENCRYPTED_TURN_OVER_VALUE),
                "SHA-256", CASH_BOX, "5", aesKey));
    }

    /**
     * Fields are read from the QR machine code, so each JWS is converted to that form first.
     */
    private static String value(String jws, MachineCodeValue field) {
        return CashBoxUtils.getValueFromMachineCode(CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(jws), field);
    }

    private static CashBoxInstruction instruction(String id, TypeOfReceipt type, double normal) {
        CashBoxInstruction instruction = new CashBoxInstruction();
        instruction.setReceiptIdentifier(id);
        // The ID is appended as the seconds digit, so receipts one to five are one second apart.
        instruction.setDateToUse("2016-06-01T10:00:0" + id);
        instruction.setTypeOfReceipt(type);
        SimplifiedReceipt receipt = new SimplifiedReceipt();
        // Only the normal tax set is filled, and it is the only sum asserted above.
        receipt.setTaxSetNormal(normal);
        instruction.setSimplifiedReceipt(receipt);
        return instruction;
    }
}
