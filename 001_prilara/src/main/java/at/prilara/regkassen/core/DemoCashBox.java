/*
 * Simulates a cash box that turns each instruction into a signed receipt. The five sums are
 * converted to cents and added to a running turnover counter. The counter is then AES-CTR
 * encrypted or replaced by a training or cancellation marker, and a chaining value is computed
 * from the previously stored receipt. These parts are joined with underscores into the machine
 * code representation, which the chosen JWS module signs, and the resulting compact JWS is stored
 * in the DEP module of the parameters. The DEP's receipt list is shared state: createReceipt reads
 * its last entry for chaining, so receipts must be stored one at a time in the order they are
 * made, as executeSimulation does.
 */
package at.prilara.regkassen.core;

import at.prilara.regkassen.common.RKSuite;
import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.TurnoverCounterType;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.core.base.cashboxsimulation.CashBoxInstruction;
import at.prilara.regkassen.core.base.receiptdata.ReceiptPackage;
import at.prilara.regkassen.core.base.receiptdata.SimplifiedReceipt;
import at.prilara.regkassen.core.modules.init.CashBoxParameters;
import at.prilara.regkassen.core.modules.signature.jws.JWSModule;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * A cash box that turns instructions into signed receipts and keeps them in its DEP module. The
 * turnover counter and the chain go on across calls of executeSimulation.
 */
public class DemoCashBox {

    /**
     * Supplies the cash box ID, the AES key, the DEP module and the signature devices; the
     * reference is kept, so later changes to these parameters reach this cash box.
     */
    private final CashBoxParameters cashBoxParameters;
    /**
     * In cents.
     */
    private long turnOverCounter = 0;

    public DemoCashBox(CashBoxParameters cashBoxParameters) {
        this.cashBoxParameters = cashBoxParameters;
    }

    public CashBoxParameters getCashBoxParameters() {
        return cashBoxParameters;
    }

    /**
     * Returns the DEP module's own list rather than a copy, so it grows as receipts are stored.
     */
    public List<ReceiptPackage> getStoredReceipts() {
        return cashBoxParameters.getDepModul().getStoredReceipts();
    }

    /**
     * Instructions are processed in list order, and each receipt is stored before the next is
     * created, because the next chaining value is computed from the last stored JWS; an exception
     * stops the loop with the earlier receipts already stored.
     */
    public void executeSimulation(List<CashBoxInstruction> cashBoxInstructionList) {
        for (CashBoxInstruction instruction : cashBoxInstructionList) {
            cashBoxParameters.getDepModul().storeReceipt(new ReceiptPackage(createReceipt(instruction)));
        }
    }

