/*
 * Recognises a null receipt: every sum tax set is zero, the decrypted turnover counter is neither
 * the storno nor the training value, and the chaining value differs from the computed start value.
 * The zero-sum rule excludes standard receipts, and the chaining rule excludes start receipts,
 * which need the opposite match. The counter itself is not checked for being numeric.
 */
package at.prilara.regkassen.verification.modules.receipttype.rules;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
		inputProperties = {
				VerificationInputOutput.RECEIPT,
				VerificationInputOutput.DECRYPTED_TURNOVER_VALUE
		},
		verificationID = VerificationID.TYPE_OF_RECEIPT_NULL,
		version = 1)
public final class NullReceiptModule extends BaseVerificationModule {

	@Override
	protected final VerificationResult doVerify(final VerificationResult verificationResult) {
		// PASS is set first because each later check only downgrades to FAIL. For example, all tax
		// sums "0,00" gives a count of 0, so the result keeps PASS.
		verificationResult.setVerificationState(VerificationState.PASS);
		String receipt = verificationResult.getInputData(VerificationInputOutput.RECEIPT).getValue();

		if (ReceiptTypeHelper.countNonZeroTaxSets(receipt) > 0) {
			verificationResult.setVerificationState(VerificationState.FAIL);
		}		

		// decrypted turnover counter must not be the storno or training value
		String turnoverCounterDecrypted = verificationResult.getInputData(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE).getValue();
		ReceiptTypeHelper.checkStornoTurnover(turnoverCounterDecrypted, verificationResult, false);
		ReceiptTypeHelper.checkTrainingTurnover(turnoverCounterDecrypted, verificationResult, false);

		// check chaining-value
		RKSuiteIdentifier rkSuiteIdentifier = RKSuiteIdentifier.fromRKString(CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RK_SUITE));
		// With false, a receipt whose chaining value equals the computed start value fails, which
		// keeps start receipts out of this rule.
		ReceiptTypeHelper.checkChainingValue(receipt, verificationResult, rkSuiteIdentifier, false);

		return verificationResult;
	}

}
