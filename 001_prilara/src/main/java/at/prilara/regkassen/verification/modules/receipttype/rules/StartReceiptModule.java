/*
 * Recognises a start receipt: all sum tax sets are zero and the counter is neither the storno nor
 * the training value. The chaining value must equal the value computed from the cashbox ID and the
 * RK suite, and the decrypted turnover counter must be all digits and parse to zero. The chaining
 * requirement is the inverse of the null and standard rules, so those rules cannot also pass.
 */
package at.prilara.regkassen.verification.modules.receipttype.rules;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@VerificationModule(
		inputProperties = {
				VerificationInputOutput.RECEIPT,
				VerificationInputOutput.DECRYPTED_TURNOVER_VALUE
		},
		verificationID = VerificationID.TYPE_OF_RECEIPT_START,
		version = 1)
public final class StartReceiptModule extends BaseVerificationModule {

	// matches() is used with this pattern, so the whole counter must be digits. An empty string or
	// a signed value such as "-0" is therefore rejected.
	private Pattern digitsPattern = Pattern.compile("\\d+");
	
	@Override
	protected final VerificationResult doVerify(final VerificationResult verificationResult) {
		// Starts at PASS, and each failed condition below downgrades it. Nothing sets it back to
		// PASS.
		verificationResult.setVerificationState(VerificationState.PASS);
		String receipt = verificationResult.getInputData(VerificationInputOutput.RECEIPT).getValue();

		if (ReceiptTypeHelper.countNonZeroTaxSets(receipt) > 0) {
			verificationResult.setVerificationState(VerificationState.FAIL);
		}
			
		// check turnover value of start beleg
		String turnoverCounterDecrypted = verificationResult.getInputData(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE).getValue();
		ReceiptTypeHelper.checkStornoTurnover(turnoverCounterDecrypted, verificationResult, false);
		ReceiptTypeHelper.checkTrainingTurnover(turnoverCounterDecrypted, verificationResult, false);

		// for start belege, the chaining-value must equal the one computed from the cashbox-id and the RK suite
		RKSuiteIdentifier rkSuiteIdentifier = RKSuiteIdentifier.fromRKString(CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RK_SUITE));
		// Passing true makes a mismatch fail with CHAINING_VALUE_COUNTER_NEQ.
		ReceiptTypeHelper.checkChainingValue(receipt, verificationResult, rkSuiteIdentifier, true);

		// check if counter of start beleg is numeric
		Matcher matcher = digitsPattern.matcher(turnoverCounterDecrypted);
		// "0000" parses to 0 and passes, while "12" fails with TURNOVER_COUNTER_NONZERO. A digit
		// string too long for a long makes parseLong throw, which is caught below.
		if (matcher.matches()) {
			try {
				long turnoverValueStartBeleg = Long.parseLong(turnoverCounterDecrypted);
				if (turnoverValueStartBeleg != 0) {
					verificationResult.setVerificationState(VerificationState.FAIL);
					verificationResult.setDetailedMessage(I18nDetailedMessageID.TURNOVER_COUNTER_NONZERO);
				}
			}
			catch (Exception e) {
				// An overflowing digit string is reported as not numeric, with the exception's
				// stack trace attached.
				markTurnoverNotNumeric(verificationResult, e);
			}
		}
		else {
			markTurnoverNotNumeric(verificationResult, null);
		}
		
		return verificationResult;
	}

	// Sets FAIL and the not-a-number message. A stack trace is stored only when an exception is
	// passed, so the pattern-mismatch path records none.
	private static void markTurnoverNotNumeric(VerificationResult verificationResult, Exception e) {
		verificationResult.setVerificationState(VerificationState.FAIL);
		verificationResult.setDetailedMessage(I18nDetailedMessageID.TURNOVER_COUNTER_NAN);
		if (e != null) {
			verificationResult.setStackTrace(Throwables.getStackTraceAsString(e));
		}
	}
}
