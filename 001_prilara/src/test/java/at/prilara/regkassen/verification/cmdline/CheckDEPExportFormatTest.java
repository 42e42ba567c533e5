/*
 * Runs the DEP check end to end and checks both its results and the faults it must detect. One set
 * of tests captures the printed output of CheckDEPExportFormat.main and reads the result JSON and
 * receipts CSV it writes. The others call PrueftoolDEPEntryPoint and StartReceiptEntryPoint
 * directly against a registry built from a cryptographic material container. Those entry points
 * read the registry from AbstractMainModule's static DB, so each helper installs it right before
 * the call. Per-receipt results are collected in receiptResults, which prueftool clears on each
 * run. Fault DEPs are either edited copies of the example receipt strings (depWith) or produced by
 * the demo cash box from an edited scenario (makeDep).
 */
package at.prilara.regkassen.verification.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.prilara.regkassen.common.RKSuite;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.core.DemoCashBox;
import at.prilara.regkassen.core.base.cashboxsimulation.CashBoxInstruction;
import at.prilara.regkassen.core.base.cashboxsimulation.CashBoxSimulation;
import at.prilara.regkassen.core.base.cashboxsimulation.CertificateOrPublicKeyContainer;
import at.prilara.regkassen.core.base.cashboxsimulation.CryptographicMaterialContainer;
import at.prilara.regkassen.core.modules.DEP.SimpleMemoryDEPModule;
import at.prilara.regkassen.core.modules.init.CashBoxParameters;
import at.prilara.regkassen.core.modules.print.SimplePDFPrinterModule;
import at.prilara.regkassen.core.modules.signature.jws.ManualJWSModule;
import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.NEVER_USE_IN_A_REAL_SYSTEM_SoftwareCertificateOpenSystemSignatureModule;
import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.NEVER_USE_IN_A_REAL_SYSTEM_SoftwareKeySignatureModule;
import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.SignatureModule;
import at.prilara.regkassen.testdb.MockDBModule;
import at.prilara.regkassen.verification.common.data.AuthLevel;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.common.dbinterface.DepBaseCsvOutputStrategy;
import at.prilara.regkassen.verification.common.dbinterface.IDepOutputStrategy;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;
import at.prilara.regkassen.verification.modules.AbstractMainModule;
import at.prilara.regkassen.verification.modules.entrypoint.PrueftoolDEPEntryPoint;
import at.prilara.regkassen.verification.modules.entrypoint.StartReceiptEntryPoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DEP check: the command line tool on the example data, the faults it must find,
 * StartReceiptEntryPoint with the registry's known receipts, and PrueftoolDEPEntryPoint directly.
 */
public class CheckDEPExportFormatTest {

	/**
	 * Example data shipped with the main resources; the open system's DEP and container are used
	 * by most tests.
	 */
	private static final String EXAMPLE = "src/main/resources/example-output-0.7.1/";
	private static final String OPEN_DEP = EXAMPLE + "open/dep-export.json";
	private static final String OPEN_CONTAINER = EXAMPLE + "open/cryptographicMaterialContainer.json";

	/**
	 * Every written DEP, container and output folder lives under this folder, which is recreated
	 * for each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled in call order by the collecting output strategy that prueftool registers, so index i
	 * holds receipt i + 1 of the checked DEP.
	 */
	private final List<VerificationResult> receiptResults = new ArrayList<>();

	@Test
	public void exampleDepPassesOnTheCommandLine() throws Exception {
		File out = tmp.newFolder();
		// With -f the receipts CSV is written as well; -v makes main print the per-receipt and
		// overall lines asserted below.
		String printed = runMain("-v", "-f", "-i", OPEN_DEP, "-c", OPEN_CONTAINER, "-o", out.getPath());

		// The result file is named after the input: dep-export.json gives dep-export-result.json
		// and dep-export-receipts.csv.
		JsonNode result = RKObjectMapper.load(new FileInputStream(new File(out, "dep-export-result.json")), JsonNode.class);
		assertEquals("PASS", result.at("/verificationResult/verificationState").asText());
		// The example DEP holds ten receipts, and each must pass on its own, not only overall.
		assertEquals(10, result.get("receipts").size());
		for (JsonNode receipt : result.get("receipts")) {
			assertEquals(receipt.toString(), "PASS", receipt.at("/result/verificationState").asText());
		}
		List<String> csv = Files.readAllLines(new File(out, "dep-export-receipts.csv").toPath());
		// Eleven lines for ten receipts: one line more than receipts, so index 10 holds receipt
		// 10, whose ID ends in -10.
		assertEquals(11, csv.size());
		assertTrue(csv.get(10), csv.get(10).startsWith("10;PASS;\"DEMO-CB-071-O-10\";"));
		assertTrue(printed, printed.contains("Receipt 10 (DEMO-CB-071-O-10): PASS") && printed.contains("Overall result: PASS"));
	}

