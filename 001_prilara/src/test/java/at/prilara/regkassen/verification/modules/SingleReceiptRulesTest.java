/*
 * Checks single verification rules and error paths, both on single modules and through the entry
 * points. run feeds properties straight into one module, with no registry involved. Other tests
 * pass whole receipts through DefaultSingleReceiptEntryPoint or LocalizedEntryPoint. Those read
 * the registry set beforehand in AbstractMainModule's static DB, via mainDb or setDB, with receipt
 * data taken from a GeneratedTestDB.
 */
package at.prilara.regkassen.verification.modules;

import static at.prilara.regkassen.verification.common.data.VerificationInputOutput.*;
import static at.prilara.regkassen.verification.common.data.VerificationState.FAIL;
import static at.prilara.regkassen.verification.common.data.VerificationState.PASS;
import static at.prilara.regkassen.verification.modules.SingleReceiptVerificationTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.basic.SemanticTimeofReceiptVerificationModule;
import at.prilara.regkassen.verification.modules.checks.RKSuiteModule;
import at.prilara.regkassen.verification.modules.constraints.TimeWithinPeriodModule;
import at.prilara.regkassen.verification.modules.entrypoint.DefaultSingleReceiptEntryPoint;
import at.prilara.regkassen.verification.modules.entrypoint.LocalizedEntryPoint;
import at.prilara.regkassen.verification.modules.format.fragments.FormatTimeFormatVerificationModule;
import at.prilara.regkassen.verification.modules.format.fragments.FormatTurnoverVerificationModule;
import at.prilara.regkassen.verification.modules.state.fragments.StateCashboxVerificationModule;
import at.prilara.regkassen.verification.resourceinjection.ResourceInjector;
import at.prilara.regkassenprototyping.testdb.testdata.DBTestcase;
import at.prilara.regkassenprototyping.testdb.testdata.TestcaseGenerator;

import java.util.Locale;

import org.junit.Test;

/**
 * The rules and error paths the single receipt jobs rest on.
 */
public class SingleReceiptRulesTest {

	/**
	 * prepareInput turns the properties into an input result, which the module checks on its own.
	 */
	private static VerificationResult run(BaseVerificationModule module, VerificationProperty... inputs) {
		return module.verifySingle(BaseVerificationModule.prepareInput(inputs));
	}

	/**
	 * A single key and value pair for run.
	 */
	private static VerificationProperty p(at.prilara.regkassen.verification.common.data.VerificationInputOutput key, String value) {
		return new VerificationProperty(key, value);
	}

