/*
 * Runs single-receipt verification end to end on receipts made by TestcaseGenerator, through
 * FullyTransparentToplevelModule, LocalizedEntryPoint, DefaultSingleReceiptEntryPoint,
 * CompanyMatchModule and NoDbLogVerificationModule. Two different MockDBModule classes serve as
 * the registry. The imported one is installed with RKSVDBModule.setDB for the top-level module.
 * The one under at.prilara.regkassen.testdb is installed with AbstractMainModule.setDB for the
 * rest. Both setters are static, so the last registry installed is what a module sees until the
 * next call replaces it. Each check builds its inputs with input(), then asserts the state,
 * message ID or text, and the sub-results of the returned tree.
 */
package at.prilara.regkassen.verification.modules;

import static at.prilara.regkassen.verification.common.data.VerificationInputOutput.*;
import static at.prilara.regkassen.verification.common.data.VerificationState.FAIL;
import static at.prilara.regkassen.verification.common.data.VerificationState.PASS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.CashBoxState;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.entrypoint.DefaultSingleReceiptEntryPoint;
import at.prilara.regkassen.verification.modules.entrypoint.LocalizedEntryPoint;
import at.prilara.regkassen.verification.modules.entrypoint.Whitelist;
import at.prilara.regkassen.verification.modules.entrypoint.WhitelistHelper;
import at.prilara.regkassenprototyping.testdb.MockDBModule;
import at.prilara.regkassenprototyping.testdb.testdata.DBTestcase;
import at.prilara.regkassenprototyping.testdb.testdata.TestcaseGenerator;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

/**
 * The single receipt jobs, each through its entry point, against the registry stand-ins.
 */
public class SingleReceiptVerificationTest {

	/**
	 * One open-system standard receipt with a working signature device, shared by most tests; it
	 * is generated once when the class loads, so its receipt text and keys are the same in every
	 * test.
	 */
	static final DBTestcase STANDARD = TestcaseGenerator.generate(false, TypeOfReceipt.STANDARD_BELEG, true);

