/*
 * Checks that a receipt's cash box ID matches the initial one. It reads both values from the
 * result's inputs and records PASS or FAIL on the same result object, which it returns; a mismatch
 * is also flagged as a soft failure through an extra output.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {VerificationInputOutput.CASHBOX_ID_INITIAL, VerificationInputOutput.CASHBOX_ID},
        verificationID = VerificationID.DEP_CASHBOX_ID,
        version = 1
)
public final class DEPCashBoxIdVerificationModule extends BaseVerificationModule {
	
    @Override
    protected final VerificationResult doVerify(VerificationResult result) {
        String cashboxIdInitial = result.getInputData(VerificationInputOutput.CASHBOX_ID_INITIAL).getValue();
        String cashboxId = result.getInputData(VerificationInputOutput.CASHBOX_ID).getValue();

		// A missing initial ID arrives as the NULL placeholder name. It fails with an
		// incomplete-input message that names the property, and the comparison is skipped.
		if (cashboxIdInitial.equals(Placeholder.NULL.name())) {
            result.setDetailedMessage(I18nDetailedMessageID.INPUT_INCOMPLETE_EMPTY_VALUE, VerificationInputOutput.CASHBOX_ID_INITIAL.name());
            result.setVerificationState(VerificationState.FAIL);
			return result;            
        }

        if (cashboxIdInitial.equals(cashboxId)) {
            result.setVerificationState(VerificationState.PASS);
        } else {
            result.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_ONLY1CASHBOXID);
            // The SOFTFAIL output set to "true" marks this mismatch as a soft failure, while the
            // state itself is still FAIL.
            result.addOutput(VerificationInputOutput.SOFTFAIL, Boolean.toString(true));

            result.setVerificationState(VerificationState.FAIL);
        }
		return result;
    }
    
}
