package at.prilara.regkassen.verification.modules.crypto;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.AbstractAggregateVerificationModule;

/**
 * Aggregated crypto check module.
 */
@VerificationModule(inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.AESKEY, VerificationInputOutput.CERIFICATE_OR_PUBKEY,
		VerificationInputOutput.RK_SUITE_ID, VerificationInputOutput.SYSTEM_TYPE}, verificationID = VerificationID.CRYPTO, version = 1)
public final class CryptoModule extends AbstractAggregateVerificationModule {

	private final TurnoverCounterVerificationModule aesDecryptionModule = new TurnoverCounterVerificationModule();
	private final SignatureVerificationModule signatureCheckModule = new SignatureVerificationModule();

	/**
	 * Runs the check with the certificate or public key first and then the check with the AES key, and adds both results.
	 * 
	 * @param input
	 *            VerificationInputOutput with VerificationProperties RECEIPT, AESKEY, CERIFICATE_OR_PUBKEY, RK_SUITE_ID and SYSTEM_TYPE
	 * @return {@link VerificationResult} with the results of both checks
	 */
	@Override
	public final VerificationResult doVerify(final VerificationResult input) {

		final VerificationProperty rec = input.getInputData(VerificationInputOutput.RECEIPT);
		final VerificationProperty cert = input.getInputData(VerificationInputOutput.CERIFICATE_OR_PUBKEY);
		final VerificationProperty aes = input.getInputData(VerificationInputOutput.AESKEY);
		final VerificationProperty rkSuiteId = input.getInputData(VerificationInputOutput.RK_SUITE_ID);
		final VerificationProperty systemType = input.getInputData(VerificationInputOutput.SYSTEM_TYPE);

		// SignatureVerificationModule gets the certificate or public key, the receipt, the suite
		// ID and the system type, but no AES key.
		final VerificationResult res1 = signatureCheckModule.verifySingle(prepareInput(cert, rec, rkSuiteId, systemType));
		input.addVerificationResult(res1);
		// TurnoverCounterVerificationModule gets the receipt, the AES key and the suite ID, but no
		// system type. It runs whatever the first result was.
		final VerificationResult res2 = aesDecryptionModule.verifySingle(prepareInput(rec, aes, rkSuiteId));
		input.addVerificationResult(res2);
		// This method sets no verification state of its own on input; it only adds the two
		// sub-results.
		return input;
	}
}
