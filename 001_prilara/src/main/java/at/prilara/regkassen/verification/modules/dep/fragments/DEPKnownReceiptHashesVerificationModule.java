/*
 * Collects every database receipt-hash entry whose receipt date lies within the
 * DEP_MIN_TIMEOFRECEIPT and DEP_MAX_TIMEOFRECEIPT bounds. It writes them, joined by underscores,
 * under KNOWN_RECEIPT_HASHES_NOT_FOUND and fails when there is at least one. The
 * underscore-separated input list is split with Guava and filtered through
 * ReceiptHashDateRangeFilter; an empty result passes.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.util.Date;

@VerificationModule(
        inputProperties = {VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB, VerificationInputOutput.DEP_MIN_TIMEOFRECEIPT, VerificationInputOutput.DEP_MAX_TIMEOFRECEIPT},
        verificationID = VerificationID.DEP_ALL_HASHES_FROM_DB,
        version = 1
)
public final class DEPKnownReceiptHashesVerificationModule extends BaseVerificationModule {

	@Override
	protected final VerificationResult doVerify(VerificationResult result) {
		Iterable<String> illegalHashes;
		try {          
			String receiptHashesStr = result.getInputData(VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB).getValue();
			
			// Splitting the empty string yields a single empty element, which the filter drops. A
			// NULL database value therefore passes with no hashes reported.
			if(receiptHashesStr.equals(Placeholder.NULL.name())) { receiptHashesStr = ""; }
			
			final Iterable<String> receiptHashes      = Splitter.on("_").split(receiptHashesStr);
			
			final String minTimeOfReceptionStr = result.getInputData(VerificationInputOutput.DEP_MIN_TIMEOFRECEIPT).getValue();
			final String maxTimeOfReceptionStr = result.getInputData(VerificationInputOutput.DEP_MAX_TIMEOFRECEIPT).getValue();
			
			// A bound that DATE_FORMAT cannot parse throws and lands in the catch below, which
			// fails and records the stack trace.
			final Date minTimeOfReception = DATE_FORMAT.parseDateTime(minTimeOfReceptionStr).toDate();
			final Date maxTimeOfReception = DATE_FORMAT.parseDateTime(maxTimeOfReceptionStr).toDate();

			// keep the hashes whose receipt date falls into the time range of the file; the filter is evaluated lazily
			illegalHashes = Iterables.filter(receiptHashes, new ReceiptHashDateRangeFilter(this, minTimeOfReception, maxTimeOfReception));
		} catch(Throwable ex) {
			result.setVerificationState(VerificationState.FAIL);
			result.setStackTrace(Throwables.getStackTraceAsString(ex));
			return result;
		}

		result.addOutput(VerificationInputOutput.KNOWN_RECEIPT_HASHES_NOT_FOUND, Placeholder.NULL.name());
		// Each walk over the lazy view reruns the filter: hasNext tests entries up to the first
		// match, and the join walks the whole list again.
		if(illegalHashes.iterator().hasNext()) {
			result.addOutput(VerificationInputOutput.KNOWN_RECEIPT_HASHES_NOT_FOUND,
					Joiner.on("_").join(illegalHashes));

			result.setVerificationState(VerificationState.FAIL);
			return result;
		}
		else {
			result.setVerificationState(VerificationState.PASS);
		}
		return result;
	}

}
