/*
 * Command-line check of a DEP export. It parses the flags, loads the cryptographic material
 * container, and installs a registry built from that container as the database of
 * AbstractMainModule. It then hands the export to PrueftoolDEPEntryPoint, with output strategies
 * chosen by -f and -v. Problems with the arguments or files print a message and return instead of
 * exiting.
 */
package at.prilara.regkassen.verification.cmdline;

import at.prilara.regkassen.core.base.cashboxsimulation.CertificateOrPublicKeyContainer;
import at.prilara.regkassen.core.base.cashboxsimulation.CryptographicMaterialContainer;
import at.prilara.regkassen.testdb.MockDBModule;
import at.prilara.regkassen.testdb.TestDB;
import at.prilara.regkassen.verification.common.data.AuthLevel;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.dbinterface.DepBaseCsvOutputStrategy;
import at.prilara.regkassen.verification.common.dbinterface.IDepOutputStrategy;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;
import at.prilara.regkassen.verification.modules.AbstractMainModule;
import at.prilara.regkassen.verification.modules.entrypoint.PrueftoolDEPEntryPoint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Checks a DEP export with the cryptographic material container of its cash box (AUTH_LEVEL
 * PRUEFTOOL_DEP, against MockDBModule) and writes the result into the output folder. main returns
 * normally in every case, since it is also called in-process.
 */
public class CheckDEPExportFormat {

	/**
	 * Printed for an unknown flag, for a value flag given as the last argument, or when -i, -c or
	 * -o is missing.
	 */
	private static final String USAGE = "usage: CheckDEPExportFormat [-v] [-f] -i <DEP export> -c <cryptographic material container> -o <output folder>\n"
			+ "  -i  the DEP export to check\n"
			+ "  -c  the cryptographic material container (AES key, certificates or public keys)\n"
			+ "  -o  the folder the result is written into\n"
			+ "  -f  also write one CSV line per receipt into the output folder\n"
			+ "  -v  print each receipt's result and the overall result";

	public static void main(String[] args) {
		boolean verbose = false;
		boolean csv = false;
		String depFile = null;
		String containerFile = null;
		String outputFolder = null;
		// Value flags consume the next argument, and a flag given twice keeps its last value; a
		// value flag with nothing after it falls to the else branch.
		for (int i = 0; i < args.length; i++) {
			if ("-v".equals(args[i])) {
				verbose = true;
			} else if ("-f".equals(args[i])) {
				csv = true;
			} else if ("-i".equals(args[i]) && i + 1 < args.length) {
				depFile = args[++i];
			} else if ("-c".equals(args[i]) && i + 1 < args.length) {
				containerFile = args[++i];
			} else if ("-o".equals(args[i]) && i + 1 < args.length) {
				outputFolder = args[++i];
			} else {
				System.out.println(USAGE);
				return;
			}
		}
		if (depFile == null || containerFile == null || outputFolder == null) {
			System.out.println(USAGE);
			return;
		}
		// Only the DEP export is checked in advance; an unreadable container shows up as an
		// IOException below.
		if (!Files.isReadable(Paths.get(depFile))) {
			System.out.println("Cannot read the DEP export " + depFile);
			return;
		}
		final CryptographicMaterialContainer container;
		// Creating the output folder shares this try, so one message covers both failures; an
		// existing folder is no error for createDirectories.
		try (InputStream in = new FileInputStream(containerFile)) {
			container = RKObjectMapper.load(in, CryptographicMaterialContainer.class);
			Files.createDirectories(Paths.get(outputFolder));
		} catch (IOException e) {
			System.out.println("Cannot read " + containerFile + " or create " + outputFolder + ": " + e);
			return;
		}

		// Installed before the entry point is built and the verification runs.
		AbstractMainModule.setDB(registry(container));

		PrueftoolDEPEntryPoint entryPoint = new PrueftoolDEPEntryPoint();
		// -f adds the writer that creates <DEP name>-receipts.csv in the output folder.
		if (csv) {
			entryPoint.addDepIoStrategy(new DepBaseCsvOutputStrategy());
		}
		if (verbose) {
			// Only writeSingleReceiptResult is overridden, so IDepOutputStrategy must provide
			// default bodies for its other methods.
			entryPoint.addDepIoStrategy(new IDepOutputStrategy() {
				@Override
				public void writeSingleReceiptResult(VerificationResult receiptResult, int receiptNumber) {
					// The receipt ID is searched for anywhere in the receipt's result tree; if
					// none is found, string concatenation prints "null".
					System.out.println("Receipt " + receiptNumber + " ("
							+ DepBaseCsvOutputStrategy.getInputOutputProperty(receiptResult, VerificationInputOutput.RECEIPT_IDENTIFIER) + "): "
							+ receiptResult.getVerificationState() + message(receiptResult));
				}
			});
		}
		VerificationResult input = new VerificationResult();
		input.addInput(VerificationInputOutput.DEP_INPUT_FILE, depFile);
		input.addInput(VerificationInputOutput.DEP_OUTPUT_FOLDER, outputFolder);
		// Passed as the enum's name, as text like the other inputs.
		input.addInput(VerificationInputOutput.AUTH_LEVEL, AuthLevel.PRUEFTOOL_DEP.name());
		VerificationResult result = entryPoint.verifySingle(input);
		// Without -v, nothing about the outcome is printed here.
		if (verbose) {
			// Lists only the direct sub-results, not their children.
			for (VerificationResult subResult : result.getVerificationResultList()) {
				System.out.println(subResult.getVerificationId() + ": " + subResult.getVerificationState() + message(subResult));
			}
			System.out.println("Overall result: " + result.getVerificationState() + message(result));
		}
	}

	/**
	 * The registry stand-in knows the container's AES key for the cash box and each certificate or
	 * public key under its id; it treats the start receipt as known, as a correct DEP needs.
	 */
	static MockDBModule registry(CryptographicMaterialContainer container) {
		MockDBModule db = new MockDBModule();
		db.setGeneratedTestDB(new TestDB() {
			@Override
			public String getAesKey(String cashBoxId) {
				// Ignores cashBoxId: any cash box asked about gets the container's single key.
				return container.getBase64AESKey();
			}

			@Override
			public String getPubKeyOrCert(String id) {
				// An unknown id gives null, which TestDB defines as not registered.
				CertificateOrPublicKeyContainer certOrPubKey = container.getCertificateOrPublicKeyMap().get(id);
				return certOrPubKey == null ? null : certOrPubKey.getSignatureCertificateOrPublicKey();
			}
		});
		db.setAlwaysCached(true);
		return db;
	}

	/**
	 * Appends " - message", or nothing at all, so a missing message never prints as "null".
	 */
	private static String message(VerificationResult result) {
		String message = result.getVerificationResultDetailedMessage();
		return message == null ? "" : " - " + message;
	}
}
