/*
 * Checks a receipt's basic constraints by running a length check and then an element-count check,
 * appending each sub-result to the input. The group's own state is derived from those sub-results
 * by GroupVerificationModule.afterVerify.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.basic.BaseNumberOfElementsVerificationModule;
import at.prilara.regkassen.verification.modules.basic.BaseReceiptLengthVerificationModule;

/**
 * Verifies the basic constraints with the help of its submodules.
 */
@VerificationModule(version = 1,
                    verificationID = VerificationID.BASICCONSTRAINTS,
                    inputProperties = { VerificationInputOutput.RECEIPT })
public class BasicContraintsVerificationModule extends GroupVerificationModule {

	// A fresh submodule is created for each call and fed only the receipt property.
	private VerificationResult verifyLength(VerificationProperty input) {
		return new BaseReceiptLengthVerificationModule().verifySingle(prepareInput(input));
	}
	private VerificationResult verifyNumElements(VerificationProperty input) {
		return new BaseNumberOfElementsVerificationModule().verifySingle(prepareInput(input));
	}

	@Override
	public VerificationResult doVerify(VerificationResult input) {

		final VerificationProperty inputReceipt = input.getInputData(VerificationInputOutput.RECEIPT);
		final VerificationResult lengthResult = verifyLength(inputReceipt);
		input.addVerificationResult(lengthResult);
		// Only FAIL skips the element count; any other length state lets the second check run.
		if(lengthResult.getVerificationState() == VerificationState.FAIL) {
			return input;
		}
		final VerificationResult numElemsResult = verifyNumElements(inputReceipt);
		input.addVerificationResult(numElemsResult);
		// No state is set here; afterVerify turns any non-PASS sub-result into FAIL for the group.
		return input;
	}
}
