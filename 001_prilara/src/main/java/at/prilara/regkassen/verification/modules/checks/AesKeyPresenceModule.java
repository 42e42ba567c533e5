/*
 * Checks that an AES key input was supplied. It reads the AESKEY input of the given result, marks
 * that same result FAIL or PASS, and returns it.
 */
package at.prilara.regkassen.verification.modules.checks;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {VerificationInputOutput.AESKEY},
        verificationID = VerificationID.AESKEY_PRESENT,
        version = 1)
public final class AesKeyPresenceModule extends BaseVerificationModule {

    @Override
    public final VerificationResult doVerify(VerificationResult in) {

        String aesKey = in.getInputData(VerificationInputOutput.AESKEY).getValue();

        // A missing key is recognised only by the value equalling the name of the Placeholder.NULL
        // constant. Any other string counts as present and passes.
        if(aesKey.equals(Placeholder.NULL.name())) {
            in.setVerificationState(VerificationState.FAIL);
        } else {
            in.setVerificationState(VerificationState.PASS);
        }

        return in;
    }
}
