/*
 * Accepts a value only if it is made of one or more hexadecimal digits in either case, with
 * nothing else.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;

@VerificationModule(inputProperties = {
VerificationInputOutput.HEX_CHARS
}, verificationID = VerificationID.FORMAT_HEX_CHARS, version = 1)

public class FormatHexValidityVerificationModule extends FormatCharacterValidationModule {
	@Override
	public VerificationResult doVerify(VerificationResult vres) {
		// For example 3D0a passes, while an empty string fails for lacking any digit and 0x3D
		// fails on the letter x.
		return checkregexValidity(VerificationInputOutput.HEX_CHARS, vres, "[0-9a-fA-F]+");
	}
}
