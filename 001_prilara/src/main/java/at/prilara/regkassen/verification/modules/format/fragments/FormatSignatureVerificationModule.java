/*
 * Applies the inherited Base64 form check to the SIGNATURE_VALUE input.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;

@VerificationModule(inputProperties = {
		VerificationInputOutput.SIGNATURE_VALUE
}, verificationID = VerificationID.FORMAT_SIGNATURE_BASE64, version = 1)
public class FormatSignatureVerificationModule extends FormatBase64ContraintsVerificationModule {

	public FormatSignatureVerificationModule() {
		// Names SIGNATURE_VALUE as the property the inherited doVerify reads; that doVerify judges
		// only the Base64 form, and the 0 and 0 bounds apply only where checkLengthContraints is
		// called.
		super(VerificationInputOutput.SIGNATURE_VALUE, 0, 0);
	}

}
