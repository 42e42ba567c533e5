/*
 * Works out which kind of receipt a single receipt is by running five rule modules on the same
 * inputs and keeping their results as sub-results. Of the shown rules, standard needs a non-zero
 * tax set while null and start need none, and start needs the chaining value to equal the computed
 * one while null and standard need it to differ. afterVerify then needs exactly one passing rule,
 * maps its verification ID to a receipt type and publishes it as the TYPE_RECEIPT output. On a
 * closed system it may turn a null receipt into a start receipt.
 */
package at.prilara.regkassen.verification.modules.receipttype;

import at.prilara.regkassen.common.SystemType;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.receipttype.rules.NullReceiptModule;
import at.prilara.regkassen.verification.modules.receipttype.rules.ReceiptTypeHelper;
import at.prilara.regkassen.verification.modules.receipttype.rules.StandardReceiptModule;
import at.prilara.regkassen.verification.modules.receipttype.rules.StartReceiptModule;
import at.prilara.regkassen.verification.modules.receipttype.rules.StornoReceiptModule;
import at.prilara.regkassen.verification.modules.receipttype.rules.TrainingReceiptModule;

import java.util.Collection;

@VerificationModule(
		inputProperties = {
				VerificationInputOutput.RECEIPT,
				VerificationInputOutput.DECRYPTED_TURNOVER_VALUE,
				VerificationInputOutput.SYSTEM_TYPE,
				VerificationInputOutput.CAN_ACTIVATE
		},
		verificationID = VerificationID.TYPE_OF_RECEIPT,
		version = 1)

public final class TypeOfReceiptVerificationModule extends BaseVerificationModule {
	
	// Each rule module is created once per instance and reused for every receipt. doVerify runs
	// them in the order start, standard, storno, training, null.
	private final BaseVerificationModule startModule = new StartReceiptModule();
	private final BaseVerificationModule standardModule = new StandardReceiptModule();
	private final BaseVerificationModule stornoModule = new StornoReceiptModule();
	private final BaseVerificationModule nullModule = new NullReceiptModule();
	private final BaseVerificationModule trainingModule = new TrainingReceiptModule();

	@Override
	protected final VerificationResult doVerify(final VerificationResult verificationResult) {

		// Only the values are kept, so each rule receives the full set of input properties,
		// including the ones it does not declare.
		Collection<VerificationProperty> inputProperties = getInputData(verificationResult).values();

		// Each sub-module gets its own prepareInput result built from the same properties. Its
		// verifySingle result is added as a sub-result, which afterVerify reads back through
		// getVerificationResultList.
		verificationResult.addVerificationResult(startModule.verifySingle(prepareInput(inputProperties)));
		verificationResult.addVerificationResult(standardModule.verifySingle(prepareInput(inputProperties)));
		verificationResult.addVerificationResult(stornoModule.verifySingle(prepareInput(inputProperties)));
		verificationResult.addVerificationResult(trainingModule.verifySingle(prepareInput(inputProperties)));
		verificationResult.addVerificationResult(nullModule.verifySingle(prepareInput(inputProperties)));
		
		return verificationResult;
	}

	@Override
	public final VerificationResult afterVerify(final VerificationResult verificationResult) {
		// FAIL is the default and is replaced only in the single-match branch, so both zero
		// matches and several matches leave the overall result failing.
		verificationResult.setVerificationState(VerificationState.FAIL);
		VerificationResult passResult = null;

		int cntPassResults = 0;
		// passResult ends up holding the last passing sub-result, but it is used only when exactly
		// one rule passed.
		for (VerificationResult singleResult : verificationResult.getVerificationResultList()) {
			if (singleResult.getVerificationState() == VerificationState.PASS) {
				passResult = singleResult;
				cntPassResults++;
			}
		}

		// no passing sub module: unknown receipt type; more than one passing sub module: internal error
		if (cntPassResults == 0) {
			verificationResult.setDetailedMessage(I18nDetailedMessageID.TYPEOFRECEIPT_UNKNOWN);
			verificationResult.addOutput(new VerificationProperty(VerificationInputOutput.TYPE_RECEIPT, TypeOfReceipt.UNKNOWN));
		}
		else if(cntPassResults == 1) {
			// The passing rule's verification ID is turned into a type through ReceiptTypeHelper's
			// fixed map, for example TYPE_OF_RECEIPT_NULL to NULL_BELEG.
			verificationResult.addOutput(new VerificationProperty(VerificationInputOutput.TYPE_RECEIPT, ReceiptTypeHelper.getReceiptType(passResult.getVerificationId())));
			
			// check if to be marked as start-beleg
			boolean canActivate = Boolean.parseBoolean(verificationResult.getInputData(VerificationInputOutput.CAN_ACTIVATE).getValue());
			// The type is read back from the output just added, so the checks below see the
			// classified type.
			TypeOfReceipt typeOfReceipt = TypeOfReceipt.valueOf(verificationResult.getOutputData(VerificationInputOutput.TYPE_RECEIPT).getValue());
			boolean isClosedSystem = SystemType.CLOSED.name().equals(verificationResult.getInputData(VerificationInputOutput.SYSTEM_TYPE).getValue());
			boolean isNullBeleg = TypeOfReceipt.NULL_BELEG == typeOfReceipt;
			// All three conditions must hold before the decrypted turnover is parsed. For example,
			// with CAN_ACTIVATE "true", SYSTEM_TYPE "CLOSED", a null receipt and a turnover of
			// "0", a START_BELEG type output and GGS_CHAINED_START "true" are added. With a
			// turnover of "5" the receipt stays a null receipt.
			if (isClosedSystem && isNullBeleg && canActivate) {
				long previousTurnoverCounter = Long.parseLong(verificationResult.getInputData(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE).getValue());
				if (previousTurnoverCounter == 0) {
					verificationResult.addOutput(new VerificationProperty(VerificationInputOutput.TYPE_RECEIPT, TypeOfReceipt.START_BELEG));
					verificationResult.addOutput(new VerificationProperty(VerificationInputOutput.GGS_CHAINED_START, Boolean.toString(true)));
				}
			}
			// PASS is set whether or not the receipt was upgraded to a start receipt.
			verificationResult.setVerificationState(VerificationState.PASS);

		}
		else {
			// Several passing rules mean the rule set is ambiguous for this receipt. No
			// TYPE_RECEIPT output is added in that case.
			verificationResult.setDetailedMessage(I18nDetailedMessageID.TYPEOFRECEIPT_INTERNAL_ERROR);
		}

		return verificationResult;
	}
}
