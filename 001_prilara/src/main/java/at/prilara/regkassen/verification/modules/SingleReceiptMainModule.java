/*
 * Verifies a single receipt against the database by calling step helpers inherited from
 * AbstractMainModule in a fixed order: cache lookup, process registration, pre-database checks,
 * SID lookup and company match, cashbox and signature device data, detail signature verification,
 * optional cashbox activation and a final log entry. Hash, token, time of verification and the ids
 * read from the pre-database sub-results are passed on to later steps. This method checks no state
 * between steps; it returns early only on a cache hit or through the catch block.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import java.util.HashSet;

/**
 * Main verification module for Einzelbelege and als Einzelbelege verpackte Start-/Stopbelege,
 * Ausfallbelege.
 *
 */
@VerificationModule(
	inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.SID, VerificationInputOutput.AUTH_LEVEL},
	verificationID = VerificationID.RKSVDB,
	version = 1)
public class SingleReceiptMainModule extends AbstractMainModule {

	/**
	 * detail verification module for single receipts
	 */
	private final ReceiptSignatureVerificationModule detailModule =
			new ReceiptSignatureVerificationModule();

	@Override
	protected VerificationResult doVerify(VerificationResult mainResult) {
		// Start as FAIL so the cache return reports failure unless a step has already set another
		// state; the catch block always reports failure.
		mainResult.setVerificationState(VerificationState.FAIL);


		// Each helper's result replaces subResult; only the values read out of it are kept for
		// later steps.
		VerificationResult subResult = null;
		try {
			VerificationProperty hash = calcHash(mainResult);

			// A cache hit returns before registration, so no process is registered and nothing is
			// logged.
			if (isResultCached(mainResult, hash))
				return mainResult;

			VerificationProperty token;
			subResult = createRegisterVerificationProcess(mainResult);
			// The token and time of verification from registration are passed into every later
			// database step and the log entry.
			token = subResult.getOutputData(VerificationInputOutput.TOKEN);
			VerificationProperty timeOfVerification =
					subResult.getOutputData(VerificationInputOutput.TIMEOFVERIFICATION);

			subResult = createPreDbChecksResult(mainResult, timeOfVerification, hash, token);

			VerificationProperty zdaId, systemType, rkSuiteId, certOrCompanyId, cashboxId,
					timeOfReceipt;
			{//read the values determined by the pre-db checks

				// ZDA id, system type and RK suite id come from the RKSUITE sub-result, the time
				// of receipt from FORMAT_CHECK_TIMEANDDATE, and the other two from top-level
				// outputs of the pre-database checks.
				zdaId =
						subResult.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.ZDA_ID);
				systemType =
						subResult.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.SYSTEM_TYPE);
				rkSuiteId = subResult.getSubResult(VerificationID.RKSUITE)
						.getOutputData(VerificationInputOutput.RK_SUITE_ID);
				certOrCompanyId = subResult
						.getOutputData(VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID);
				cashboxId = subResult.getOutputData(VerificationInputOutput.CASHBOX_ID);
				timeOfReceipt = subResult.getSubResult(VerificationID.FORMAT_CHECK_TIMEANDDATE)
						.getOutputData(VerificationInputOutput.TIMEOFRECEIPT);
			}

			subResult = getSidFromDb(mainResult, token, zdaId, certOrCompanyId, hash);
			VerificationProperty sid = subResult.getOutputData(VerificationInputOutput.SID);
			VerificationProperty sidFromUser;
			sidFromUser = new VerificationProperty(VerificationInputOutput.SID_FROM_USER,
					mainResult.getInputData(VerificationInputOutput.SID).getValue());

			// Nothing from verifyCompany is used here; the next step runs right after it.
			verifyCompany(mainResult, hash, token, sid, sidFromUser);

			VerificationResult aesKeyAndState = getAesKeyAndStateFromDb(mainResult, hash, token, timeOfVerification, cashboxId,
					timeOfReceipt);

			checkCashboxExists(mainResult, aesKeyAndState, hash, token);

			subResult =
					getCertOrPkAndStateFromDb(mainResult, hash, token, timeOfVerification, zdaId, certOrCompanyId,
							cashboxId, timeOfReceipt);

			// The same CAN_ACTIVATE value goes to both prepareEndResult and
			// activateCashboxIfNecessary.
			VerificationProperty canActivate = aesKeyAndState.getOutputData(VerificationInputOutput.CAN_ACTIVATE);
			subResult = prepareEndResult(mainResult, systemType, rkSuiteId, timeOfReceipt, aesKeyAndState,
					subResult, canActivate);

			// Uses the ReceiptSignatureVerificationModule held by this instance for the signature
			// check.
			callDetailVerification(detailModule, mainResult, hash, token, subResult);

			activateCashboxIfNecessary(mainResult, cashboxId, timeOfReceipt, timeOfVerification, sid,
					canActivate);

			logVerfication(mainResult, hash, token, true);
			return mainResult;
		} catch (Throwable any) {

			// Any exception or error ends the run and fails mainResult, even after a step set PASS.
			mainResult.setVerificationState(VerificationState.FAIL);
			return mainResult;
		}

	}

	/**
	 * A failed write turns the main result into FAIL with an internal error whatever writeAll
	 * says; on success the log result is attached only when writeAll is true.
	 */
	@Override
	protected void logVerificationToDb(VerificationResult mainResult, boolean writeAll,
			HashSet<VerificationProperty> logEntries) {
		VerificationResult result;
		// The entries are turned into one input result with the static prepareInput before the
		// write.
		result = db.logVerificationResult(BaseVerificationModule.prepareInput(logEntries));
		if (result.getVerificationState() != VerificationState.PASS) {
			mainResult.setVerificationState(VerificationState.FAIL);
			mainResult.addVerificationResult(result);
			mainResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
			return;
		}
		if (writeAll)
			mainResult.addVerificationResult(result);
	}

}
