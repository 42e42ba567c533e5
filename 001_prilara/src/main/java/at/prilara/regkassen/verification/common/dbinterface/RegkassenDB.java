package at.prilara.regkassen.verification.common.dbinterface;

import at.prilara.regkassen.verification.common.data.VerificationResult;

/**
 * The registry the verification modules ask. Each call takes a result whose inputs hold the query
 * and answers with a result of its own (ID DBCALL_..., state PASS or FAIL, the answer as outputs).
 */
public interface RegkassenDB {

	VerificationResult registerVerificationProcess(VerificationResult verificationResult);

	VerificationResult getSID(VerificationResult verificationResult);

	VerificationResult getCashboxStatesAndKeys(VerificationResult verificationResult);

	VerificationResult getSigDeviceStatesAndKey(VerificationResult verificationResult);

	VerificationResult activateCashbox(VerificationResult verificationResult);

	VerificationResult logVerificationResult(VerificationResult verificationResult);

	VerificationResult getCachedVerificationResult(VerificationResult verificationResult);

	VerificationResult getCachedReceipt(VerificationResult verificationResult);

	VerificationResult getCashboxDepPhase(VerificationResult verificationResult);

	VerificationResult getAllCachedReceipts(VerificationResult verificationResult);
}
