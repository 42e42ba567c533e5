package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;

/**
 * Checks that the turnover counter field is Base64. Only the encoding is checked, so the encrypted
 * counter as well as the training and storno values pass.
 */
@VerificationModule(inputProperties = {
		VerificationInputOutput.ENCRYPTED_TURN_OVER_VALUE
}, verificationID = VerificationID.FORMAT_TURNOVER_BASE64, version = 1)
public class FormatTurnoverVerificationModule extends FormatBase64ContraintsVerificationModule {

	public FormatTurnoverVerificationModule() {
		super(VerificationInputOutput.ENCRYPTED_TURN_OVER_VALUE, 0, 0);
	}

}
