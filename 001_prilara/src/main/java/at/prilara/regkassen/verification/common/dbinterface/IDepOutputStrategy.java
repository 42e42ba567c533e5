package at.prilara.regkassen.verification.common.dbinterface;

import at.prilara.regkassen.verification.common.data.VerificationResult;

import java.io.IOException;

/**
 * Receives every event DepIO writes, in the same order, so that a strategy can write its own form
 * of the result. A strategy implements only the events it needs.
 */
public interface IDepOutputStrategy {

	default void openWriter(String depFileName, String outputFolderPath) throws IOException {
	}

	default void writeStartOfResult(VerificationResult verificationResult) throws IOException {
	}

	default void writeStartOfReceiptList() throws IOException {
	}

	default void writeSingleReceiptResult(VerificationResult receiptResult, int receiptNumber) throws IOException {
	}

	default void writeEndOfReceiptList(VerificationResult receiptListResult) throws IOException {
	}

	default void writeMissingReceipt(String rksvStringFull, String origin) {
	}

	default void writeEndOfResult(VerificationResult verificationResult) throws IOException {
	}

	default void closeWriter() {
	}
}
