/*
 * Maps the precomputed JSON-format validity flag onto the result: "true" in any letter case gives
 * PASS, and any other text, including a missing or placeholder value, gives FAIL.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {VerificationInputOutput.DEP_JSON_FORMAT_VALID},
        verificationID = VerificationID.DEP_JSON_FORMAT,
        version = 1
)
public final class DEPJsonFormatVerificationModule extends BaseVerificationModule {
	
    @Override
    protected final VerificationResult doVerify(VerificationResult result) {
        boolean valid = Boolean.parseBoolean(result.getInputData(VerificationInputOutput.DEP_JSON_FORMAT_VALID).getValue());
        // The state is set on the passed-in result, and that same object is returned, so callers
        // see the change through either reference.
        result.setVerificationState(valid ? VerificationState.PASS : VerificationState.FAIL);
		return result;
    }
    
}