	@Test
	public void closedSystemDepFromTheDemoCashBoxPasses() throws Exception {
		// A DEP signed with a public key instead of a certificate; with no change the scenario is
		// expected to pass.
		File[] depAndContainer = makeDep("closed", null);
		File out = tmp.newFolder();
		// No -f here, so the assert below expects no receipts CSV; the input dep.json yields
		// dep-result.json.
		runMain("-i", depAndContainer[0].getPath(), "-c", depAndContainer[1].getPath(), "-o", out.getPath());

		JsonNode result = RKObjectMapper.load(new FileInputStream(new File(out, "dep-result.json")), JsonNode.class);
		assertEquals(result.toString(), "PASS", result.at("/verificationResult/verificationState").asText());
		assertFalse(new File(out, "dep-receipts.csv").exists());
	}

	@Test
	public void missingArgumentOrUnreadableFileWritesNoResult() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		// Without -c, main prints a usage text starting with "usage:" instead of checking.
		assertTrue(runMain("-i", OPEN_DEP, "-o", out.getPath()).startsWith("usage:"));
		// A missing container or DEP file is reported by name in the printed output.
		assertTrue(runMain("-i", OPEN_DEP, "-c", "no-such-container.json", "-o", out.getPath()).contains("no-such-container.json"));
		assertTrue(runMain("-i", "no-such-dep.json", "-c", OPEN_CONTAINER, "-o", out.getPath()).contains("no-such-dep.json"));
		// None of the three failed starts may create the output folder.
		assertFalse(out.exists());
	}

	@Test
	public void depThatCannotBeReadFailsTheCheck() throws Exception {
		// A folder given as the DEP cannot be read as a file; main still reports an overall FAIL
		// instead of stopping with usage.
		String printed = runMain("-v", "-i", tmp.newFolder().getPath(), "-c", OPEN_CONTAINER, "-o", tmp.newFolder().getPath());
		assertTrue(printed, printed.contains("Overall result: FAIL"));
	}

	@Test
	public void entryPointGivesTheCommandLineResult() throws Exception {
		File out = tmp.newFolder();
		// First the command line run, whose CSV and result JSON are kept for comparison.
		runMain("-f", "-i", OPEN_DEP, "-c", OPEN_CONTAINER, "-o", out.getPath());
		String csv = new String(Files.readAllBytes(new File(out, "dep-export-receipts.csv").toPath()), StandardCharsets.UTF_8);
		// Timestamps differ between the two runs, so they are removed before comparing.
		JsonNode fileResult = withoutTimestamps(RKObjectMapper.load(new FileInputStream(new File(out, "dep-export-result.json")), JsonNode.class));

		// The direct run writes into the same folder, overwriting the files; the CSV strategy is
		// passed so that the CSV is rewritten too.
		VerificationResult result = prueftool(OPEN_DEP, new File(OPEN_CONTAINER), out, new DepBaseCsvOutputStrategy());

		// The CSV must be byte for byte the same as the command line's.
		assertEquals(csv, new String(Files.readAllBytes(new File(out, "dep-export-receipts.csv").toPath()), StandardCharsets.UTF_8));
		JsonNode directResult = withoutTimestamps(RKObjectMapper.load(new FileInputStream(new File(out, "dep-export-result.json")), JsonNode.class));
		assertEquals(fileResult.get("verificationResult"), directResult.get("verificationResult"));
		// The state in the file and the state returned by verifySingle must agree.
		assertEquals(fileResult.at("/verificationResult/verificationState").asText(), result.getVerificationState().name());
	}

	@Test
	public void startReceiptEntryPointFailsForAKnownReceiptTheDepLacks() throws Exception {
		// receipts.get(3) is receipt 4; its registry entry has the form "(hash of the QR code
		// form,time,signature)".
		List<String> receipts = receiptsOf(OPEN_DEP);
		// known to the registry and in the DEP (receipt 4): consumed
		String inDep = "(" + CryptoUtil.hashData(CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(receipts.get(3)))
				+ ",2016-06-01T10:15:00,sig4)";
		MockDBModule db = registry(new File(OPEN_CONTAINER));
		db.addHashedReceipt(inDep, "receipt 4");
		File out = tmp.newFolder();
		// A known receipt that the DEP contains does not fail the check.
		assertEquals(VerificationState.PASS, startReceipt(db, out).getVerificationState());

		// known to the registry, in the DEP's time range, but not in the DEP
		String notInDep = "(" + CryptoUtil.hashData("not in the DEP") + ",2016-06-01T10:12:00,sig)";
		// The time 10:12 lies within the DEP's time range, so the receipt should have been in the
		// DEP.
		db.addHashedReceipt(notInDep, "the missing receipt");
		VerificationResult result = startReceipt(db, out);

		assertEquals(VerificationState.FAIL, result.getVerificationState());
		VerificationResult hashCheck = result.getSubResult(VerificationID.DEP_ALL_HASHES_FROM_DB);
		assertEquals(VerificationState.FAIL, hashCheck.getVerificationState());
		// The check reports the registry entry string unchanged as the hash that was not found.
		assertEquals(notInDep, hashCheck.getOutputData(VerificationInputOutput.KNOWN_RECEIPT_HASHES_NOT_FOUND).getValue());
		// The result file also lists the missing receipt, with the text given to the registry and
		// the origin CASHBOXAPP.
		JsonNode missing = RKObjectMapper.load(new FileInputStream(new File(out, "dep-export-result.json")), JsonNode.class).get("missingReceipts");
		assertEquals(1, missing.size());
		assertEquals("the missing receipt", missing.get(0).get("receipt").asText());
		assertEquals("CASHBOXAPP", missing.get(0).get("origin").asText());
	}

	@Test
	public void onlyTheToolsPathWritesNoLog() throws Exception {
		MockDBModule db = registry(new File(OPEN_CONTAINER));
		// Every log write of this registry fails.
		db.setFailLog(true);
		AbstractMainModule.setDB(db);
		// The tool's entry point still passes, so its path does not depend on writing the log.
		VerificationResult tool = new PrueftoolDEPEntryPoint().verifySingle(input(OPEN_DEP, tmp.newFolder(), AuthLevel.PRUEFTOOL_DEP));
		assertEquals(VerificationState.PASS, tool.getVerificationState());

		VerificationResult startReceipt = startReceipt(db, tmp.newFolder());
		// StartReceiptEntryPoint with the same registry fails, and the failure shows at
		// DEP_RESULT_OF_LIST.
		assertEquals(VerificationState.FAIL, startReceipt.getVerificationState());
		assertEquals(VerificationState.FAIL, startReceipt.getSubResult(VerificationID.DEP_RESULT_OF_LIST).getVerificationState());
	}

	@Test
	public void faultsInACopyOfTheExampleDep() throws Exception {
		File container = new File(OPEN_CONTAINER);
		// The original list is never changed; depWith edits a copy for each fault.
		List<String> receipts = receiptsOf(OPEN_DEP);

		// receipt 8 (training, the counter stays) left out: receipt 9 no longer chains to 7
		assertFault(depWith(receipts, r -> r.remove(7)), container, 8, I18nDetailedMessageID.DEP_FAIL_CHAIN);
		// receipts 8 and 9 swapped
		assertFault(depWith(receipts, r -> Collections.swap(r, 7, 8)), container, 8, I18nDetailedMessageID.DEP_FAIL_CHAIN);
		// an amount changed in receipt 3
		assertFault(depWith(receipts, r -> r.set(2, changeAmount(r.get(2)))), container, 3, I18nDetailedMessageID.DEP_FAIL_TURNOVER);
		// the start receipt left out
		assertFault(depWith(receipts, r -> r.remove(0)), container, 1, I18nDetailedMessageID.DEP_FAIL_START_MISSING);
		// a container with another AES key: the counters no longer decrypt to the sums (nor the start
		// receipt's to 0, so it is no start receipt)
		CryptographicMaterialContainer otherKey = RKObjectMapper.load(new FileInputStream(container), CryptographicMaterialContainer.class);
		// A freshly generated AES key replaces the container's key; the signatures still verify,
		// only the counters decrypt wrongly.
		otherKey.setBase64AESKey(CashBoxUtils.base64Encode(CryptoUtil.createAESKey().getEncoded(), false));
		VerificationResult result = prueftool(OPEN_DEP, write("other-key.json", RKObjectMapper.stringify(otherKey)), tmp.newFolder());
		assertEquals(VerificationState.FAIL, result.getVerificationState());
		// Receipt 1 no longer counts as a start receipt, and receipt 2 fails the turnover check.
		assertTrue(hasMessage(receiptResults.get(0), I18nDetailedMessageID.DEP_FAIL_START_MISSING));
		assertTrue(hasMessage(receiptResults.get(1), I18nDetailedMessageID.DEP_FAIL_TURNOVER));
		// a receipt ID used twice, made so by the demo cash box
		File[] twice = makeDep("open", list -> list.get(3).setReceiptIdentifier(list.get(2).getReceiptIdentifier()));
		// The instruction at index 3 takes the receipt ID of index 2, so receipt 4 repeats receipt
		// 3's ID.
		assertFault(twice[0].getPath(), twice[1], 4, I18nDetailedMessageID.DEP_FAIL_UNIQUE_RECEIPT_ID);

		// the JSON broken after the second receipt: the format check fails, the two receipts are checked
		String broken = new String(Files.readAllBytes(new File(depWith(receipts, r -> r.subList(2, r.size()).clear())).toPath()),
				StandardCharsets.UTF_8);
		// Keeps receipts 1 and 2, cuts the text before its last ']' and appends ", {", leaving an
		// unclosed object at the end.
		result = prueftool(write("broken.json", broken.substring(0, broken.lastIndexOf(']')) + ", {").getPath(), container,
				tmp.newFolder());
		assertEquals(VerificationState.FAIL, result.getVerificationState());
		assertEquals(VerificationState.FAIL, result.getSubResult(VerificationID.DEP_JSON_FORMAT).getVerificationState());
		// The format check fails, yet both receipts that could be read are still checked, and the
		// second passes.
		assertEquals(2, receiptResults.size());
		assertEquals(VerificationState.PASS, receiptResults.get(1).getVerificationState());

		// an empty receipt list: the DEP needs at least one entry
		result = prueftool(depWith(receipts, List::clear), container, tmp.newFolder());
		// An empty receipt list fails DEP_ATLEAST_ONE_ENTRY and no single receipt is checked.
		assertEquals(VerificationState.FAIL, result.getVerificationState());
		assertEquals(VerificationState.FAIL, result.getSubResult(VerificationID.DEP_ATLEAST_ONE_ENTRY).getVerificationState());
		assertTrue(receiptResults.isEmpty());
	}

	/**
	 * Expects the DEP to fail overall, every receipt before failingReceipt (counted from 1) to
	 * pass, and that receipt to fail with the message somewhere in its result tree; e.g. 8 checks
	 * indices 0 to 6 for PASS and index 7 for the fault.
	 */
	private void assertFault(String dep, File container, int failingReceipt, I18nDetailedMessageID message) throws Exception {
		VerificationResult result = prueftool(dep, container, tmp.newFolder());
		assertEquals(message.name(), VerificationState.FAIL, result.getVerificationState());
		for (int i = 0; i < failingReceipt - 1; i++) {
			assertEquals(message + " " + (i + 1), VerificationState.PASS, receiptResults.get(i).getVerificationState());
		}
		VerificationResult failing = receiptResults.get(failingReceipt - 1);
		assertEquals(message.name(), VerificationState.FAIL, failing.getVerificationState());
		assertTrue(message + " in " + failing, hasMessage(failing, message));
	}

	/**
	 * Depth first over the sub results; true as soon as any node carries the message.
	 */
	private static boolean hasMessage(VerificationResult result, I18nDetailedMessageID message) {
		if (result.getDetailedMsgID() == message) {
			return true;
		}
		return result.getVerificationResultList().stream().anyMatch(subResult -> hasMessage(subResult, message));
	}

	/**
	 * Captures what main prints; System.out is restored in the finally block even if main throws,
	 * and then the exception propagates with nothing returned.
	 */
	private static String runMain(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CheckDEPExportFormat.main(args);
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	private static MockDBModule registry(File containerFile) throws Exception {
		// Builds the registry the same way the command line tool does, from the loaded container.
		return CheckDEPExportFormat.registry(RKObjectMapper.load(new FileInputStream(containerFile), CryptographicMaterialContainer.class));
	}

	/**
	 * Installs a fresh registry for the container, then checks the DEP with the tool's auth level;
	 * the extra strategies receive results as well.
	 */
	private VerificationResult prueftool(String dep, File container, File out, IDepOutputStrategy... strategies) throws Exception {
		AbstractMainModule.setDB(registry(container));
		PrueftoolDEPEntryPoint entryPoint = new PrueftoolDEPEntryPoint();
		// Cleared before each run, so receiptResults holds only this DEP's receipts.
		receiptResults.clear();
		// Only the per-receipt callback is overridden; it collects each receipt result in order.
		entryPoint.addDepIoStrategy(new IDepOutputStrategy() {
			@Override
			public void writeSingleReceiptResult(VerificationResult receiptResult, int receiptNumber) {
				receiptResults.add(receiptResult);
			}
		});
		Arrays.stream(strategies).forEach(entryPoint::addDepIoStrategy);
		return entryPoint.verifySingle(input(dep, out, AuthLevel.PRUEFTOOL_DEP));
	}

	/**
	 * Checks the example DEP with the DEP auth level and the cash box ID that the example
	 * receipts' IDs begin with.
	 */
	private static VerificationResult startReceipt(MockDBModule db, File out) {
		AbstractMainModule.setDB(db);
		VerificationResult input = input(OPEN_DEP, out, AuthLevel.DEP);
		input.addInput(VerificationInputOutput.CASHBOX_ID_INITIAL, "DEMO-CB-071-O");
		return new StartReceiptEntryPoint().verifySingle(input);
	}

	/**
	 * The three inputs every DEP check here needs: the DEP file, the output folder and the auth
	 * level.
	 */
	private static VerificationResult input(String dep, File out, AuthLevel authLevel) {
		VerificationResult input = new VerificationResult();
		input.addInput(VerificationInputOutput.DEP_INPUT_FILE, dep);
		input.addInput(VerificationInputOutput.DEP_OUTPUT_FOLDER, out.getPath());
		input.addInput(VerificationInputOutput.AUTH_LEVEL, authLevel.name());
		return input;
	}

	private static List<String> receiptsOf(String dep) throws Exception {
		// Reads only the first receipt group's compact receipts, as JWS strings.
		JsonNode receipts = RKObjectMapper.load(new FileInputStream(dep), JsonNode.class).at("/Belege-Gruppe/0/Belege-kompakt");
		List<String> list = new ArrayList<>();
		receipts.forEach(receipt -> list.add(receipt.asText()));
		return list;
	}

	/**
	 * Always writes dep.json in the temporary root, so each result must be used before the next
	 * call overwrites it.
	 */
	private String depWith(List<String> receipts, Consumer<List<String>> change) throws Exception {
		List<String> copy = new ArrayList<>(receipts);
		change.accept(copy);
		return write("dep.json", depJson(copy, "")).getPath();
	}

	private static String depJson(List<String> receipts, String certificate) {
		// One group with an empty list of certification authorities; the certificate is "" for
		// DEPs without one, since Map.of takes no null value.
		return RKObjectMapper.stringify(Collections.singletonMap("Belege-Gruppe", Collections.singletonList(
				Map.of("Signaturzertifikat", certificate, "Zertifizierungsstellen", Collections.emptyList(), "Belege-kompakt", receipts))));
	}

	/**
	 * The receipt with its first sum raised by one euro, signature unchanged.
	 */
	private static String changeAmount(String jws) {
		// The JWS splits into header, payload and signature; only the payload is replaced.
		String[] parts = jws.split("\\.");
		String payload = new String(CashBoxUtils.base64Decode(parts[1], true), StandardCharsets.UTF_8);
		// The payload fields are separated by '_', and the text starts with one, so index 5 is the
		// first sum.
		String[] fields = payload.split("_");
		// Raises the part before the comma by one, e.g. "12,50" becomes "13,50".
		fields[5] = (Integer.parseInt(fields[5].split(",")[0]) + 1) + "," + fields[5].split(",")[1];
		parts[1] = CashBoxUtils.base64Encode(String.join("_", fields).getBytes(StandardCharsets.UTF_8), true);
		return String.join(".", parts);
	}

	/**
	 * Runs the example scenario through the demo cash box.
	 * 
	 * @return the DEP export and the cryptographic material container
	 */
	private File[] makeDep(String system, Consumer<List<CashBoxInstruction>> change) throws Exception {
		CashBoxSimulation simulation;
		// Each system folder holds its own copy of test scenario 1.
		try (InputStream in = new FileInputStream(EXAMPLE + system + "/TESTSUITE_TEST_SZENARIO_1.json")) {
			simulation = RKObjectMapper.load(in, CashBoxSimulation.class);
		}
		if (change != null) {
			// Edits the instructions before the run, so the cash box itself signs the faulty
			// receipts.
			change.accept(simulation.getCashBoxInstructionList());
		}
		boolean closed = "closed".equals(system);
		// Closed systems sign with a key named by company ID plus "-K1"; open systems use a
		// certificate for the R1_AT100 suite.
		SignatureModule signatureModule = closed ? new NEVER_USE_IN_A_REAL_SYSTEM_SoftwareKeySignatureModule(simulation.getCompanyID() + "-K1")
				: new NEVER_USE_IN_A_REAL_SYSTEM_SoftwareCertificateOpenSystemSignatureModule(RKSuite.R1_AT100, null);
		CashBoxParameters parameters = new CashBoxParameters();
		parameters.setCashBoxId(simulation.getCashBoxId());
		parameters.setCompanyID(simulation.getCompanyID());
		// The scenario's AES key is used for the counters and written to the container below, so
		// the check can decrypt them.
		parameters.setTurnOverCounterAESKey(CryptoUtil.convertBase64KeyToSecretKey(simulation.getBase64AesKey()));
		parameters.setDepModul(new SimpleMemoryDEPModule());
		parameters.setPrinterModule(new SimplePDFPrinterModule());
		ManualJWSModule jwsModule = new ManualJWSModule();
		jwsModule.setOpenSystemSignatureModule(signatureModule);
		parameters.getJwsSignatureModules().add(jwsModule);
		DemoCashBox cashBox = new DemoCashBox(parameters);
		// Runs every instruction; the signed receipts are then read from the cash box's stored
		// receipts.
		cashBox.executeSimulation(simulation.getCashBoxInstructionList());

		List<String> receipts = new ArrayList<>();
		cashBox.getStoredReceipts().forEach(receipt -> receipts.add(receipt.getJwsCompactRepresentation()));
		// Closed systems publish the public key, open systems the certificate, both base64
		// encoded.
		String certOrPubKey = CashBoxUtils.base64Encode(closed ? signatureModule.getSigningPublicKey().getEncoded()
				: signatureModule.getSigningCertificate().getEncoded(), false);
		CertificateOrPublicKeyContainer entry = new CertificateOrPublicKeyContainer();
		entry.setId(signatureModule.getSerialNumberOfKeyID());
		entry.setSignatureDeviceType(closed ? "PUBLIC_KEY" : "CERTIFICATE");
		entry.setSignatureCertificateOrPublicKey(certOrPubKey);
		CryptographicMaterialContainer container = new CryptographicMaterialContainer();
		container.setBase64AESKey(simulation.getBase64AesKey());
		// The entry is keyed by the module's serial number or key ID, the way a verifier looks up
		// the signer.
		container.getCertificateOrPublicKeyMap().put(entry.getId(), entry);
		// The open DEP also carries the certificate in its group; both files overwrite earlier
		// ones of the same name.
		return new File[] { write("dep.json", depJson(receipts, closed ? "" : certOrPubKey)), write("container.json", RKObjectMapper.stringify(container)) };
	}

	private File write(String name, String content) throws Exception {
		// Writes as UTF-8 into the temporary root, replacing a file of the same name.
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static JsonNode withoutTimestamps(JsonNode node) {
		// Removes the field in place at every depth; forEach walks the values of objects and
		// arrays alike.
		if (node instanceof ObjectNode) {
			((ObjectNode) node).remove("verificationTimestamp");
		}
		node.forEach(CheckDEPExportFormatTest::withoutTimestamps);
		return node;
	}
}
