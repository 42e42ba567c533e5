/*
 * Matches the RK_STRING input against a fixed pattern: R, a digit from 1 to 9, a hyphen, two
 * capital letters, then a number from 0 to 999 without leading zeros.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;

@VerificationModule(inputProperties = {
VerificationInputOutput.RK_STRING
}, verificationID = VerificationID.FORMAT_RK_STRING, version = 1)

public class FormatRKStringVerificationModule extends FormatCharacterValidationModule {

	@Override
	protected VerificationResult doVerify(VerificationResult vres) {
		// For example R1-XY0 and R1-XY100 pass, while R1-XY01 and R1-XY1000 fail.
		return checkregexValidity(VerificationInputOutput.RK_STRING, vres, "R[1-9]-[A-Z]{2}(([1-9][0-9]{0,2})|0)");
	}
}
