package at.prilara.regkassen.verification.modules.dep;

import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.common.dbinterface.DepBaseCsvOutputStrategy;
import at.prilara.regkassen.verification.common.dbinterface.RegkassenDB;
import at.prilara.regkassen.verification.modules.ReceiptVerificationModule;

/**
 * Checks one receipt of a DEP export: the single receipt check against the registry (result
 * AUTHORITY_DEP_SUB; ReceiptVerificationModule, which logs each result, unless a subclass hands
 * in another), then the DEP checks (result RKSV_DEP_EXPORT) with the values carried over
 * from the previous receipts' results, or the NULL placeholder where there is nothing yet.
 */
public class DepContainerModule {

	private static final String NULL = Placeholder.NULL.name();
	/**
	 * Must be set through initDb before the first receipt is checked.
	 */
	private static RegkassenDB db = null;

	private final ReceiptVerificationModule receiptModule;
	private final DEPVerificationModule depModule = new DEPVerificationModule();

	public DepContainerModule() {
		this(new ReceiptVerificationModule());
	}

	/**
	 * @param receiptModule
	 *            the single receipt check each receipt goes through
	 */
	protected DepContainerModule(ReceiptVerificationModule receiptModule) {
		this.receiptModule = receiptModule;
	}

	public static void initDb(RegkassenDB regkassenDB) {
		db = regkassenDB;
	}

	/**
	 * @param depResult
	 *            the result of the whole DEP check, for AUTH_LEVEL and CASHBOX_ID_INITIAL
	 * @param receipt
	 *            the receipt in JWS compact form
	 * @param turnoverSum
	 *            the turnover of the receipts so far, null before the first one
	 * @return a DEP_RECEIPT result holding both checks, FAIL if one of them failed
	 */
	public VerificationResult verifyContainer(VerificationResult depResult, String receipt, Long turnoverSum, VerificationResult previousDbResult,
			VerificationResult secondPreviousDbResult, VerificationResult previousDepExportResult) {
		VerificationResult container = new VerificationResult();
		container.setVerificationId(VerificationID.DEP_RECEIPT);
		String machineCode;
		try {
			machineCode = CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(receipt);
		} catch (Exception e) {
			machineCode = NULL;
		}

		// single receipt check
		VerificationResult receiptInput = new VerificationResult();
		receiptInput.addInput(VerificationInputOutput.RECEIPT, machineCode);
		receiptInput.addInput(depResult.getInputData(VerificationInputOutput.AUTH_LEVEL));
		VerificationResult dbResult = receiptModule.verifySingle(receiptModule.prepareInput(receiptInput));
		container.addVerificationResult(dbResult);

		// DEP checks: this receipt
		VerificationResult depInput = new VerificationResult();
		depInput.addInput(VerificationInputOutput.RECEIPT, machineCode);
		depInput.addInput(depResult.getInputData(VerificationInputOutput.AUTH_LEVEL));
		VerificationInputOutput[] fromThisReceipt = { VerificationInputOutput.CASHBOX_ID, VerificationInputOutput.SYSTEM_TYPE,
				VerificationInputOutput.RK_SUITE_ID, VerificationInputOutput.TYPE_RECEIPT, VerificationInputOutput.DECRYPTED_TURNOVER_VALUE,
				VerificationInputOutput.TIMEOFRECEIPT, VerificationInputOutput.RECEIPT_SIGNED, VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT };
		for (VerificationInputOutput key : fromThisReceipt) {
			depInput.addInput(key, valueOf(dbResult, key));
		}
		depInput.addInput(VerificationInputOutput.TURNOVER_SUM, turnoverSum == null ? NULL : turnoverSum.toString());

		// the previous receipts
		depInput.addInput(VerificationInputOutput.RECEIPT_PREV, valueOf(previousDbResult, VerificationInputOutput.RECEIPT));
		depInput.addInput(VerificationInputOutput.TYPE_RECEIPT_PREV, valueOf(previousDbResult, VerificationInputOutput.TYPE_RECEIPT));
		depInput.addInput(VerificationInputOutput.SIGNED_PREV, valueOf(previousDbResult, VerificationInputOutput.RECEIPT_SIGNED));
		depInput.addInput(VerificationInputOutput.SIGNED_PENULT, valueOf(secondPreviousDbResult, VerificationInputOutput.RECEIPT_SIGNED));
		carryOver(depInput, previousDepExportResult, VerificationID.DEP_UNIQUE_RECEIPT_ID, VerificationInputOutput.KNOWN_RECEIPT_IDS);
		carryOver(depInput, previousDepExportResult, VerificationID.DEP_TIMEOFRECEIPT_RANGE, VerificationInputOutput.DEP_MIN_TIMEOFRECEIPT);
		carryOver(depInput, previousDepExportResult, VerificationID.DEP_TIMEOFRECEIPT_RANGE, VerificationInputOutput.DEP_MAX_TIMEOFRECEIPT);
		carryOver(depInput, previousDepExportResult, VerificationID.DEP_SIGDEVICE_OUTAGE, VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_MARKER);
		carryOver(depInput, previousDepExportResult, VerificationID.DEP_SIGDEVICE_OUTAGE, VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_REPORTED);
		if (previousDepExportResult == null) {
			// the first receipt takes the DEP phase and the known receipts from the registry
			VerificationResult phaseQuery = new VerificationResult();
			phaseQuery.addInput(VerificationInputOutput.CASHBOX_ID, depInput.getInputData(VerificationInputOutput.CASHBOX_ID).getValue());
			VerificationResult phaseResult = db.getCashboxDepPhase(phaseQuery);
			container.addVerificationResult(phaseResult);
			VerificationResult hashesQuery = new VerificationResult();
			hashesQuery.addInput(phaseResult.getOutputData(VerificationInputOutput.DEP_PHASE));
			VerificationResult hashesResult = db.getAllCachedReceipts(hashesQuery);
			container.addVerificationResult(hashesResult);
			depInput.addInput(VerificationInputOutput.DEP_PHASE, orNull(phaseResult.getOutputData(VerificationInputOutput.DEP_PHASE).getValue()));
			depInput.addInput(VerificationInputOutput.DEP_PHASE_END_DATE, orNull(phaseResult.getOutputData(VerificationInputOutput.DEP_PHASE_END_DATE).getValue()));
			depInput.addInput(VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB, orNull(hashesResult.getOutputData(VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB).getValue()));
		} else {
			depInput.addInput(VerificationInputOutput.DEP_PHASE, orNull(previousDepExportResult.getInputData(VerificationInputOutput.DEP_PHASE).getValue()));
			depInput.addInput(VerificationInputOutput.DEP_PHASE_END_DATE, orNull(previousDepExportResult.getInputData(VerificationInputOutput.DEP_PHASE_END_DATE).getValue()));
			carryOver(depInput, previousDepExportResult, VerificationID.DEP_KNOWN_RECEIPT_HASHES, VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB);
		}
		// the initial values are the first ones known: the DEP check's input, else the first receipt's
		String cashboxIdInitial = depResult.getInputData(VerificationInputOutput.CASHBOX_ID_INITIAL).getValue();
		depInput.addInput(VerificationInputOutput.CASHBOX_ID_INITIAL, cashboxIdInitial != null ? cashboxIdInitial
				: initial(previousDepExportResult, depInput, VerificationInputOutput.CASHBOX_ID_INITIAL, VerificationInputOutput.CASHBOX_ID));
		depInput.addInput(VerificationInputOutput.SYSTEM_TYPE_INITIAL,
				initial(previousDepExportResult, depInput, VerificationInputOutput.SYSTEM_TYPE_INITIAL, VerificationInputOutput.SYSTEM_TYPE));

		VerificationResult depExportResult = depModule.verifySingle(depInput);
		container.addVerificationResult(depExportResult);

		if (depExportResult.getVerificationState() != VerificationState.PASS) {
			container.setVerificationState(VerificationState.FAIL);
			container.setDetailedMessage(depExportResult.getDetailedMsgID(), depExportResult.getDetailedMsgParams());
		} else if (dbResult.getVerificationState() != VerificationState.PASS) {
			container.setVerificationState(VerificationState.FAIL);
			container.setDetailedMessage(dbResult.getDetailedMsgID(), dbResult.getDetailedMsgParams());
		} else {
			container.setVerificationState(VerificationState.PASS);
		}
		return container;
	}

