/*
 * Verifies a whole DEP export file and streams the per-receipt results to an output folder through
 * DepIO. Once the file has at least one entry, it passes the receipts in order through the
 * container module. Each receipt gets the database results of the two receipts before it, the
 * export result of the previous one and the running turnover sum. Afterwards it records the JSON
 * format outcome, the known-hash check and the list result, writes receipts found only in the
 * database cache, and adds meta info on the first and last receipt.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.InternalErrorException;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.common.dbinterface.DepBaseCsvOutputStrategy;
import at.prilara.regkassen.verification.common.dbinterface.DepIO;
import at.prilara.regkassen.verification.common.dbinterface.DepReceiptIterator;
import at.prilara.regkassen.verification.common.dbinterface.IDepOutputStrategy;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;
import at.prilara.regkassen.verification.modules.dep.DepContainerModule;
import at.prilara.regkassen.verification.modules.dep.fragments.DEPAtLeastOneEntryVerificationModule;
import at.prilara.regkassen.verification.modules.dep.fragments.DEPJsonFormatVerificationModule;
import at.prilara.regkassen.verification.modules.dep.fragments.DEPKnownReceiptHashesVerificationModule;
import at.prilara.regkassen.verification.modules.dep.fragments.DepResultOfListCheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@VerificationModule(
		verificationID = VerificationID.DEP_EXPORT_FILE,
		inputProperties = {VerificationInputOutput.DEP_INPUT_FILE, VerificationInputOutput.DEP_OUTPUT_FOLDER, VerificationInputOutput.AUTH_LEVEL},
		version = 1
)
public class DepExportVerificationModule extends AbstractMainModule {

	// Checks one receipt in the context of earlier ones; its database is handed over by initDb at
	// the start of every run.
	protected final DepContainerModule singleContainerModule = new DepContainerModule();
	protected final BaseVerificationModule basicConstraints = new DEPAtLeastOneEntryVerificationModule();
	protected final BaseVerificationModule jsonFormatModule = new DEPJsonFormatVerificationModule();
	protected final BaseVerificationModule allReceiptHashesInDepModule = new DEPKnownReceiptHashesVerificationModule();
	protected final BaseVerificationModule receiptListModule = new DepResultOfListCheck();
	// Filled with first and last receipt data during the loop; DepPhase is read by
	// addMissingReceipts and the whole map is serialized by addOutputMetaInfo.
	protected final HashMap<String, String> outputMetaInfo = new HashMap<>();
	// Replaced with a new DepIO on every doVerify run and used by all helpers that read or write.
	protected DepIO depIO;
	// Copied into each new DepIO at the start of doVerify, so strategies added later apply only
	// from the next run.
	private List<IDepOutputStrategy> depIoStrategyList = new ArrayList<>();

	@Override
	protected VerificationResult doVerify(VerificationResult verificationResult) {
		// Starts at PASS and is only lowered by failing checks. IO and internal errors set the
		// detailed message and FAIL, since the check was aborted.
		verificationResult.setVerificationState(VerificationState.PASS);
		String depFileName = verificationResult.getInputData(VerificationInputOutput.DEP_INPUT_FILE).getValue();
		String outputFolderPath = verificationResult.getInputData(VerificationInputOutput.DEP_OUTPUT_FOLDER).getValue();
		String initialCashBoxId = verificationResult.getInputData(VerificationInputOutput.CASHBOX_ID_INITIAL).getValue();
		// Called on the class, so the database is set before any receipt reaches the container
		// module.
		DepContainerModule.initDb(db);
		try {
			this.depIO = new DepIO(verificationResult.getInputData(VerificationInputOutput.AUTH_LEVEL).getValue());
			depIO.setCashboxIdInitial(initialCashBoxId);

			depIO.getStrategies().addAll(depIoStrategyList);

			// The writer is opened and the start of the result written before the file is read, so
			// the output exists even when the entry check fails.
			depIO.openWriter(depFileName, outputFolderPath);
			depIO.writeStartOfResult(verificationResult);

			DepReceiptIterator it = depIO.getReceiptIterator(depFileName);
			// This call runs it.init(), which has to happen before the receipt loop uses hasNext
			// and next.
			boolean run = callBasicConstraintsModule(verificationResult, it);
			if (run) {
				depIO.writeStartOfReceiptList();
				// **************** Receipt Loop *********************
				boolean allValid = verifyAllReceiptsInDep(verificationResult, it);
				// ************ End of Receipt Loop *******************
				VerificationResult verificationSubResult = callReceiptListModule(verificationResult, allValid);
				// The end of the list is written before addMissingReceipts, so receipts taken from
				// the database cache follow the list in the output.
				depIO.writeEndOfReceiptList(verificationSubResult);
				addMissingReceipts(verificationResult, verificationSubResult);

				addOutputMetaInfo(verificationResult);
			} else {
				verificationResult.setVerificationState(VerificationState.FAIL);
			}
			depIO.writeEndOfResult(filterResultForIo(verificationResult));
		} catch (IOException ex) {
			// An IO or internal error skips the remaining steps, including writeEndOfResult, and
			// fails the result with the internal message.
			verificationResult.setVerificationState(VerificationState.FAIL);
			verificationResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
		} catch (InternalErrorException ex) {
			verificationResult.setVerificationState(VerificationState.FAIL);
			verificationResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
		} finally {
			depIO.closeReader();
			depIO.closeWriter();
		}
		return verificationResult;
	}

	// Looks up each hash listed as not found in the DEP_ALL_HASHES_FROM_DB sub result in the
	// receipt cache for the run's DEP phase and writes every hit as a missing receipt.
	protected void addMissingReceipts(VerificationResult verificationResult, VerificationResult receiptListResult) {
		final VerificationResult dbHashSubresult = verificationResult.getSubResult(VerificationID.DEP_ALL_HASHES_FROM_DB);
		if (dbHashSubresult == null) {
			return;
		}
		String notFoundHashList = dbHashSubresult.getOutputData(VerificationInputOutput.KNOWN_RECEIPT_HASHES_NOT_FOUND).getValue();
		// Either the NULL placeholder text or a null value means no hash is listed.
		if (Placeholder.NULL.name().equals(notFoundHashList) || notFoundHashList == null) {
			return;
		}
		// Hashes are joined by underscores, so "a1_b2" gives two lookups, a1 then b2.
		String[] notFoundHashArray = notFoundHashList.split("_");

		for (int i = 0; i < notFoundHashArray.length; ++i) {
			String hash = notFoundHashArray[i];
			VerificationResult cachedReceiptQuery = new VerificationResult();
			// DepPhase was stored from the first receipt, so this relies on the receipt loop
			// having run.
			cachedReceiptQuery.addInput(VerificationInputOutput.DEP_PHASE, this.outputMetaInfo.get("DepPhase"));
			cachedReceiptQuery.addInput(VerificationInputOutput.HASH, hash);
			final VerificationResult dbresult = this.db.getCachedReceipt(cachedReceiptQuery);

			if (dbresult.getVerificationState() == VerificationState.PASS) {
				String rksvStringFull = dbresult.getOutputData(VerificationInputOutput.RESULT_FULL).getValue();
				String origin = dbresult.getOutputData(VerificationInputOutput.KNOWN_RECEIPT_ORIGIN).getValue();
				this.depIO.writeMissingReceipt(rksvStringFull, origin);
			}
		}

	}

	protected void addOutputMetaInfo(VerificationResult verificationResult) {
		verificationResult.addOutput(VerificationInputOutput.DEP_OUTPUT_META, RKObjectMapper.stringifyPlain(outputMetaInfo));
	}

	// Checks every receipt the iterator yields and returns false if any receipt's result is FAIL;
	// other non-PASS states leave the return value true.
	protected boolean verifyAllReceiptsInDep(VerificationResult verificationResult, DepReceiptIterator it) throws InternalErrorException, IOException {
		// Stays null until a receipt yields a parsable sum; after that, a receipt without one
		// keeps the last known value.
		Long turnoverSum = null;
		// Counts every entry taken from the iterator, including an invalid one that ends the loop.
		int receiptNumber = 0;
		boolean allValid = true;
		boolean jsonFormatError = false;
		VerificationResult secondPreviousDbResult = null;
		VerificationResult previousDbResult = null;
		VerificationResult dbResult = null;
		VerificationResult previousDepExportResult = null;
		VerificationResult depExportResult = null;
		VerificationResult subResult = null;

		while (it.hasNext()) {
			++receiptNumber;
			// The window shifts before the next receipt is read: for receipt 3, previousDbResult
			// becomes receipt 2's result and secondPreviousDbResult receipt 1's; for receipt 1 all
			// are still null.
			if (previousDbResult != null) {
				secondPreviousDbResult = previousDbResult;
			}
			if (dbResult != null) {
				previousDbResult = dbResult;
			}
			if (depExportResult != null) {
				previousDepExportResult = depExportResult;
			}
			String receipt = it.next();

			// The literal "invalid" from the iterator ends the loop, and the JSON format module
			// gets false with the count reached so far.
			if ("invalid".equals(receipt)) {
				jsonFormatError = true;
				callJsonFormatError(verificationResult, false, receiptNumber);
				break;
			}

			// turnoverSum is null for the first receipt and otherwise the last sum parsed from an
			// earlier receipt.
			subResult = callContainerModule(verificationResult, turnoverSum, secondPreviousDbResult, previousDbResult, previousDepExportResult, receipt);
			if (subResult.getVerificationState() == VerificationState.FAIL) {
				allValid = false;
			}
			// The database result comes from the AUTHORITY_DEP_SUB sub result when present,
			// otherwise from RKSVDB.
			dbResult = subResult.getSubResult(VerificationID.AUTHORITY_DEP_SUB);
			if (dbResult == null) {
				dbResult = subResult.getSubResult(VerificationID.RKSVDB);
			}
			depExportResult = subResult.getSubResult(VerificationID.RKSV_DEP_EXPORT);
			assert (dbResult != null);
			assert (depExportResult != null);
			depIO.writeSingleReceiptResult(filterResultForIo(subResult), receiptNumber);
			if (receiptNumber == 1) {
				this.addFirstReceiptToOutputMeta(subResult);
			}

			// turnover sum of the receipts so far, passed on to the next receipt
			try {
				VerificationResult turnoverResult = depExportResult.getSubResult(VerificationID.DEP_TURNOVER_COMPARE);
				VerificationProperty turnoverSumProperty = turnoverResult.getOutputData(VerificationInputOutput.TURNOVER_SUM);
				String turnoverString = turnoverSumProperty.getValue();
				// For example "1250" becomes 1250; a missing sub result or output, or text that is
				// not a whole number, throws, is caught below and keeps the previous sum.
				turnoverSum = Long.parseLong(turnoverString);
			}
			catch (final Exception e) {
				// no turnover value available
			}
		}

		// After a format break, subResult still belongs to the last receipt that was checked in
		// full; it is null when the first entry already broke off.
		addLastReceiptToOutputMeta(subResult, receiptNumber);
		callReceiptHashesInDepModule(verificationResult, subResult);
		if (!jsonFormatError) {
			callJsonFormatError(verificationResult, true, receiptNumber);
		}
		return allValid;
	}

	// Returns its input unchanged; subclasses may override it to change what doVerify and the loop
	// write out.
	protected VerificationResult filterResultForIo(VerificationResult verificationResult) {
		return verificationResult;
	}

	// The container call takes previousDbResult before secondPreviousDbResult, the reverse of this
	// method's parameter order.
	protected VerificationResult callContainerModule(VerificationResult verificationResult, Long turnoverSum, VerificationResult secondPreviousDbResult, VerificationResult previousDbResult, VerificationResult previousDepExportResult, String receipt) {
		return this.singleContainerModule.verifyContainer(verificationResult, receipt, turnoverSum, previousDbResult, secondPreviousDbResult, previousDepExportResult);
	}

	protected void addFirstReceiptToOutputMeta(VerificationResult subResult) {
		this.outputMetaInfo.put("FirstReceiptTimestamp", DepBaseCsvOutputStrategy.getInputOutputProperty(subResult, VerificationInputOutput.TIMEOFRECEIPT));
		this.outputMetaInfo.put("FirstReceiptId", DepBaseCsvOutputStrategy.getInputOutputProperty(subResult, VerificationInputOutput.RECEIPT_IDENTIFIER));
		this.outputMetaInfo.put("FirstCashboxId", DepBaseCsvOutputStrategy.getInputOutputProperty(subResult, VerificationInputOutput.CASHBOX_ID));
		this.outputMetaInfo.put("DepPhase", DepBaseCsvOutputStrategy.getInputOutputProperty(subResult, VerificationInputOutput.DEP_PHASE));
		this.outputMetaInfo.put("DepPhaseEndDate", DepBaseCsvOutputStrategy.getInputOutputProperty(subResult, VerificationInputOutput.DEP_PHASE_END_DATE));
	}

	// Both last-receipt keys start as "missing" and are overwritten only for a non-null result;
	// for example, two good receipts followed by "invalid" give NumberOfReceipts 3 with the second
	// receipt as the last.
	protected void addLastReceiptToOutputMeta(VerificationResult lastResult, int receiptNumber) {
		this.outputMetaInfo.put("LastReceiptTimestamp", "missing");
		this.outputMetaInfo.put("LastReceiptId", "missing");
		if (lastResult != null) {
			this.outputMetaInfo.put("LastReceiptTimestamp", DepBaseCsvOutputStrategy.getInputOutputProperty(lastResult, VerificationInputOutput.TIMEOFRECEIPT));
			this.outputMetaInfo.put("LastReceiptId", DepBaseCsvOutputStrategy.getInputOutputProperty(lastResult, VerificationInputOutput.RECEIPT_IDENTIFIER));
		}

		this.outputMetaInfo.put("NumberOfReceipts", String.valueOf(receiptNumber));
	}

	// The boolean from it.init() is the only input of the at-least-one-entry module, as "true" or
	// "false"; a FAIL fails the whole result and returns false so doVerify skips the loop.
	protected boolean callBasicConstraintsModule(VerificationResult verificationResult, DepReceiptIterator it) {
		VerificationResult basicConstraintsResult;
		VerificationResult basicConstraintsInput = new VerificationResult();
		boolean atLeastOne = it.init();
		basicConstraintsInput.addInput(VerificationInputOutput.DEP_ATLEAST_ONE_ENTRY, String.valueOf(atLeastOne));
		basicConstraintsResult = basicConstraints.verifySingle(basicConstraintsInput);
		verificationResult.addVerificationResult(basicConstraintsResult);
		if (basicConstraintsResult.getVerificationState() == VerificationState.FAIL) {
			verificationResult.setVerificationState(VerificationState.FAIL);
			return false;
		}
		return true;
	}

	// finished is true after a full loop and false after an invalid entry, and both values are
	// passed as text; both callers ignore the returned flag.
	protected boolean callJsonFormatError(VerificationResult verificationResult, boolean finished, int receiptNumber) {
		VerificationResult containerInput = new VerificationResult();
		containerInput.addInput(VerificationInputOutput.DEP_JSON_FORMAT_VALID, String.valueOf(finished));
		containerInput.addInput(VerificationInputOutput.DEP_JSON_NUMBER_RECEIPTS, String.valueOf(receiptNumber));
		VerificationResult subResult = jsonFormatModule.verifySingle(containerInput);
		verificationResult.addVerificationResult(subResult);
		if (subResult.getVerificationState() == VerificationState.FAIL) {
			verificationResult.setVerificationState(VerificationState.FAIL);
			return false;
		}
		return true;
	}

	// Forwards the known database hashes and the min and max receipt time held by the last
	// receipt's export result; a FAIL fails the whole result.
	protected VerificationResult callReceiptHashesInDepModule(VerificationResult verificationResult, VerificationResult lastReceiptResult) throws InternalErrorException {
		VerificationResult subResult;
		VerificationResult containerInput = new VerificationResult();

		// If there is no last receipt or it has no export sub result, the hash check runs with
		// empty input.
		VerificationResult depExportResult = lastReceiptResult == null ? null : lastReceiptResult.getSubResult(VerificationID.RKSV_DEP_EXPORT);
		if (depExportResult != null) {
			containerInput.addInput(depExportResult.getInputData(VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB));
			containerInput.addInput(depExportResult.getInputData(VerificationInputOutput.DEP_MIN_TIMEOFRECEIPT));
			containerInput.addInput(depExportResult.getInputData(VerificationInputOutput.DEP_MAX_TIMEOFRECEIPT));
		}
		subResult = allReceiptHashesInDepModule.verifySingle(containerInput);
		verificationResult.addVerificationResult(subResult);
		if (subResult.getVerificationState() == VerificationState.FAIL) {
			verificationResult.setVerificationState(VerificationState.FAIL);
		}
		return subResult;
	}

	// The loop's allValid flag is the list check's only input; the result is returned so doVerify
	// can write it at the end of the list.
	protected VerificationResult callReceiptListModule(VerificationResult verificationResult, boolean allValid) {
		VerificationResult subResult;
		VerificationResult containerInput = new VerificationResult();
		containerInput.addInput(VerificationInputOutput.DEP_RESULT_OF_LIST, String.valueOf(allValid));
		subResult = receiptListModule.verifySingle(containerInput);
		verificationResult.addVerificationResult(subResult);
		if (subResult.getVerificationState() == VerificationState.FAIL) {
			verificationResult.setVerificationState(VerificationState.FAIL);
		}
		return subResult;
	}

	// A log write that does not pass fails the whole result with the internal message and attaches
	// the log result; a passing one is attached only when writeAll is set.
	@Override
	protected void logVerificationToDb(final VerificationResult verificationResult, final boolean writeAll, final HashSet<VerificationProperty> logEntries) {
		final VerificationResult loggingResult = db.logVerificationResult(prepareInput(logEntries));
		if (loggingResult.getVerificationState() != VerificationState.PASS) {
			verificationResult.setVerificationState(VerificationState.FAIL);
			verificationResult.addVerificationResult(loggingResult);
			verificationResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
		} else {
			if (writeAll) {
				verificationResult.addVerificationResult(loggingResult);
			}
		}
	}

	public void addDepIoStrategy(IDepOutputStrategy depIoStrategy) {
		this.depIoStrategyList.add(depIoStrategy);
	}



}
