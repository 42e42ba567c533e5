/*
 * Narrows the single-receipt check to a company comparison. verifyCompany runs the inherited
 * matchCompanyModule on the company from the database and the company the user entered, and
 * attaches its result to the caller's result. On FAIL it logs the verification as failed and
 * aborts with InternalErrorException. This class answers false when asked whether a result is
 * cached, and its database logging hook has an empty body.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.InternalErrorException;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import java.util.Collection;
import java.util.HashSet;

@VerificationModule(
	inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.AUTH_LEVEL},
	verificationID = VerificationID.RKSVDB,
	version = 1)
public class CompanyMatchModule extends SingleReceiptMainModule {

	@Override
	protected void verifyCompany(VerificationResult result, VerificationProperty hash, VerificationProperty token, VerificationProperty sidFromDb, VerificationProperty sidFromUser)
			throws InternalErrorException {

		//check if company matches with user input
		Collection<VerificationProperty> input = new HashSet<>();
		// The receipt's company from the database against the one the user entered.
		input.add(sidFromDb);
		input.add(sidFromUser);
		// prepareInput wraps both properties as the match module's input; the returned result is
		// attached below as a sub-result of result.
		VerificationResult ret = matchCompanyModule.verifySingle(prepareInput(input));
		result.addVerificationResult(ret);

		// The failed sub-result is already attached before the log call and the exception, so it
		// stays in result for the caller.
		if (ret.getVerificationState() == VerificationState.FAIL) {
			logVerfication(result, hash, token, false);
			throw new InternalErrorException();
		}
	}
	
	@Override
	protected boolean isResultCached(VerificationResult result, VerificationProperty hash) {
		// Returns false for every hash, so no result is reported as cached.
		return false;
	}
	
	// Empty override: this class writes no result or log entries to a database.
	@Override
	protected void logVerificationToDb(VerificationResult result, boolean writeAll, HashSet<VerificationProperty> logEntries) {}
}
