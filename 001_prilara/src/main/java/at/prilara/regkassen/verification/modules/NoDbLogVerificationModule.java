package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;

import java.util.HashSet;

/**
 * Verification module which verifies a single receipt without logging the result into the database.
 *
 */
public class NoDbLogVerificationModule extends ReceiptVerificationModule {
	/**
	 * Left empty, so no result is ever written to the database and loggedWithDB has no effect.
	 */
	@Override
	protected void logVerificationToDb(VerificationResult mainResult, boolean loggedWithDB,
									   HashSet<VerificationProperty> separatedProps) {
		// results are not logged
	}
}
