/*
 * Fails a receipt whose time lies after the DEP phase end date and passes it otherwise. Either
 * input being the NULL placeholder means no limit applies, and the check passes. Both strings are
 * parsed with the inherited DATE_FORMAT. Any throwable raised while reading or parsing turns the
 * result into NOT_EXECUTED with the stack trace attached, instead of propagating.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import org.joda.time.DateTime;

@VerificationModule(
        inputProperties = {VerificationInputOutput.TIMEOFRECEIPT, VerificationInputOutput.DEP_PHASE_END_DATE},
        verificationID = VerificationID.DEP_PHASE_END,
        version = 1
)
public final class ReceiptTimeWithinPhaseEndCheck extends BaseVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult verificationResult) {
        try {
            String receiptTimeStr = verificationResult
                .getInputData(VerificationInputOutput.TIMEOFRECEIPT)
                .getValue();

            String depPhaseEnd = verificationResult
                .getInputData(VerificationInputOutput.DEP_PHASE_END_DATE)
                .getValue();

            // This test runs before parsing so that placeholder values never reach DATE_FORMAT.
            if (Placeholder.NULL.name().equals(depPhaseEnd) || Placeholder.NULL.name().equals(receiptTimeStr)) {
                verificationResult.setVerificationState(VerificationState.PASS);
                return verificationResult;
            }

            DateTime receiptTime = DATE_FORMAT.parseDateTime(receiptTimeStr);
            DateTime phaseEnd = DATE_FORMAT.parseDateTime(depPhaseEnd);
            // The instants are compared strictly: a receipt exactly at the phase end passes, one a
            // second later fails.
            if (receiptTime.toDate().after(phaseEnd.toDate())) {
                verificationResult.setVerificationState(VerificationState.FAIL);
            } else {
                verificationResult.setVerificationState(VerificationState.PASS);
            }
            return verificationResult;
        } catch (Throwable th) {
            verificationResult.setVerificationState(VerificationState.NOT_EXECUTED);
            verificationResult.setStackTrace(Throwables.getStackTraceAsString(th));
            return verificationResult;
        }
    }
}
