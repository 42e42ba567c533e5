package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;

/**
 * Checks that the serial number of a closed system has the structure
 * TYPE:ID-KID, where TYPE:ID is one of S: followed by 9 digits, U: followed by
 * 5 to 14 uppercase letters or digits, or G: followed by 13 digits, and KID
 * consists of one or more letters or digits.
 */
@VerificationModule(inputProperties = { VerificationInputOutput.CLOSED_SYSTEM_CID_KID }, verificationID = VerificationID.FORMAT_CLOSED_SYSTEM_SERIAL, version = 1)
public class FormatClosedSystemSerialVerificationModule extends FormatCharacterValidationModule {

	@Override
	public VerificationResult doVerify(VerificationResult vres) {
		// Whole-string match: "S:123456789-K1" passes, but "S:12345678-K1" fails with only 8
		// digits. The U: part allows only uppercase letters, while KID takes either case.
		return checkregexValidity(VerificationInputOutput.CLOSED_SYSTEM_CID_KID, vres,
				("((S:[0-9]{9})|(U:[A-Z0-9]{5,14})|(G:[0-9]{13}))-[a-zA-Z0-9]+"));
	}

}
