package at.prilara.regkassen.verification.modules.constraints;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

/**
 * Checks, if the number of elements in the receipt is 14.
 */
@VerificationModule(inputProperties = {VerificationInputOutput.RECEIPT}, verificationID = VerificationID.BASICCONSTRAINTS_NUMBER_OF_ELEMENTS, version = 1)
public final class NumberOfElementsModule extends BaseVerificationModule {

	/**
	 * Checks, whether the receipt splits into 14 elements separated by '_'.
	 * 
	 * @param input VerificationInputOutput with VerificationProperty RECEIPT
	 * @return VerificationResult with PASS or FAIL as verification state
	 */
	@Override
	public final VerificationResult doVerify(VerificationResult input) {
		String receipt = input.getInputData(VerificationInputOutput.RECEIPT).getValue();
		try {

			// split takes a regex and drops trailing empty strings. A receipt whose last field is
			// empty therefore counts one element short and fails. For example, "a_b_" yields 2
			// elements, not 3.
			String[] res = receipt.split("_");
			int length = res.length;
			// Exactly 14 is required. Both more and fewer elements fail.
			if (length != 14) {
				//not correct number of elements
				input.setVerificationState(VerificationState.FAIL);
			} else {
				input.setVerificationState(VerificationState.PASS);
			}
		} catch (Throwable t) {
			input.setVerificationState(VerificationState.FAIL);
			input.setStackTrace(Throwables.getStackTraceAsString(t));
		}
		return input;
	}
}
