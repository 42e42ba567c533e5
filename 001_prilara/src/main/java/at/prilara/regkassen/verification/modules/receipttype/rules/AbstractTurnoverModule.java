/*
 * A reusable rule for receipts that are identified by their turnover counter alone. It passes only
 * when the decrypted counter exactly equals the decoded value of the counter type supplied by the
 * subclass, and the previous-receipt chaining value differs from the one computed for a start
 * receipt.
 */
package at.prilara.regkassen.verification.modules.receipttype.rules;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.TurnoverCounterType;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

public abstract class AbstractTurnoverModule extends BaseVerificationModule {

	private final TurnoverCounterType counterType;
	
	public AbstractTurnoverModule(TurnoverCounterType counterType) {
		this.counterType = counterType;
	}
	
	@Override
	protected VerificationResult doVerify(final VerificationResult verificationResult) {
		String receipt = verificationResult.getInputData(VerificationInputOutput.RECEIPT).getValue();
		String turnoverCounterDecrypted = verificationResult.getInputData(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE).getValue();
		// PASS is set first because the helper checks only ever downgrade to FAIL. If both checks
		// fail, the chaining check's message is the one left.
		verificationResult.setVerificationState(VerificationState.PASS);

		// decrypted turnover counter must equal the value of the counter type
		ReceiptTypeHelper.checkTurnoverCounter(turnoverCounterDecrypted, verificationResult, this.counterType, true);

		// check chaining-value
		RKSuiteIdentifier rkSuiteIdentifier = RKSuiteIdentifier.fromRKString(CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RK_SUITE));
		// With false, a chaining value equal to the computed start value fails, so start receipts
		// never pass this rule.
		ReceiptTypeHelper.checkChainingValue(receipt, verificationResult, rkSuiteIdentifier, false);

		return verificationResult;
	}

}
