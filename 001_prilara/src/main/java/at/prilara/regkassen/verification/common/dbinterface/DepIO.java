package at.prilara.regkassen.verification.common.dbinterface;

import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a DEP export and writes the result of its verification into the output folder as one JSON
 * document, &lt;DEP file name&gt;-result.json, part by part as the calls come. Every call is handed on
 * to the registered strategies.
 */
public class DepIO {

	private final String authLevel;
	private String cashboxIdInitial;
	private final List<IDepOutputStrategy> strategies = new ArrayList<>();
	private DepReceiptIterator reader;
	private Writer writer;
	private boolean missingReceiptsOpen = false;

	public DepIO(String authLevel) {
		this.authLevel = authLevel;
	}

	public void setCashboxIdInitial(String cashboxIdInitial) {
		this.cashboxIdInitial = cashboxIdInitial;
	}

	/**
	 * The live list; strategies added to it receive all later calls.
	 */
	public List<IDepOutputStrategy> getStrategies() {
		return strategies;
	}

	public DepReceiptIterator getReceiptIterator(String depFileName) throws IOException {
		reader = new DepReceiptIterator(new FileInputStream(depFileName));
		return reader;
	}

	public void openWriter(String depFileName, String outputFolderPath) throws IOException {
		Path resultFile = Paths.get(outputFolderPath, baseName(depFileName) + "-result.json");
		writer = Files.newBufferedWriter(resultFile, StandardCharsets.UTF_8);
		for (IDepOutputStrategy strategy : strategies) {
			strategy.openWriter(depFileName, outputFolderPath);
		}
	}

	public void writeStartOfResult(VerificationResult verificationResult) throws IOException {
		writer.write("{\n\"verificationStart\": " + RKObjectMapper.stringify(verificationResult));
		for (IDepOutputStrategy strategy : strategies) {
			strategy.writeStartOfResult(verificationResult);
		}
	}

	public void writeStartOfReceiptList() throws IOException {
		writer.write(",\n\"receipts\": [");
		for (IDepOutputStrategy strategy : strategies) {
			strategy.writeStartOfReceiptList();
		}
	}

	public void writeSingleReceiptResult(VerificationResult receiptResult, int receiptNumber) throws IOException {
		writer.write((receiptNumber > 1 ? ",\n" : "\n") + "{\"receiptNumber\": " + receiptNumber + ", \"result\": "
				+ RKObjectMapper.stringify(receiptResult) + "}");
		writer.flush();
		for (IDepOutputStrategy strategy : strategies) {
			strategy.writeSingleReceiptResult(receiptResult, receiptNumber);
		}
	}

	public void writeEndOfReceiptList(VerificationResult receiptListResult) throws IOException {
		writer.write("\n],\n\"receiptListResult\": " + RKObjectMapper.stringify(receiptListResult));
		for (IDepOutputStrategy strategy : strategies) {
			strategy.writeEndOfReceiptList(receiptListResult);
		}
	}

	/**
	 * A receipt the registry knows but the DEP lacks. The callers go on without an IOException, so
	 * a failed write shows only in the incomplete result file.
	 */
	public void writeMissingReceipt(String rksvStringFull, String origin) {
		Map<String, String> missingReceipt = new LinkedHashMap<>();
		missingReceipt.put("origin", origin);
		missingReceipt.put("receipt", rksvStringFull);
		try {
			writer.write((missingReceiptsOpen ? ",\n" : ",\n\"missingReceipts\": [\n") + RKObjectMapper.stringifyPlain(missingReceipt));
		} catch (IOException e) {
			// left incomplete, see above
		}
		missingReceiptsOpen = true;
		for (IDepOutputStrategy strategy : strategies) {
			strategy.writeMissingReceipt(rksvStringFull, origin);
		}
	}

	public void writeEndOfResult(VerificationResult verificationResult) throws IOException {
		writer.write((missingReceiptsOpen ? "\n]" : "") + ",\n\"verificationResult\": " + RKObjectMapper.stringify(verificationResult) + "\n}\n");
		missingReceiptsOpen = false;
		for (IDepOutputStrategy strategy : strategies) {
			strategy.writeEndOfResult(verificationResult);
		}
	}

	public void closeReader() {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
			// nothing left to read
		}
	}

	public void closeWriter() {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			// the result file stays as far as it was written
		}
		for (IDepOutputStrategy strategy : strategies) {
			strategy.closeWriter();
		}
	}

	/**
	 * "dir/dep-export.json" gives "dep-export".
	 */
	static String baseName(String depFileName) {
		String name = Paths.get(depFileName).getFileName().toString();
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}
}
