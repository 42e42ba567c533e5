package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.crypto.CryptoModule;
import at.prilara.regkassen.verification.modules.state.ReceiptStateModule;
import at.prilara.regkassen.verification.modules.format.FormatVerificationModule;
import at.prilara.regkassen.verification.modules.receipttype.TypeOfReceiptVerificationModule;

/**
 * Crypto part holding all required modules for decryption and aggregating them into a single container/module
 */
@VerificationModule(
        inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.AESKEY, VerificationInputOutput.CERIFICATE_OR_PUBKEY, VerificationInputOutput.CAN_ACTIVATE},
        verificationID = VerificationID.RECEIPT_FULL,
        version = 1)
public abstract class AbstractCryptoVerificationModule extends AbstractAggregateVerificationModule {

    private final BaseVerificationModule formatModule = new FormatVerificationModule();
    private final BaseVerificationModule cryptoModule = new CryptoModule();
    private final BaseVerificationModule typeOfReceiptModule = new TypeOfReceiptVerificationModule();

    private final BaseVerificationModule stateModule = new ReceiptStateModule();

    /**
     * Runs the format, crypto and receipt-type checks in that order and returns at the first
     * one that does not pass, since each needs outputs of the one before.
     */
    @Override
    protected VerificationResult doVerify(final VerificationResult verificationResult) {
        final VerificationProperty certificateInputProperty = verificationResult.getInputData(VerificationInputOutput.CERIFICATE_OR_PUBKEY);
        final VerificationProperty aesKeyInputProperty = verificationResult.getInputData(VerificationInputOutput.AESKEY);
        final VerificationProperty receipt = verificationResult.getInputData(VerificationInputOutput.RECEIPT);
        // ** Format Check **
        final VerificationResult formatVerificationResult = formatModule.verifySingle(formatModule.prepareInput(verificationResult));
        verificationResult.addVerificationResult(formatVerificationResult);
        if (formatVerificationResult.getVerificationState() != VerificationState.PASS) {
            return verificationResult;
        }
        // System type and suite ID come from the RKSUITE sub result of the format check,
        // which exists only once that check passed.
        final VerificationProperty systemType = formatVerificationResult.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.SYSTEM_TYPE);
        final VerificationProperty rkSuite = formatVerificationResult.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.RK_SUITE_ID);
        // ** CryptoModule Check **
        final VerificationResult cryptoVerificationResult = cryptoModule.verifySingle(prepareInput(receipt, aesKeyInputProperty, certificateInputProperty, systemType, rkSuite));
        verificationResult.addVerificationResult(cryptoVerificationResult);
        if (cryptoVerificationResult.getVerificationState() != VerificationState.PASS) {
            return verificationResult;
        }
        // ** TypeOfReceipt Module Check **
        final VerificationProperty decryptedTurnoverProperty = verificationResult.getSubResult(VerificationID.CRYPTO_TURNOVER_COUNTER).getOutputData(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE);
        final VerificationResult typeOfReceiptVerificationResult = typeOfReceiptModule.verifySingle(prepareInput(receipt, decryptedTurnoverProperty, systemType, verificationResult.getInputData(VerificationInputOutput.CAN_ACTIVATE)));
        verificationResult.addVerificationResult(typeOfReceiptVerificationResult);
        if (typeOfReceiptVerificationResult.getVerificationState() != VerificationState.PASS) {
            return verificationResult;
        }
        return verificationResult;
    }



    /**
     * Runs the receipt state module on the type of receipt and the signed receipt and adds its result.
     *
     * @param verificationResult result of the crypto checks, extended by the state module result
     * @return the given {@link VerificationResult}
     */
    public final VerificationResult verifySignature(final VerificationResult verificationResult) {
        final VerificationProperty typeOfReceipt = verificationResult.getSubResult(VerificationID.TYPE_OF_RECEIPT).getOutputData(VerificationInputOutput.TYPE_RECEIPT);
        final VerificationResult cryptoResult = verificationResult.getSubResult(VerificationID.CRYPTO);
        final VerificationResult stateModuleInput = prepareInput(verificationResult, ReceiptStateModule.class);
        stateModuleInput.addInput(typeOfReceipt);
        stateModuleInput.addInput(cryptoResult.getSubResult(VerificationID.CRYPTO_SIGNATURE).getOutputData(VerificationInputOutput.RECEIPT_SIGNED));
        final VerificationResult stateVerificationResult = stateModule.verifySingle(stateModuleInput);
        verificationResult.addVerificationResult(stateVerificationResult);
        return verificationResult;
    }
}
