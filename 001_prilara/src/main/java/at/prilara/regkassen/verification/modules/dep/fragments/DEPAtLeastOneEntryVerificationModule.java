/*
 * Turns a precomputed flag that says whether the DEP holds at least one entry into a PASS or FAIL
 * state on the shared VerificationResult, and returns that same object.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {VerificationInputOutput.DEP_ATLEAST_ONE_ENTRY},
        verificationID = VerificationID.DEP_ATLEAST_ONE_ENTRY,
        version = 1
)
public final class DEPAtLeastOneEntryVerificationModule extends BaseVerificationModule {
    
    @Override
    protected final VerificationResult doVerify(VerificationResult result) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a null value,
        // the NULL placeholder name or any other text gives false and therefore FAIL.
        boolean atLeastOneEntry = Boolean.parseBoolean(result.getInputData(VerificationInputOutput.DEP_ATLEAST_ONE_ENTRY).getValue());
        if (atLeastOneEntry) {
            result.setVerificationState(VerificationState.PASS);
        } else {
            result.setVerificationState(VerificationState.FAIL);
        }
        return result;
    }
    
}