    /**
     * @return the JWS compact representation of the receipt
     */
    private String createReceipt(CashBoxInstruction instruction) {
        String cashBoxId = cashBoxParameters.getCashBoxId();
        // usedSignatureDevice is a list index; an index outside the list makes get throw
        // IndexOutOfBoundsException.
        JWSModule jwsModule = cashBoxParameters.getJwsSignatureModules().get(instruction.getUsedSignatureDevice());
        RKSuite rkSuite = jwsModule.getSignatureModule().getRKSuite();
        RKSuiteIdentifier suiteIdentifier = RKSuiteIdentifier.fromRKString(rkSuite.getSuiteID());
        TypeOfReceipt type = instruction.getTypeOfReceipt();

        // Start and null receipts keep five zero sums and their simplified receipt is never read,
        // so it may be null for those two types.
        long[] sums = new long[5];
        if (type != TypeOfReceipt.START_BELEG && type != TypeOfReceipt.NULL_BELEG) {
            SimplifiedReceipt receipt = instruction.getSimplifiedReceipt();
            // The order normal, Ermaessigt1, Ermaessigt2, Null, Besonders is fixed, and the
            // machine code below writes the sums in this same order.
            sums = new long[] {toCents(receipt.getTaxSetNormal()), toCents(receipt.getTaxSetErmaessigt1()),
                    toCents(receipt.getTaxSetErmaessigt2()), toCents(receipt.getTaxSetNull()), toCents(receipt.getTaxSetBesonders())};
        }
        // Training receipts leave the counter unchanged, while every other type, cancellation
        // receipts included, adds its sums; for example, sums of 12.50 and -3.00 euros add 1250 -
        // 300 = 950 cents.
        if (type != TypeOfReceipt.TRAINING_BELEG) {
            for (long sum : sums) {
                turnOverCounter += sum;
            }
        }

        String encryptedTurnOverCounter;
        // The markers only replace what the receipt shows; for a cancellation receipt the counter
        // was still updated above.
        if (type == TypeOfReceipt.TRAINING_BELEG) {
            encryptedTurnOverCounter = TurnoverCounterType.TRA.getEncodedValue();
        } else if (type == TypeOfReceipt.STORNO_BELEG) {
            encryptedTurnOverCounter = TurnoverCounterType.STO.getEncodedValue();
        } else {
            // The counter is encrypted after this receipt's sums were added, so the receipt
            // carries the new total.
            encryptedTurnOverCounter = encryptTurnOverCounter(suiteIdentifier, cashBoxId, instruction.getReceiptIdentifier());
        }

        List<ReceiptPackage> stored = getStoredReceipts();
        // The start of the chain is the cash box ID, every later link the previous receipt's JWS;
        // both are hashed the same way.
        String chainingInput = stored.isEmpty() ? cashBoxId : stored.get(stored.size() - 1).getJwsCompactRepresentation();
        String chainingValue;
        try {
            // A hashing failure becomes an unchecked exception, which ends executeSimulation with
            // the earlier receipts kept.
            chainingValue = CryptoUtil.computeChainingValue(chainingInput, suiteIdentifier);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        // Builds _suite_cashBoxId_receiptId_date_sum1_…_sum5_counter_serial_chain; for example,
        // sums of 1250 and -300 cents appear as 12,50 and -3,00.
        StringBuilder machineCode = new StringBuilder();
        machineCode.append('_').append(rkSuite.getSuiteID()).append('_').append(cashBoxId).append('_')
                .append(instruction.getReceiptIdentifier()).append('_').append(instruction.getDateToUse());
        for (long sum : sums) {
            machineCode.append('_').append(formatCents(sum));
        }
        machineCode.append('_').append(encryptedTurnOverCounter).append('_')
                .append(jwsModule.getSignatureModule().getSerialNumberOfKeyID()).append('_').append(chainingValue);

        // With a damaged device, the failure marker stands in for the signature, and the receipt
        // is still stored and chained like any other.
        return jwsModule.signMachineCodeRepFromDEP(machineCode.toString(), instruction.isSignatureDeviceDamaged());
    }

    /**
     * AES-256 in ICM (CTR) mode over the counter as 8 bytes big-endian; the IV is the first 16
     * bytes of the hash of cash box ID followed by receipt ID.
     */
    private String encryptTurnOverCounter(RKSuiteIdentifier suiteIdentifier, String cashBoxId, String receiptIdentifier) {
        try {
            // The hash algorithm follows the suite; for cash box "K1" and receipt "7" the digest
            // input is "K17", and the first 16 bytes of the digest become the IV.
            byte[] hash = MessageDigest.getInstance(suiteIdentifier.getHashAlgorithmForPreviousSignatureValue())
                    .digest((cashBoxId + receiptIdentifier).getBytes(StandardCharsets.UTF_8));
            // CTR without padding keeps the length: the 8 counter bytes become 8 cipher bytes.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, cashBoxParameters.getTurnOverCounterAESKey(), new IvParameterSpec(Arrays.copyOf(hash, 16)));
            return CashBoxUtils.base64Encode(cipher.doFinal(ByteBuffer.allocate(8).putLong(turnOverCounter).array()), false);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long toCents(double euros) {
        // Rounding removes binary floating-point error: 0.29 * 100 is 28.999999999999996, which
        // rounds to 29.
        return Math.round(euros * 100);
    }

    /**
     * e.g. 1250 gives "12,50", -300 gives "-3,00".
     */
    private static String formatCents(long cents) {
        // The sign is written once in front, so the division and remainder use the absolute value;
        // for example, -5 gives "-0,05".
        long abs = Math.abs(cents);
        return (cents < 0 ? "-" : "") + abs / 100 + "," + String.format("%02d", abs % 100);
    }
}
