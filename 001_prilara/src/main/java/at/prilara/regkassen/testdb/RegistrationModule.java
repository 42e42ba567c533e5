/*
 * Simulates receipt registration for tests: unless the shared mock database flags registration
 * failure, it passes and outputs a verification time and a token. verifySingle in the base class
 * checks that AUTH_LEVEL is present and non-empty before doVerify runs, and turns any exception
 * thrown here into a FAIL result.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.AuthLevel;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * Mock verification module that simulates the registration of a receipt.
 */
@VerificationModule(
		inputProperties = {VerificationInputOutput.AUTH_LEVEL},
		verificationID = VerificationID.DBCALL_VERIFICATION_REGISTERED,
		version = 1)
class RegistrationModule extends BaseVerificationModule {

	// Shared mock state, read on every call for its failRegistration flag only.
	private final MockDBModule mockDBModule;

	RegistrationModule(MockDBModule mockDB) {
		this.mockDBModule = mockDB;
	}

	@Override
	protected VerificationResult doVerify(VerificationResult result) {
		// Failure returns at once, so neither a time nor a token is added as output.
		if (mockDBModule.failRegistration) {
			result.setVerificationState(VerificationState.FAIL);
			return result;
		}
		// time. we add the current time, if there is no timeofverification in the receipt
		VerificationProperty timeOfVerificationInput = result.getInputData(VerificationInputOutput.TIMEOFVERIFICATION);
		// A time already on the receipt is passed through unchanged; otherwise the current time is
		// printed with DATE_FORMAT, which has milliseconds and no zone.
		result.addOutput(timeOfVerificationInput.getValue() == null ? new VerificationProperty(VerificationInputOutput.TIMEOFVERIFICATION, DATE_FORMAT
				.print(System.currentTimeMillis()))
				: timeOfVerificationInput);

		// auth level. if AUTH_LEVEL==DEP set token to null, otherwise generate a random token.
		if (result.getInputData(VerificationInputOutput.AUTH_LEVEL).getValue().equals(AuthLevel.DEP.name())) {
			result.addOutput(VerificationInputOutput.TOKEN, Placeholder.NULL);
		} else {
			// The token is a random int from 0 to 4999999 written in base 26, so it has one to
			// five characters from 0-9 and a-p, since 26^5 is 11881376.
			result.addOutput(VerificationInputOutput.TOKEN, Integer.toString((int) (5000000 * Math.random()), 26));
		}
		result.setVerificationState(VerificationState.PASS);
		return result;
	}
}
