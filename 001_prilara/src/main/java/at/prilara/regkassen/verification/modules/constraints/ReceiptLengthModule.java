package at.prilara.regkassen.verification.modules.constraints;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * Checks, if the length of the receipt is between 100 and 1000 chars.
 */
@VerificationModule(inputProperties = {VerificationInputOutput.RECEIPT}, verificationID = VerificationID.BASICCONSTRAINTS_RECEIPT_LENGTH, version = 1)
public final class ReceiptLengthModule extends BaseVerificationModule {

	/**
	 * Checks, whether the receipt is between 100 and 1000 chars.
	 * 
	 * @param input VerificationInputOutput with VerificationProperty RECEIPT of type String with length between 100 and 1000
	 * @return VerificationResult with PASS or FAIL as verification state
	 */
	@Override
	protected final VerificationResult doVerify(final VerificationResult input) {
		String receipt = input.getInputData(VerificationInputOutput.RECEIPT).getValue();
		// Both bounds are inclusive: lengths 100 and 1000 pass, while 99 and 1001 fail. There is
		// no catch here, so an exception from a missing value propagates.
		if (receipt.length() < 100 || receipt.length() > 1000) {
			input.setVerificationState(VerificationState.FAIL);
		} else {
			input.setVerificationState(VerificationState.PASS);
		}
		return input;
	}
}
