/*
 * Reduces an aggregate module's sub results to one state after its checks ran: the first sub
 * result that is not PASS makes the whole FAIL, and only a non-empty list in which all pass
 * becomes PASS.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * Abstract container implementation that checks modules for pass/fail.
 */
public abstract class AbstractAggregateVerificationModule extends BaseVerificationModule {

    @Override
    public VerificationResult afterVerify(final VerificationResult verificationResult) {
        for (final VerificationResult subResult : verificationResult.getVerificationResultList()) {
            if (subResult.getVerificationState() != VerificationState.PASS) {
                verificationResult.setVerificationState(VerificationState.FAIL);
                return verificationResult;
            }
        }
        // An empty list leaves the state as doVerify set it before the base step runs.
        if (!verificationResult.getVerificationResultList().isEmpty()) {
            verificationResult.setVerificationState(VerificationState.PASS);
        }
        return super.afterVerify(verificationResult);
    }
}
