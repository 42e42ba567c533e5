/*
 * Checks the previous receipt's chaining value: first that it is valid Base64 by the inherited
 * check, then that it decodes to exactly 8 bytes.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(inputProperties = {
VerificationInputOutput.CHAINING_VALUE_PREVIOUS_RECEIPT
}, verificationID = VerificationID.FORMAT_CHAIN_VALUE_PREVIOUS_RECEIPT_BASE64, version = 1)
public class FormatChainingValueVerificationModule extends FormatBase64ContraintsVerificationModule {

	public FormatChainingValueVerificationModule() {
		// Minimum and maximum are both 8, so only an 8-byte value passes; a 12-character string
		// with one '=' fits, while 16 characters without padding decode to 12 bytes and fail.
		super(VerificationInputOutput.CHAINING_VALUE_PREVIOUS_RECEIPT, 8, 8);
	}

	@Override
	protected VerificationResult doVerify(VerificationResult report) {
		// The value is read before super.doVerify, which returns the same report object that is
		// then updated here.
		String base64String = report.getInputData(VerificationInputOutput.CHAINING_VALUE_PREVIOUS_RECEIPT).getValue();
		VerificationResult ret = super.doVerify(report);
		// Length is tested only after the Base64 check passed, so checkLengthContraints decodes a
		// value already known to round-trip.
		if (ret.getVerificationState() != VerificationState.PASS)
			return ret;
		if (checkLengthContraints(base64String)) {
			ret.setVerificationState(VerificationState.PASS);
		} else {
			ret.setVerificationState(VerificationState.FAIL);
			// Only a length failure gets this detailed message; a Base64 failure returns above
			// with the child result attached instead.
			ret.setDetailedMessage(I18nDetailedMessageID.CHAINING_VALUE_INVALID_LENGTH);
		}

		return ret;
	}

}
