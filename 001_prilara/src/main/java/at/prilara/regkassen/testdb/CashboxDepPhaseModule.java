/*
 * Reports a cashbox's DEP phase. DEP_PHASE is always the literal "something" and the result always
 * passes. The phase end date is formatted from the mock's depPhaseEndTime, or is the NULL
 * placeholder when no end time was set.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {},
        verificationID = VerificationID.DBCALL_DEP_PHASE,
        version = 1)
class CashboxDepPhaseModule extends BaseVerificationModule {
    final MockDBModule mockDBModule;

    CashboxDepPhaseModule(MockDBModule mockDBModule) {
        this.mockDBModule = mockDBModule;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult prepared) {
        // KnownReceiptHashesModule and CachedReceiptModule only pass when DEP_PHASE equals exactly
        // this literal.
        prepared.addOutput(VerificationInputOutput.DEP_PHASE, "something");
        if(mockDBModule.depPhaseEndTime != null) {
            // DATE_FORMAT comes from BaseVerificationModule, so the date text follows that shared
            // format.
            prepared.addOutput(VerificationInputOutput.DEP_PHASE_END_DATE, DATE_FORMAT.print(mockDBModule.depPhaseEndTime));
        } else {
            // An unset end time is reported as the NULL placeholder output, not by leaving the
            // output out.
            prepared.addOutput(VerificationInputOutput.DEP_PHASE_END_DATE, Placeholder.NULL);
        }

        prepared.setVerificationState(VerificationState.PASS);
        return prepared;
    }
}
