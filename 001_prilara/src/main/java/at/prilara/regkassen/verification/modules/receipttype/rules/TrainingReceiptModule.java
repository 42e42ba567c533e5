/*
 * Binds the training counter type to the TYPE_OF_RECEIPT_TRA check. The comparison with
 * DECRYPTED_TURNOVER_VALUE is done in AbstractTurnoverModule, which receives the type through its
 * constructor.
 */
package at.prilara.regkassen.verification.modules.receipttype.rules;

import at.prilara.regkassen.common.TurnoverCounterType;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;

/**
 * Passes for a receipt whose decoded turnover counter is the training value.
 */
@VerificationModule(
		inputProperties = {
				VerificationInputOutput.RECEIPT,
				VerificationInputOutput.DECRYPTED_TURNOVER_VALUE
		},
		verificationID = VerificationID.TYPE_OF_RECEIPT_TRA,
		version = 1)
public final class TrainingReceiptModule extends AbstractTurnoverModule {

	public TrainingReceiptModule() {
		// Passing another counter type here changes which receipts this verification ID accepts.
		super(TurnoverCounterType.TRA);
	}
}
