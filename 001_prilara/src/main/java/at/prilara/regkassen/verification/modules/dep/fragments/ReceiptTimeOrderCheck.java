/*
 * Checks that a receipt's time is not earlier than the previous receipt's time, parsing both
 * inputs with the inherited DATE_FORMAT_RECEIPT formatter. Equal times pass; only a previous time
 * strictly after the current one fails.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import org.joda.time.DateTime;

@VerificationModule(
        inputProperties = {VerificationInputOutput.TIMEOFRECEIPT, VerificationInputOutput.TIMEOFRECEIPT_PREV},
        verificationID = VerificationID.DEP_TIMEOFRECEIPT_ORDER,
        version = 1
)
public final class ReceiptTimeOrderCheck extends BaseVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult verificationResult) {

        VerificationProperty current = verificationResult.getInputData(VerificationInputOutput.TIMEOFRECEIPT);
        VerificationProperty previous = verificationResult.getInputData(VerificationInputOutput.TIMEOFRECEIPT_PREV);

        // Joda's parseDateTime throws IllegalArgumentException for text the formatter cannot
        // parse, and nothing here catches it, so it leaves doVerify.
        DateTime previousTime = parseReceiptTime(previous);
        DateTime currentTime = parseReceiptTime(current);

        // isAfter is strict: previous 10:00:05 with current 10:00:00 fails, while both at 10:00:00
        // passes.
        if (previousTime.isAfter(currentTime)) {
            verificationResult.setVerificationState(VerificationState.FAIL);
        } else {
            verificationResult.setVerificationState(VerificationState.PASS);
        }

        return verificationResult;
    }

    // Parses the property's raw text with DATE_FORMAT_RECEIPT, inherited from
    // BaseVerificationModule, not with DATE_FORMAT as the other time checks do.
    private static DateTime parseReceiptTime(VerificationProperty vProp) {
        return DATE_FORMAT_RECEIPT.parseDateTime(vProp.getValue());
    }
}