	/** The SID a user gives for the receipt. */
	static String sid(String receipt) {
		// Reads the receipt's certificate-serial or company-and-key-ID field and passes it to
		// genSIDfromSerial of the at.prilara.regkassen.testdb MockDBModule, so the SID agrees with
		// the receipt; the tests use the literal 0badc0de as a SID that does not.
		return at.prilara.regkassen.testdb.MockDBModule
				.genSIDfromSerial(CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID));
	}

	static VerificationResult input(String receipt, String sid, String authLevel, String language) {
		// RECEIPT, AUTH_LEVEL and an AUTH_CODE of code are always set; SID and LANGUAGE are left
		// out when null, which lets LocalizedEntryPoint run without a SID and answer in German
		// when no language is given.
		VerificationResult in = new VerificationResult().addInput(RECEIPT, receipt).addInput(AUTH_LEVEL, authLevel).addInput(AUTH_CODE, "code");
		if (sid != null) {
			in.addInput(SID, sid);
		}
		if (language != null) {
			in.addInput(LANGUAGE, language);
		}
		return in;
	}

	/** The stand-in behind RKSVDBModule, for FullyTransparentToplevelModule. */
	static MockDBModule toplevelDb(GeneratedTestDB testDB) {
		// Each call makes a fresh registry holding only the given receipts, so flags such as
		// caching or forced failures do not carry over between tests that build their own.
		MockDBModule db = new MockDBModule();
		db.setGeneratedTestDB(testDB);
		return db;
	}

	/** The stand-in behind AbstractMainModule, for the other entry points. */
	static at.prilara.regkassen.testdb.MockDBModule mainDb(GeneratedTestDB testDB) {
		at.prilara.regkassen.testdb.MockDBModule db = new at.prilara.regkassen.testdb.MockDBModule();
		db.setGeneratedTestDB(testDB);
		// The static setter makes this the registry every main module uses from now on; returning
		// it lets the caller switch its flags afterwards.
		AbstractMainModule.setDB(db);
		return db;
	}

	static VerificationResult toplevel(MockDBModule db, String receipt, String sid, String authLevel, String language) {
		// Set on every call because the setter is static and toplevelDb does not install the
		// registry itself.
		RKSVDBModule.setDB(db);
		return new FullyTransparentToplevelModule().verifySingle(input(receipt, sid, authLevel, language));
	}

	static VerificationResult toplevel(DBTestcase testcase, String authLevel) {
		// Shortcut for a fresh registry holding only the given testcase, with the testcase's own
		// SID and English messages.
		return toplevel(toplevelDb(new GeneratedTestDB().add(testcase)), testcase.getReceipt(), sid(testcase.getReceipt()), authLevel, "en");
	}

	/** The registry as it is for a cash box that may be put into service now. */
	static MockDBModule startable(MockDBModule db) {
		// The start receipt tests expect the cash box to be put into service when the registry
		// allows activation, has the key for the state check and lists the box as REGISTRIERT.
		db.setCanActivate(true);
		db.setKeyForState2(true);
		db.setCashboxState2(CashBoxState.REGISTRIERT);
		return db;
	}

	static String altered(String receipt) {
		// String.replace changes every occurrence of the text _20,00_, so the payload no longer
		// matches its signature; callers rely on the generated receipt containing that field.
		return receipt.replace("_20,00_", "_21,00_");
	}

	@Test
	public void toplevelPassesValidReceipt() {
		MockDBModule db = toplevelDb(new GeneratedTestDB().add(STANDARD));
		String receipt = STANDARD.getReceipt();
		// The same registry answers three auth levels in turn: APP in German gets only the short
		// message with no sub-results, CASHBOX with en_GB gets a longer English message, and FULL
		// exposes each sub-result checked below.
		VerificationResult app = toplevel(db, receipt, sid(receipt), "APP", "de");
		assertEquals(PASS, app.getVerificationState());
		assertEquals("Der Beleg ist gültig.", app.getVerificationResultDetailedMessage());
		assertNull(app.getVerificationTextualDescription());
		assertTrue(app.getVerificationResultList().isEmpty());

		VerificationResult cashbox = toplevel(db, receipt, sid(receipt), "CASHBOX", "en_GB");
		assertEquals(PASS, cashbox.getVerificationState());
		assertEquals("The receipt is valid. The cash register works properly.", cashbox.getVerificationResultDetailedMessage());

		VerificationResult full = toplevel(db, receipt, sid(receipt), "FULL", "en");
		assertEquals(PASS, full.getVerificationState());
		// Every listed check, from the registry calls through format, crypto and receipt type to
		// logging the result, must pass on its own; the ID name labels a failing assertion.
		for (VerificationID id : EnumSet.of(VerificationID.DBCALL_VERIFICATION_REGISTERED, VerificationID.CONSTRAINTS_PRE_DB, VerificationID.MATCH_COMPANY,
				VerificationID.DBCALL_CASHBOX, VerificationID.DBCALL_SIGDEVICE, VerificationID.RECEIPT_FULL, VerificationID.FORMAT, VerificationID.CRYPTO,
				VerificationID.TYPE_OF_RECEIPT, VerificationID.STATE_CONSOLIDATED, VerificationID.DBCALL_LOG_VERIFICATION_RESULT)) {
			assertEquals(id.name(), PASS, full.getSubResult(id).getVerificationState());
		}
		assertEquals("Check of the receipt", full.getSubResult(VerificationID.RECEIPT_FULL).getVerificationTextualDescription());
	}

	@Test
	public void toplevelPassesStartReceiptAndPreviouslyVerifiedReceipt() {
		DBTestcase start = TestcaseGenerator.generate(true, TypeOfReceipt.START_BELEG, true);
		// Generated closed with a working device, on a registry made startable so activation can
		// succeed.
		VerificationResult started = toplevel(startable(toplevelDb(new GeneratedTestDB().add(start))), start.getReceipt(), sid(start.getReceipt()), "APP", "en");
		assertEquals(PASS, started.getVerificationState());
		assertEquals("The start receipt is valid. The cash box has been put into service.", started.getVerificationResultDetailedMessage());

		MockDBModule db = toplevelDb(new GeneratedTestDB().add(STANDARD));
		// With caching on, the first call stores its pass and the second is answered from the
		// cache, as the distinct already-verified message shows.
		db.setDoCache(true);
		String receipt = STANDARD.getReceipt();
		assertEquals(I18nDetailedMessageID.RECEIPT_OK, toplevel(db, receipt, sid(receipt), "APP", "en").getDetailedMsgID());
		VerificationResult again = toplevel(db, receipt, sid(receipt), "APP", "en");
		assertEquals(PASS, again.getVerificationState());
		assertEquals("The receipt has already been verified and is valid.", again.getVerificationResultDetailedMessage());
		// neither the cached pass nor a cached failure answers for another company
		for (int i = 0; i < 2; i++) {
			assertEquals("The receipt does not belong to the given company.", toplevel(db, receipt, "0badc0de", "APP", "en").getVerificationResultDetailedMessage());
		}
	}

	@Test
	public void toplevelFailuresGiveTheirMessage() {
		String receipt = STANDARD.getReceipt();
		MockDBModule db = toplevelDb(new GeneratedTestDB().add(STANDARD));
		VerificationResult otherCompany = toplevel(db, receipt, "0badc0de", "APP", "en");
		assertEquals(FAIL, otherCompany.getVerificationState());
		assertEquals("The receipt does not belong to the given company.", otherCompany.getVerificationResultDetailedMessage());

		// FULL is used so the sub-results are visible: the altered amount fails RECEIPT_FULL, and
		// the signature sub-check gives its own message.
		VerificationResult alteredAmount = toplevel(db, altered(receipt), sid(receipt), "FULL", "en");
		assertEquals(FAIL, alteredAmount.getVerificationState());
		assertEquals(FAIL, alteredAmount.getSubResult(VerificationID.RECEIPT_FULL).getVerificationState());
		assertEquals("The signature of the receipt is invalid.", alteredAmount.getSubResult(VerificationID.CRYPTO_SIGNATURE).getVerificationResultDetailedMessage());

		// The receipt is known with its AES key but with no certificate or public key, which the
		// top-level module reports as FAIL_INTERNAL rather than as an invalid receipt.
		MockDBModule certUnknown = toplevelDb(new GeneratedTestDB().add(receipt, STANDARD.getBase64AESKey(), null));
		assertEquals(I18nDetailedMessageID.FAIL_INTERNAL, toplevel(certUnknown, receipt, sid(receipt), "APP", "en").getDetailedMsgID());

		// Reuses db from the first check; from here on every cash box lookup fails, and at CASHBOX
		// level this surfaces as FAIL_INTERNAL_CASHBOX.
		db.setFailCashBox(true);
		VerificationResult registryFails = toplevel(db, receipt, sid(receipt), "CASHBOX", "en");
		assertEquals(FAIL, registryFails.getVerificationState());
		assertEquals(I18nDetailedMessageID.FAIL_INTERNAL_CASHBOX, registryFails.getDetailedMsgID());

		// An empty receipt still yields INPUT_INCOMPLETE_EMPTY_VALUE, not the registry failure set
		// above, so the empty-value check decides the result.
		VerificationResult empty = toplevel(db, "", sid(receipt), "APP", "en");
		assertEquals(FAIL, empty.getVerificationState());
		assertEquals(I18nDetailedMessageID.INPUT_INCOMPLETE_EMPTY_VALUE, empty.getDetailedMsgID());
	}

	@Test
	public void localizedEntryPointJoinsFailingMessages() {
		DBTestcase other = TestcaseGenerator.generate(false, TypeOfReceipt.STANDARD_BELEG, true);
		// the registry answers for the other cash box with the key and certificate of another one
		mainDb(new GeneratedTestDB().add(STANDARD).add(other.getReceipt(), "AAAA", STANDARD.getBase64CertOrPK()));
		// No SID is passed; the valid receipt passes and no sub-results are listed.
		VerificationResult valid = new LocalizedEntryPoint().verifySingle(input(STANDARD.getReceipt(), null, "FULL", "en"));
		assertEquals(PASS, valid.getVerificationState());
		assertTrue(valid.getVerificationResultList().isEmpty());

		// Both the signature check and the counter decryption fail, and LocalizedEntryPoint joins
		// their messages with a newline in that order.
		VerificationResult foreignKey = new LocalizedEntryPoint().verifySingle(input(other.getReceipt(), null, "FULL", "en"));
		assertEquals(FAIL, foreignKey.getVerificationState());
		assertEquals("The signature of the receipt is invalid.\nThe turnover counter could not be decrypted.", foreignKey.getVerificationResultDetailedMessage());

		// With LANGUAGE absent the message comes in German, and only the signature fails because
		// the registry entry for STANDARD is right.
		VerificationResult alteredGerman = new LocalizedEntryPoint().verifySingle(input(altered(STANDARD.getReceipt()), null, "FULL", null));
		assertEquals(FAIL, alteredGerman.getVerificationState());
		assertEquals("Die Signatur des Belegs ist ungültig.", alteredGerman.getVerificationResultDetailedMessage());
	}

	@Test
	public void defaultSingleReceiptEntryPointMatchesUserSid() {
		// setDoCache is called on the registry just installed, so this entry point's results are
		// cached between calls.
		mainDb(new GeneratedTestDB().add(STANDARD)).setDoCache(true);
		String receipt = STANDARD.getReceipt();
		VerificationResult valid = new DefaultSingleReceiptEntryPoint().verifySingle(input(receipt, sid(receipt), "FULL", null));
		assertEquals(PASS, valid.getVerificationState());
		// The top node carries the entry point's own ID, VERIFICATION_SINGLE_RECEIPT.
		assertEquals(VerificationID.VERIFICATION_SINGLE_RECEIPT, valid.getVerificationId());

		// neither the cached pass nor a cached failure answers for another company
		for (int i = 0; i < 2; i++) {
			VerificationResult otherSid = new DefaultSingleReceiptEntryPoint().verifySingle(input(receipt, "0badc0de", "FULL", null));
			assertEquals(FAIL, otherSid.getVerificationState());
			// In both rounds there is exactly one sub-result, MATCH_COMPANY; no other check and no
			// cached result appears after the mismatch.
			assertEquals(1, otherSid.getVerificationResultList().size());
			assertEquals(VerificationID.MATCH_COMPANY, otherSid.getVerificationResultList().get(0).getVerificationId());
		}
	}

	@Test
	public void companyMatchAndNoDbLogModulesNeitherLogNorUseTheCache() throws Exception {
		at.prilara.regkassen.testdb.MockDBModule db = mainDb(new GeneratedTestDB().add(STANDARD));
		String sid = sid(STANDARD.getReceipt());
		for (BaseVerificationModule module : new BaseVerificationModule[] { new CompanyMatchModule(), new NoDbLogVerificationModule() }) {
			// A failing log call and a registry that claims every receipt is cached would change
			// the outcome if the module used them; a pass with no DBCALL_CHECK_CACHED_RESULT
			// sub-result shows it uses neither.
			db.setFailLog(true);
			db.setAlwaysCached(true);
			VerificationResult result = module.verifySingle(input(STANDARD.getReceipt(), sid, "FULL", null));
			assertEquals(PASS, result.getVerificationState());
			assertNull(result.getSubResult(VerificationID.DBCALL_CHECK_CACHED_RESULT));
			assertEquals(PASS, result.getSubResult(VerificationID.RECEIPT_FULL).getVerificationState());

			db.setFailLog(false);
			db.setAlwaysCached(false);
			// Now caching works. After one more run, the lookup by SID and by the SHA-256 hex that
			// CryptoUtil.hashData gives must report FAIL, which the test takes as nothing having
			// been stored.
			db.setDoCache(true);
			module.verifySingle(input(STANDARD.getReceipt(), sid, "FULL", null));
			VerificationResult lookup = new VerificationResult().addInput(SID, sid).addInput(HASH, CryptoUtil.hashData(STANDARD.getReceipt()));
			assertEquals(FAIL, db.getCachedVerificationResult(lookup).getVerificationState());
		}
		// the company match module checks the receipt's company against the one the user entered
		VerificationResult otherCompany = new CompanyMatchModule().verifySingle(input(STANDARD.getReceipt(), "0badc0de", "FULL", null));
		// The mismatch shows both in the MATCH_COMPANY sub-result and in the overall state.
		assertEquals(FAIL, otherCompany.getSubResult(VerificationID.MATCH_COMPANY).getVerificationState());
		assertEquals(FAIL, otherCompany.getVerificationState());
	}

	@Test
	public void whitelistKeepsListedInputsAndOutputsThroughTheTree() {
		// The FULL top-level tree of STANDARD is built once; the copy constructor gives a second
		// tree for WhitelistHelper before Whitelist alters the original, and count records the
		// nodes.
		VerificationResult tree = toplevel(STANDARD, "FULL");
		VerificationResult copy = new VerificationResult(tree);
		int nodes = count(tree);
		// Both implementations must keep only RECEIPT among inputs and TYPE_RECEIPT among outputs,
		// in every node, with the kept values intact.
		Whitelist.whitelist(tree, EnumSet.of(RECEIPT), EnumSet.of(TYPE_RECEIPT));
		WhitelistHelper.whitelist(copy, EnumSet.of(RECEIPT), EnumSet.of(TYPE_RECEIPT));
		for (VerificationResult result : new VerificationResult[] { tree, copy }) {
			assertKeys(result, EnumSet.of(RECEIPT), EnumSet.of(TYPE_RECEIPT));
			assertEquals(STANDARD.getReceipt(), result.getInputData(RECEIPT).getValue());
			assertEquals("STANDARD_BELEG", result.getSubResult(VerificationID.TYPE_OF_RECEIPT).getOutputData(TYPE_RECEIPT).getValue());
		}
		// vacuum empties all inputs and outputs but keeps every node, so the count is unchanged.
		Whitelist.vacuum(tree);
		assertKeys(tree, EnumSet.noneOf(VerificationInputOutput.class), EnumSet.noneOf(VerificationInputOutput.class));
		assertEquals(nodes, count(tree));
	}

	@Test
	public void receiptTypesComeOutAsMade() {
		for (TypeOfReceipt type : EnumSet.of(TypeOfReceipt.START_BELEG, TypeOfReceipt.STANDARD_BELEG, TypeOfReceipt.NULL_BELEG,
				TypeOfReceipt.TRAINING_BELEG, TypeOfReceipt.STORNO_BELEG)) {
			// Only the null receipt is generated closed, and only the start receipt gets the
			// startable registry; each type must pass and report its own name as TYPE_RECEIPT.
			DBTestcase testcase = TestcaseGenerator.generate(type == TypeOfReceipt.NULL_BELEG, type, true);
			MockDBModule db = toplevelDb(new GeneratedTestDB().add(testcase));
			VerificationResult result = toplevel(type == TypeOfReceipt.START_BELEG ? startable(db) : db, testcase.getReceipt(), sid(testcase.getReceipt()), "FULL", "en");
			assertEquals(type.name(), PASS, result.getVerificationState());
			assertEquals(type.name(), result.getSubResult(VerificationID.TYPE_OF_RECEIPT).getOutputData(TYPE_RECEIPT).getValue());
		}

		// With working set to false, the signature check still passes but reports RECEIPT_SIGNED
		// as false.
		VerificationResult damagedDevice = toplevel(TestcaseGenerator.generate(false, TypeOfReceipt.STANDARD_BELEG, false), "FULL");
		VerificationResult signature = damagedDevice.getSubResult(VerificationID.CRYPTO_SIGNATURE);
		assertEquals(PASS, signature.getVerificationState());
		assertEquals("false", signature.getOutputData(RECEIPT_SIGNED).getValue());

		// An unsigned null receipt is not accepted: the signature device state check fails with
		// its own message.
		VerificationResult unsignedNull = toplevel(TestcaseGenerator.generate(false, TypeOfReceipt.NULL_BELEG, false), "FULL");
		assertEquals(FAIL, unsignedNull.getVerificationState());
		assertEquals("The null receipt is not signed.", unsignedNull.getSubResult(VerificationID.STATE_SIGDEVICE).getVerificationResultDetailedMessage());
	}

	/**
	 * Counts the root and every node below it recursively; a result with no sub-results gives 1.
	 */
	private static int count(VerificationResult result) {
		int n = 1;
		for (VerificationResult sub : result.getVerificationResultList()) {
			n += count(sub);
		}
		return n;
	}

	/**
	 * Walks the whole tree; a key that is no VerificationInputOutput name makes valueOf throw
	 * IllegalArgumentException, which fails the test just as a disallowed key does.
	 */
	private static void assertKeys(VerificationResult result, Set<VerificationInputOutput> inputs, Set<VerificationInputOutput> outputs) {
		for (String key : result.getInput().keySet()) {
			assertTrue(key, inputs.contains(VerificationInputOutput.valueOf(key)));
		}
		for (String key : result.getOutput().keySet()) {
			assertTrue(key, outputs.contains(VerificationInputOutput.valueOf(key)));
		}
		for (VerificationResult sub : result.getVerificationResultList()) {
			assertKeys(sub, inputs, outputs);
		}
	}
}
