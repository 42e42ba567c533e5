/*
 * Answers cashbox activation from a single flag: it fails when failActivation is set on the shared
 * mock and passes otherwise. It declares no inputs, adds no outputs and changes no state.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {},
        verificationID = VerificationID.DBCALL_ACTIVATE_CASHBOX,
        version = 1)
class CashboxActivationModule extends BaseVerificationModule {
    final MockDBModule mockDBModule;

    CashboxActivationModule(MockDBModule mockDBModule) {
        this.mockDBModule = mockDBModule;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult prepared) {
        // failActivation is changed only through setFailActivation on the mock.
        if(mockDBModule.failActivation) {
            prepared.setVerificationState(VerificationState.FAIL);
            return prepared;
        }

        prepared.setVerificationState(VerificationState.PASS);
        return prepared;
    }
}
