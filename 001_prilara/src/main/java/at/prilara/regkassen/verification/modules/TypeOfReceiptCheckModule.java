/*
 * Runs the inherited crypto verification, then afterVerify, and stops unless the result is PASS. A
 * signature check follows only when a TYPE_OF_RECEIPT sub-result exists and its receipt type is
 * not START_BELEG. Start receipts, and results with no type sub-result, skip the signature check.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * Runs the crypto verification and, if it passed and the receipt is not a start receipt,
 * additionally verifies the signature.
 */
@VerificationModule(
	inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.AESKEY, VerificationInputOutput.CERIFICATE_OR_PUBKEY, VerificationInputOutput.CAN_ACTIVATE},
	verificationID = VerificationID.RECEIPT_FULL,
	version = 1)
public final class TypeOfReceiptCheckModule extends AbstractCryptoVerificationModule {

	@Override
	protected final VerificationResult doVerify(VerificationResult currentResult) {
		VerificationResult typeOfReceiptResult;

		// The crypto result replaces currentResult, so afterVerify and the receipt type check work
		// on its sub-results.
		currentResult = super.doVerify(currentResult);

		currentResult = afterVerify(currentResult);
		if (currentResult.getVerificationState() != VerificationState.PASS) {
			return currentResult;
		}

		// The type is compared by enum name, so the TYPE_RECEIPT value must match START_BELEG
		// exactly for the signature check to be skipped.
		if ((typeOfReceiptResult = currentResult.getSubResult(VerificationID.TYPE_OF_RECEIPT)) != null
				&& !typeOfReceiptResult.getOutputData(VerificationInputOutput.TYPE_RECEIPT).getValue().equals(
						TypeOfReceipt.START_BELEG.name()))
			currentResult = verifySignature(currentResult);
		return currentResult;
	}
}
