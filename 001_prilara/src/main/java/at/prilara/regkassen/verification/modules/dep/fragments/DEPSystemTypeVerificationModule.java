/*
 * Checks that a receipt's system type matches the initial one. It fails when the initial value is
 * missing and marks a mismatch as a soft failure through the SOFTFAIL output, returning the same
 * result object.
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
        inputProperties = {VerificationInputOutput.SYSTEM_TYPE_INITIAL, VerificationInputOutput.SYSTEM_TYPE},
        verificationID = VerificationID.DEP_SYSTEM_TYPE,
        version = 1
)
public final class DEPSystemTypeVerificationModule extends BaseVerificationModule {
	
    @Override
    protected final VerificationResult doVerify(VerificationResult result) {
        String systemTypeInitial = result.getInputData(VerificationInputOutput.SYSTEM_TYPE_INITIAL).getValue();
        String systemType = result.getInputData(VerificationInputOutput.SYSTEM_TYPE).getValue();

        // The NULL placeholder name means the initial type is missing. The failure message names
        // the SYSTEM_TYPE_INITIAL property, and the comparison is skipped.
        if (systemTypeInitial.equals(Placeholder.NULL.name())) {
            result.setDetailedMessage(I18nDetailedMessageID.INPUT_INCOMPLETE_EMPTY_VALUE, VerificationInputOutput.SYSTEM_TYPE_INITIAL.name());
            result.setVerificationState(VerificationState.FAIL);
			return result;            
        } 

        // The comparison is exact: String.equals is case-sensitive.
        if (systemTypeInitial.equals(systemType)) {
            result.setVerificationState(VerificationState.PASS);
        } else {
            // Both values go into the detailed message, so the report shows the initial type next
            // to the one found.
            result.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_SYSTEMTYPE, systemTypeInitial, systemType);
            // Setting SOFTFAIL to "true" marks the mismatch as a soft failure even though the
            // state is FAIL.
            result.addOutput(VerificationInputOutput.SOFTFAIL, Boolean.toString(true));

            result.setVerificationState(VerificationState.FAIL);
        }
		return result;
    }
    
    
}
