/*
 * Tracks outages of the signature device from receipt to receipt and fails when an unreported
 * outage runs past 48 hours. Each run reads the device state at receipt time, the stored outage
 * start marker, the receipt time and the signed and reported flags. It then writes the marker and
 * reported flag back as outputs so the next run continues from them. clearOutage ends tracking,
 * recordOutage carries a start time forward, failOutageResult fails and marks the outage reported,
 * and passResult only sets PASS.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.SigDeviceState;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import org.joda.time.DateTime;

@VerificationModule(
        inputProperties = {VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT, VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_MARKER, VerificationInputOutput.TIMEOFRECEIPT},
        verificationID = VerificationID.DEP_SIGDEVICE_OUTAGE,
        version = 1
)
public final class SigDeviceOutageCheck extends BaseVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult verificationResult) {
        //Input Data
        String sigDeviceStateStr = verificationResult
            .getInputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT)
            .getValue();

        // The NULL placeholder counts as AUSFALL; any other text must exactly match a
        // SigDeviceState constant name or valueOf throws IllegalArgumentException, so
        // sigDeviceState is never null.
        SigDeviceState sigDeviceState = (Placeholder.NULL.name().equals(sigDeviceStateStr)
            ? SigDeviceState.AUSFALL
            : SigDeviceState.valueOf(sigDeviceStateStr));

        // Null means no outage is being tracked; otherwise this is when the running outage
        // started.
        DateTime lastOutageStart = verificationResult.hasPlaceholderNullInput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_MARKER)
            ? null
            : DATE_FORMAT.parseDateTime(verificationResult
            .getInputData(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_MARKER)
            .getValue());

        DateTime receiptTime = verificationResult.hasPlaceholderNullInput(VerificationInputOutput.TIMEOFRECEIPT)
            ? null
            : DATE_FORMAT.parseDateTime(verificationResult
            .getInputData(VerificationInputOutput.TIMEOFRECEIPT)
            .getValue());

        // receiptSigned holds only when RECEIPT_SIGNED is present and parses as true.
        boolean receiptSigned = !verificationResult.hasPlaceholderNullInput(VerificationInputOutput.RECEIPT_SIGNED)
            && Boolean.parseBoolean(verificationResult
            .getInputData(VerificationInputOutput.RECEIPT_SIGNED)
            .getValue());

        // Once the outage is reported, the 48-hour limit below no longer applies.
        boolean reported = !verificationResult.hasPlaceholderNullInput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_REPORTED)
            && Boolean.parseBoolean(verificationResult
            .getInputData(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_REPORTED)
            .getValue());
        //Input Data End

        if (receiptTime == null && sigDeviceState == SigDeviceState.AUSFALL && lastOutageStart == null) {
            // With no receipt time, an AUSFALL or NULL state and no marker there is nothing to
            // track, so tracking is reset and the check passes.
            return passResult(clearOutage(verificationResult));
        } else if (receiptTime != null && sigDeviceState != null) {
            boolean inBetrieb = sigDeviceState == SigDeviceState.IN_BETRIEB;
            // A signed receipt ends any tracked outage, whatever the device state.
            if (receiptSigned) {
                return passResult(clearOutage(verificationResult));
            } else if (inBetrieb) {
                if (lastOutageStart != null) {
                    if (!reported){
                        // The limit is strict: a marker at 10:00 lets unsigned receipts pass up to
                        // 10:00 two days later, and one at 10:01 fails.
                        if (receiptTime.isAfter(lastOutageStart.plusHours(48))) {
                            return failOutageResult(verificationResult);
                        } else {
                            // The original start is written back unchanged, so the 48 hours count
                            // from the first unsigned receipt, not the latest.
                            return passResult(recordOutage(verificationResult, lastOutageStart, false));
                        }
                    } else {
                        // A reported outage is carried forward with no time limit.
                        return passResult(recordOutage(verificationResult, lastOutageStart, true));
                    }
                } else {
                    // First unsigned receipt with no marker: its own time becomes the outage
                    // start, which begins unreported.
                    verificationResult.addOutput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_MARKER, DATE_FORMAT.print(receiptTime.toDate().getTime()));
                    verificationResult.addOutput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_REPORTED, Boolean.FALSE.toString());
                    return passResult(verificationResult);
                }
            } else {
                // An unsigned receipt in any state other than IN_BETRIEB clears tracking and
                // passes.
                return passResult(clearOutage(verificationResult));
            }
        } else {
            // Reached only when the receipt time is the placeholder while a marker exists or the
            // state is not AUSFALL.
            return failOutageResult(verificationResult);
        }
    }

    // Resets tracking: the marker becomes the NULL placeholder and reported becomes false.
    private static VerificationResult clearOutage(VerificationResult verificationResult) {
        verificationResult.addOutput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_MARKER, Placeholder.NULL);
        verificationResult.addOutput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_REPORTED, Boolean.FALSE.toString());
        return verificationResult;
    }

    // Writes the start time back as the marker, printed with DATE_FORMAT from its milliseconds,
    // together with the reported flag.
    private static VerificationResult recordOutage(VerificationResult verificationResult, DateTime outageStartDate, boolean reported) {
        verificationResult.addOutput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_MARKER, DATE_FORMAT.print(outageStartDate.getMillis()));
        verificationResult.addOutput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_REPORTED, Boolean.toString(reported));
        return verificationResult;
    }

    private static VerificationResult passResult(VerificationResult verificationResult) {
        verificationResult.setVerificationState(VerificationState.PASS);
        return verificationResult;
    }

    // Fails the receipt and, unlike clearOutage, sets reported to true while dropping the marker.
    private static VerificationResult failOutageResult(VerificationResult verificationResult) {
        verificationResult.setVerificationState(VerificationState.FAIL);
        verificationResult.addOutput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_MARKER, Placeholder.NULL);
        verificationResult.addOutput(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_REPORTED, Boolean.TRUE.toString());
        return verificationResult;
    }
}