	/**
	 * The value from the result tree, or the NULL placeholder if there is none (or no result).
	 */
	private static String valueOf(VerificationResult result, VerificationInputOutput key) {
		return result == null ? NULL : orNull(DepBaseCsvOutputStrategy.getInputOutputProperty(result, key));
	}

	private static String orNull(String value) {
		return value == null ? NULL : value;
	}

	/**
	 * Takes the output of the previous receipt's step, or, if that step did not run, the value the
	 * previous receipt was given.
	 */
	private static void carryOver(VerificationResult depInput, VerificationResult previousDepExportResult, VerificationID step, VerificationInputOutput key) {
		String value = null;
		if (previousDepExportResult != null) {
			VerificationResult stepResult = previousDepExportResult.getSubResult(step);
			if (stepResult != null) {
				value = stepResult.getOutputData(key).getValue();
			}
			if (value == null) {
				value = previousDepExportResult.getInputData(key).getValue();
			}
		}
		depInput.addInput(key, orNull(value));
	}

	private static String initial(VerificationResult previousDepExportResult, VerificationResult depInput, VerificationInputOutput initialKey,
			VerificationInputOutput key) {
		String value = previousDepExportResult == null ? null : previousDepExportResult.getInputData(initialKey).getValue();
		return value == null || NULL.equals(value) ? depInput.getInputData(key).getValue() : value;
	}
}