	@Test
	public void receiptTimeMustNotLieAfterTheTimeOfVerification() {
		// DATE_LATEST is the time of verification, with milliseconds
		VerificationProperty earliest = p(DATE_EARLIEST, "2015-09-01T00:00:00");
		// The time of verification is 10:00:00.500, while the receipt times have whole seconds.
		VerificationProperty latest = p(DATE_LATEST, "2016-05-01T10:00:00.500");
		assertEquals(PASS, run(new SemanticTimeofReceiptVerificationModule(), p(RECEIPT_DATE_AND_TIME, "2016-05-01T10:00:00"), earliest, latest).getVerificationState());
		// 10:00:01 lies past the half second, so the receipt fails.
		assertEquals(FAIL, run(new SemanticTimeofReceiptVerificationModule(), p(RECEIPT_DATE_AND_TIME, "2016-05-01T10:00:01"), earliest, latest).getVerificationState());
		// the twin of the AbstractMainModule flows allows one minute more
		assertEquals(PASS, run(new TimeWithinPeriodModule(), p(RECEIPT_DATE_AND_TIME, "2016-05-01T10:01:00"), earliest, latest).getVerificationState());
		// One minute past the limit is 10:01:00.500: 10:01:00 still passes, 10:01:01 does not.
		assertEquals(FAIL, run(new TimeWithinPeriodModule(), p(RECEIPT_DATE_AND_TIME, "2016-05-01T10:01:01"), earliest, latest).getVerificationState());

		String receipt = STANDARD.getReceipt();
		// Replaces the receipt's time text with a time far in the future and leaves every other
		// field as it was.
		String future = receipt.replace(CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RECEIPT_DATE_AND_TIME), "2099-01-01T00:00:00");
		VerificationResult app = toplevel(toplevelDb(new GeneratedTestDB().add(STANDARD)), future, sid(receipt), "APP", "en");
		// On the APP path the top-level message names the time as out of range.
		assertEquals(I18nDetailedMessageID.TIME_OUT_OF_RANGE, app.getDetailedMsgID());
		mainDb(new GeneratedTestDB().add(STANDARD));
		// The entry point needs the registry set just above; the time fault then shows as its own
		// sub result.
		VerificationResult single = new DefaultSingleReceiptEntryPoint().verifySingle(input(future, sid(receipt), "FULL", null));
		assertEquals(FAIL, single.getSubResult(VerificationID.TIMEOFRECEIPT_WITHIN_PERIOD).getVerificationState());
	}

	@Test
	public void receiptTimeFormat() {
		VerificationResult valid = run(new FormatTimeFormatVerificationModule(), p(RECEIPT_DATE_AND_TIME, "2016-05-01T10:00:00"));
		assertEquals(PASS, valid.getVerificationState());
		// A valid time is given back with milliseconds added.
		assertEquals("2016-05-01T10:00:00.000", valid.getOutputData(TIMEOFRECEIPT).getValue());
		// A month of 13 fails, and so does the dotted day-first form.
		assertEquals(FAIL, run(new FormatTimeFormatVerificationModule(), p(RECEIPT_DATE_AND_TIME, "2016-13-01T10:00:00")).getVerificationState());
		assertEquals(FAIL, run(new FormatTimeFormatVerificationModule(), p(RECEIPT_DATE_AND_TIME, "01.05.2016 10:00")).getVerificationState());
	}

	@Test
	public void turnoverCounterFieldIsBase64WithTrainingAndStornoValues() {
		for (String value : new String[] { "VFJB", "U1RP", "8mzgw5szcCs=" }) {
			assertEquals(value, PASS, run(new FormatTurnoverVerificationModule(), p(ENCRYPTED_TURN_OVER_VALUE, value)).getVerificationState());
		}
		// Each failing value differs from a passing one: one character short, a '$' outside the
		// base64 alphabet, or the padding '=' left off.
		for (String value : new String[] { "VFJ", "8mzgw5sz$Cs=", "8mzgw5szcCs" }) {
			assertEquals(value, FAIL, run(new FormatTurnoverVerificationModule(), p(ENCRYPTED_TURN_OVER_VALUE, value)).getVerificationState());
		}
	}

	@Test
	public void rkSuiteMustBeWellFormedAndSupported() {
		// "R1-AT01" is malformed and fails the format sub result; "R2-AT0" is well formed but not
		// supported.
		VerificationResult malformed = run(new RKSuiteModule(), p(RK_STRING, "R1-AT01"));
		assertEquals(FAIL, malformed.getVerificationState());
		assertEquals(FAIL, malformed.getSubResult(VerificationID.FORMAT_RK_STRING).getVerificationState());
		VerificationResult unsupported = run(new RKSuiteModule(), p(RK_STRING, "R2-AT0"));
		assertEquals(FAIL, unsupported.getVerificationState());
		assertEquals(I18nDetailedMessageID.RKSUITE_INVALID, unsupported.getDetailedMsgID());
		// A supported suite also yields the system type as output.
		assertEquals("CLOSED", run(new RKSuiteModule(), p(RK_STRING, "R1-AT0")).getOutputData(SYSTEM_TYPE).getValue());
	}

	@Test
	public void startReceiptPassesTheLocalizedCheckOnlyWhenCached() {
		DBTestcase start = TestcaseGenerator.generate(false, TypeOfReceipt.START_BELEG, true);
		at.prilara.regkassen.testdb.MockDBModule db = mainDb(new GeneratedTestDB().add(start));
		// With the default registry the start receipt is not cached, and this fails the check.
		VerificationResult notCached = new LocalizedEntryPoint().verifySingle(input(start.getReceipt(), null, "FULL", "en"));
		assertEquals(FAIL, notCached.getVerificationState());
		assertEquals(FAIL, notCached.getSubResult(VerificationID.AUTHORITY_CACHED_STARTRECEIPT).getVerificationState());
		// The same registry object is changed in place, so the next run sees every receipt as
		// cached.
		db.setAlwaysCached(true);
		assertEquals(PASS, new LocalizedEntryPoint().verifySingle(input(start.getReceipt(), null, "FULL", "en")).getVerificationState());
	}

	@Test
	public void aStepThatThrowsAfterThePassFailsTheReceipt() {
		// A registry whose log store throws on every write.
		at.prilara.regkassen.testdb.MockDBModule logStoreDown = new at.prilara.regkassen.testdb.MockDBModule() {
			@Override
			public VerificationResult logVerificationResult(VerificationResult result) {
				throw new IllegalStateException("the log store is down");
			}
		};
		logStoreDown.setGeneratedTestDB(new GeneratedTestDB().add(STANDARD));
		AbstractMainModule.setDB(logStoreDown);
		String receipt = STANDARD.getReceipt();
		// The exception thrown after the checks is expected to turn both entry points' results
		// into FAIL.
		assertEquals(FAIL, new DefaultSingleReceiptEntryPoint().verifySingle(input(receipt, sid(receipt), "FULL", null)).getVerificationState());
		assertEquals(FAIL, new LocalizedEntryPoint().verifySingle(input(receipt, null, "FULL", "en")).getVerificationState());
	}

	@Test
	public void startReceiptFailsForACashBoxAlreadyInService() {
		// A start receipt for a cash box already IN_BETRIEB at the receipt's time fails, even
		// though it may be activated.
		VerificationResult result = run(new StateCashboxVerificationModule(), p(TYPE_RECEIPT, "START_BELEG"), p(CAN_ACTIVATE, "true"),
				p(STATE_CASHBOX_TIMEOFVERIFICATION, "REGISTRIERT"), p(STATE_CASHBOX_TIMEOFRECEIPT, "IN_BETRIEB"));
		assertEquals(FAIL, result.getVerificationState());
	}

	@Test
	public void registryWithoutSidIsAnInternalError() {
		// The registry can no longer answer for the receipt's signer, which the entry point is
		// expected to report only as an internal error.
		mainDb(new GeneratedTestDB().add(STANDARD)).setZdaUnknown(true);
		VerificationResult result = new LocalizedEntryPoint().verifySingle(input(STANDARD.getReceipt(), null, "FULL", "en"));
		assertEquals(FAIL, result.getVerificationState());
		assertEquals("The check could not be carried out because of an internal error.", result.getVerificationResultDetailedMessage());
	}

	@Test
	public void everyIdHasATextInGermanAndEnglish() {
		// A text equal to the enum name would mean the ID lacks one, which the assert rejects.
		for (Locale locale : new Locale[] { Locale.GERMAN, Locale.ENGLISH }) {
			for (I18nDetailedMessageID id : I18nDetailedMessageID.values()) {
				VerificationResult result = new VerificationResult();
				result.setDetailedMessage(id, "x");
				assertNotEquals(id.name(), ResourceInjector.transform(result, locale).getVerificationResultDetailedMessage());
			}
			for (VerificationID id : VerificationID.values()) {
				VerificationResult result = new VerificationResult();
				result.setVerificationId(id);
				assertNotEquals(id.name(), ResourceInjector.transform(result, locale).getVerificationTextualDescription());
			}
		}
		// French has no texts: the parent, with no message ID, stays null, while the child gets
		// the German text with its value "STO" filled in.
		VerificationResult parent = new VerificationResult();
		VerificationResult child = new VerificationResult();
		child.setDetailedMessage(I18nDetailedMessageID.TURNOVER_COUNTER_NEQ, "STO");
		parent.addVerificationResult(child);
		ResourceInjector.transform(parent, new Locale("fr"));
		assertNull(parent.getVerificationResultDetailedMessage());
		assertEquals("Der Umsatzzähler hat nicht den Wert STO.", child.getVerificationResultDetailedMessage());
	}
}
