/*
 * Checks the BASE64_CHARS input against the standard Base64 alphabet. The pattern matching itself
 * is left to checkregexValidity of FormatCharacterValidationModule, and the result carries
 * FORMAT_BASE64_CHARS.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;

@VerificationModule(inputProperties = {
VerificationInputOutput.BASE64_CHARS
}, verificationID = VerificationID.FORMAT_BASE64_CHARS, version = 1)
public class FormatBase64ValidityVerificationModule extends FormatCharacterValidationModule {
	// The + needs at least one alphabet character, so an empty value does not match.
	@Override
	public VerificationResult doVerify(VerificationResult vres) {
		// Characters of the standard Base64 alphabet, with at most two padding characters at the end.
		return checkregexValidity(VerificationInputOutput.BASE64_CHARS, vres, "[A-Za-z0-9+/]+={0,2}");
	}
}
