/*
 * Writes a CSV report during verification. openWriter creates the file and writes the header row,
 * writeSingleReceiptResult appends one line per receipt, and closeWriter ends the file. The calls
 * must come in that order, because only openWriter sets the writer. Fields are joined with ";",
 * and text values are double-quoted with inner quotes doubled.
 */
package at.prilara.regkassen.verification.common.dbinterface;

import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes one CSV line per receipt into &lt;DEP file name&gt;-receipts.csv in the output folder.
 */
public class DepBaseCsvOutputStrategy implements IDepOutputStrategy {

	private static final String SEPARATOR = ";";
	private Writer writer;

	/**
	 * Searches the result tree depth-first, each result's inputs before its outputs.
	 * 
	 * @return the first value found under the key, or null
	 */
	public static String getInputOutputProperty(VerificationResult result, VerificationInputOutput key) {
		// A value in the result's inputs wins over its outputs, and both win over any sub-result;
		// children are searched in list order, each one's whole subtree before the next child.
		String value = result.getInputData(key).getValue();
		if (value == null) {
			value = result.getOutputData(key).getValue();
		}
		for (VerificationResult subResult : result.getVerificationResultList()) {
			// Stops at the first non-null value, so the remaining children are not visited.
			if (value != null) {
				break;
			}
			value = getInputOutputProperty(subResult, key);
		}
		return value;
	}

	@Override
	public void openWriter(String depFileName, String outputFolderPath) throws IOException {
		// The default open options create the file or truncate an existing one of the same name.
		writer = Files.newBufferedWriter(Paths.get(outputFolderPath, DepIO.baseName(depFileName) + "-receipts.csv"), StandardCharsets.UTF_8);
		writer.write(String.join(SEPARATOR, "receiptNumber", "verificationState", "receiptIdentifier", "timeOfReceipt", "cashboxId",
				"typeOfReceipt", "detailedMessage") + "\n");
	}

	@Override
	public void writeSingleReceiptResult(VerificationResult receiptResult, int receiptNumber) throws IOException {
		String message = receiptResult.getVerificationResultDetailedMessage();
		// Falls back to the name of the message ID's enum constant; with neither present, the
		// column is left empty.
		if (message == null && receiptResult.getDetailedMsgID() != null) {
			message = receiptResult.getDetailedMsgID().name();
		}
		// Receipt number and state are written without quotes; the other four columns go through
		// quote.
		writer.write(String.join(SEPARATOR, String.valueOf(receiptNumber), String.valueOf(receiptResult.getVerificationState()),
				valueOf(receiptResult, VerificationInputOutput.RECEIPT_IDENTIFIER), valueOf(receiptResult, VerificationInputOutput.TIMEOFRECEIPT),
				valueOf(receiptResult, VerificationInputOutput.CASHBOX_ID), valueOf(receiptResult, VerificationInputOutput.TYPE_RECEIPT),
				quote(message)) + "\n");
	}

	@Override
	public void closeWriter() {
		try {
			// Null when openWriter never ran, in which case closing is skipped.
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			// the file stays as far as it was written
		}
	}

	private static String valueOf(VerificationResult result, VerificationInputOutput key) {
		return quote(getInputOutputProperty(result, key));
	}

	private static String quote(String value) {
		// For example, ab"c becomes "ab""c", and null becomes an empty field without quotes.
		return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
