/*
 * Runs the inherited format, crypto and receipt-type chain, settles its state, and hands a passing
 * result on to the receipt state check.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * Aggregate module running the crypto checks and, only if they all pass, the receipt state check.
 */
@VerificationModule(
        inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.AESKEY, VerificationInputOutput.CERIFICATE_OR_PUBKEY, VerificationInputOutput.CAN_ACTIVATE},
        verificationID = VerificationID.RECEIPT_FULL,
        version = 1)
public final class ReceiptSignatureVerificationModule extends AbstractCryptoVerificationModule {

    @Override
    protected final VerificationResult doVerify(final VerificationResult verificationResult) {
        // afterVerify settles PASS or FAIL now, because verifySignature reads the TYPE_OF_RECEIPT
        // and CRYPTO sub results, which the chain adds only after the earlier checks passed.
        final VerificationResult cryptoVerificationResult = afterVerify(super.doVerify(verificationResult));
        if (cryptoVerificationResult.getVerificationState() != VerificationState.PASS) {
            return cryptoVerificationResult;
        }
        return verifySignature(cryptoVerificationResult);
    }
}
