/*
 * Decides whether a receipt timestamp lies in a closed period. The receipt time and the earliest
 * bound are parsed with DATE_FORMAT_RECEIPT; the latest bound is parsed with DATE_FORMAT and then
 * extended by one minute. A time equal to either bound, or strictly between them, passes; anything
 * else keeps the initial FAIL.
 */
package at.prilara.regkassen.verification.modules.constraints;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import org.joda.time.DateTime;

@VerificationModule(inputProperties = {VerificationInputOutput.RECEIPT_DATE_AND_TIME, VerificationInputOutput.DATE_EARLIEST, VerificationInputOutput.DATE_LATEST}, verificationID = VerificationID.TIMEOFRECEIPT_WITHIN_PERIOD, version = 1)
public final class TimeWithinPeriodModule extends BaseVerificationModule {

	@Override
	protected final VerificationResult doVerify(final VerificationResult input) {
		// Set first so the outside-period branch can return without touching the state.
		input.setVerificationState(VerificationState.FAIL);

		// An unparsable value makes Joda throw IllegalArgumentException, which is not caught here.
		final DateTime receiptTime = DATE_FORMAT_RECEIPT.parseDateTime(input.getInputData(VerificationInputOutput.RECEIPT_DATE_AND_TIME).getValue());
		final DateTime earliest = DATE_FORMAT_RECEIPT.parseDateTime(input.getInputData(VerificationInputOutput.DATE_EARLIEST).getValue());
		// Example: if latest parses to 10:15:00, it becomes 10:16:00, so a receipt at 10:15:30
		// passes.
		final DateTime latest = DATE_FORMAT.parseDateTime(input.getInputData(VerificationInputOutput.DATE_LATEST).getValue()).plusMinutes(1);

		// isBefore and isAfter are strict, so equality with either bound is tested here to make
		// both ends inclusive.
		if (earliest.isEqual(receiptTime) || latest.isEqual(receiptTime)) {
			input.setVerificationState(VerificationState.PASS);
			return input;
		} else if (earliest.isBefore(receiptTime) && latest.isAfter(receiptTime)) {
			input.setVerificationState(VerificationState.PASS);
			return input;
		} else {
			//not within period
			return input;
		}
	}
}
