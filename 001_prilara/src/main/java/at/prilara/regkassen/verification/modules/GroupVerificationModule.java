/*
 * Base for modules that combine several sub-checks. Subclasses implement doVerify to append
 * sub-results, and afterVerify derives the group state from them. The first non-PASS sub-result
 * sets FAIL and returns without calling the parent's afterVerify. If every sub-result passes, the
 * state becomes PASS. With no sub-results the state is left unchanged. In both of those cases the
 * parent's afterVerify runs.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

public abstract class GroupVerificationModule extends BaseVerificationModule {

    @Override
    protected abstract VerificationResult doVerify(final VerificationResult input);

    @Override
    public VerificationResult afterVerify(final VerificationResult input) {
        for (VerificationResult verificationResult : input.getVerificationResultList()) {
            // Any non-PASS state counts as failure, so a list of PASS then FAIL, or of PASS then
            // any other state, yields FAIL.
            if (verificationResult.getVerificationState() != VerificationState.PASS) {
                // in case of a FAIL state the outer most wrapper has to be set
                // to FAIL as well
                input.setVerificationState(VerificationState.FAIL);
                return input;
            }
        }
        // An empty list never sets PASS; both branches still delegate to the parent.
        if (!input.getVerificationResultList().isEmpty()) {
            input.setVerificationState(VerificationState.PASS);
            return super.afterVerify(input);
        }else{
            return super.afterVerify(input);
        }
    }
}
