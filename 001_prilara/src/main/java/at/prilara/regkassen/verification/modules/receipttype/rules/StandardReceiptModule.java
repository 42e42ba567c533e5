/*
 * Recognises a standard receipt, which needs at least one sum tax set that is not "0.00" or
 * "0,00". Its decrypted counter must not be the storno or training value, and its chaining value
 * must differ from the computed start value. The tax-set rule is the inverse of the null and start
 * rules, so a receipt cannot pass this rule together with either of them.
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
		verificationID = VerificationID.TYPE_OF_RECEIPT_STANDARD,
		version = 1)
public final class StandardReceiptModule extends BaseVerificationModule {

	@Override
	protected final VerificationResult doVerify(final VerificationResult verificationResult) {
		String receipt = verificationResult.getInputData(VerificationInputOutput.RECEIPT).getValue();
		// FAIL is the default here, unlike the null and start rules, because passing needs
		// evidence of turnover. For example, a normal tax sum of "10,00" makes the count 1, and
		// the result becomes PASS.
		verificationResult.setVerificationState(VerificationState.FAIL);

		if (ReceiptTypeHelper.countNonZeroTaxSets(receipt) > 0) {
			verificationResult.setVerificationState(VerificationState.PASS);
		}
		
		String turnoverCounterDecrypted = verificationResult.getInputData(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE).getValue();
		// These checks run even when the tax-set test already failed. They can only keep or set
		// FAIL, and each may overwrite the detailed message.
		ReceiptTypeHelper.checkStornoTurnover(turnoverCounterDecrypted, verificationResult, false);
		ReceiptTypeHelper.checkTrainingTurnover(turnoverCounterDecrypted, verificationResult, false);

		RKSuiteIdentifier rkSuiteIdentifier = RKSuiteIdentifier.fromRKString(CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RK_SUITE));
		ReceiptTypeHelper.checkChainingValue(receipt, verificationResult, rkSuiteIdentifier, false);

		return verificationResult;
	}
}
