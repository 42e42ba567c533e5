package at.prilara.regkassen.verification.common.dbinterface;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams the receipts of a DEP export, {"Belege-Gruppe":[{..., "Belege-kompakt":["JWS", ...]}, ...]},
 * one at a time. Where the JSON breaks off, next() gives "invalid" once and the iteration ends.
 */
public class DepReceiptIterator {

	private static final String INVALID = "invalid";
	private static final String RECEIPT_LIST = "Belege-kompakt";

	private final JsonParser parser;
	private boolean inReceiptList = false;
	/**
	 * The receipt read ahead; null at the end of the file.
	 */
	private String nextReceipt;

	public DepReceiptIterator(InputStream in) throws IOException {
		this.parser = new JsonFactory().createParser(in);
	}

	/**
	 * Reads up to the first receipt. Must be called once before hasNext and next.
	 * 
	 * @return true if the DEP holds at least one receipt
	 */
	public boolean init() {
		readAhead();
		return nextReceipt != null && !INVALID.equals(nextReceipt);
	}

	public boolean hasNext() {
		return nextReceipt != null;
	}

	public String next() {
		String receipt = nextReceipt;
		readAhead();
		return receipt;
	}

	public void close() throws IOException {
		parser.close();
	}

	private void readAhead() {
		if (INVALID.equals(nextReceipt)) {
			nextReceipt = null;
			return;
		}
		try {
			JsonToken token;
			while ((token = parser.nextToken()) != null) {
				if (inReceiptList) {
					if (token == JsonToken.VALUE_STRING) {
						nextReceipt = parser.getText();
						return;
					}
					if (token != JsonToken.END_ARRAY) {
						nextReceipt = INVALID;
						return;
					}
					inReceiptList = false;
				} else if (token == JsonToken.FIELD_NAME && RECEIPT_LIST.equals(parser.currentName())) {
					if (parser.nextToken() != JsonToken.START_ARRAY) {
						nextReceipt = INVALID;
						return;
					}
					inReceiptList = true;
				}
			}
			nextReceipt = null;
		} catch (IOException e) {
			nextReceipt = INVALID;
		}
	}
}
