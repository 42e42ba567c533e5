package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;

import java.util.HashSet;

/**
 * Verification module which verifies a single receipt without logging the result into the database.
 *
 */
@VerificationModule(
	inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.AUTH_LEVEL},
	verificationID = VerificationID.AUTHORITY_DEP_SUB,
	version = 1)
public class NoDbLogVerificationModule extends ReceiptVerificationModule {
	/**
	 * Left empty, so no result is ever written to the database and writeAll has no effect.
	 */
	@Override
	protected void logVerificationToDb(VerificationResult mainResult, boolean writeAll,
									   HashSet<VerificationProperty> logEntries) {
		// results are not logged
	}
}
