/*
 * Turns the DEP_RESULT_OF_LIST input, a boolean carried as text, into a PASS or FAIL verdict on
 * the given VerificationResult, which is returned after its state is set.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {VerificationInputOutput.DEP_RESULT_OF_LIST},
        verificationID = VerificationID.DEP_RESULT_OF_LIST,
        version = 1
)
public final class DepResultOfListCheck extends BaseVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult verificationResult) {

        // Boolean.parseBoolean gives true only for "true" in any letter case, so the "NULL"
        // placeholder, null or any other text all end in FAIL.
        boolean resultsOfList = Boolean.parseBoolean(verificationResult
            .getInputData(VerificationInputOutput.DEP_RESULT_OF_LIST)
            .getValue());

        if (resultsOfList) {
            verificationResult.setVerificationState(VerificationState.PASS);
        }
        else {
            verificationResult.setVerificationState(VerificationState.FAIL);
        }

        return verificationResult;
    }
}
