/*
 * Normalises a receipt's date and time: text that DATE_FORMAT_RECEIPT accepts passes and is
 * printed again as TIMEOFRECEIPT, and any other text fails with the parse error's stack trace kept
 * on the result; neither formatter is declared in this class.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import org.joda.time.DateTime;

/**
 * Checks the receipt's date and time against DATE_FORMAT_RECEIPT and outputs it as TIMEOFRECEIPT in
 * DATE_FORMAT.
 */
@VerificationModule(inputProperties = {
		VerificationInputOutput.RECEIPT_DATE_AND_TIME
}, verificationID = VerificationID.FORMAT_CHECK_TIMEANDDATE, version = 1)
public class FormatTimeFormatVerificationModule extends BaseVerificationModule {

	@Override
	protected VerificationResult doVerify(VerificationResult vres) {
		try {
			DateTime timeOfReceipt = DATE_FORMAT_RECEIPT.parseDateTime(vres.getInputData(VerificationInputOutput.RECEIPT_DATE_AND_TIME).getValue());
			// The parsed instant is printed again in DATE_FORMAT, so later modules get one form
			// whatever spelling the receipt used.
			vres.addOutput(VerificationInputOutput.TIMEOFRECEIPT, DATE_FORMAT.print(timeOfReceipt));
			vres.setVerificationState(VerificationState.PASS);
		} catch (IllegalArgumentException e) {
			// On FAIL the result has no TIMEOFRECEIPT output, since the exception skips the
			// addOutput step.
			vres.setVerificationState(VerificationState.FAIL);
			vres.setStackTrace(Throwables.getStackTraceAsString(e));
		}
		// The incoming result is filled in place and returned.
		return vres;
	}
}
