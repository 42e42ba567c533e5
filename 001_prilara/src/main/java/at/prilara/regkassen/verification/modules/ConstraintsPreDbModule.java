/*
 * Runs the pre-database checks on a receipt string as a fixed chain: basic constraints, RK suite,
 * certificate serial number or company and key ID, date/time format, and whether the date lies
 * between a fixed earliest date and DATE_LATEST. Each sub-result is added to the caller's result.
 * The chain returns at the first failure with the state still FAIL. Only when every step passes
 * are the serial/company-keyID field and the cashbox ID taken from the machine code, added as
 * outputs, and the state set to PASS.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.constraints.TimeWithinPeriodModule;
import at.prilara.regkassen.verification.modules.checks.RKSuiteModule;
import at.prilara.regkassen.verification.modules.format.fragments.FormatSerialNumberVerificationModule;
import at.prilara.regkassen.verification.modules.format.fragments.FormatTimeFormatVerificationModule;

import java.util.HashSet;

/**
 * This module checks the basic constraints of an RKSV receipt identifier.<br>
 * The checks include format, rk suite, certificate serial number or company and keyID (depending on the given system type), date and time, and that the date lies within the valid period.
 * <br>
 */
@VerificationModule(inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.DATE_LATEST}, version = 1, verificationID = VerificationID.CONSTRAINTS_PRE_DB)
public class ConstraintsPreDbModule extends BaseVerificationModule {

	// The sub-modules are created once per instance and reused on every doVerify call.
	private final BaseVerificationModule rkSuiteModule = new RKSuiteModule();
	private final BaseVerificationModule serialModule = new FormatSerialNumberVerificationModule();
	private final BaseVerificationModule dateTimeModule = new FormatTimeFormatVerificationModule();
	private final BaseVerificationModule basicConstraintsModule = new BasicConstraintsModule();
	private final BaseVerificationModule timeWithinPeriodModule = new TimeWithinPeriodModule();

	@Override
	protected VerificationResult doVerify(final VerificationResult result) {

		// Starting at FAIL means each early return below reports failure without setting the state
		// again.
		result.setVerificationState(VerificationState.FAIL);
		String receipt = result.getInputData(VerificationInputOutput.RECEIPT).getValue();

		// format check
		VerificationResult ret = basicConstraintsModule.verifySingle(basicConstraintsModule.prepareInput(result));
		result.addVerificationResult(ret);
		// A failed basic check stops the chain before any field is taken out of the receipt.
		if (ret.getVerificationState() == VerificationState.FAIL) {
			return result;
		}

		//rk suite check
		String rkString = CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RK_SUITE);
		// The RK suite field is checked on its own, wrapped as an RK_STRING property.
		ret = rkSuiteModule.verifySingle(prepareInput(new VerificationProperty(VerificationInputOutput.RK_STRING, rkString)));
		result.addVerificationResult(ret);
		if (ret.getVerificationState() == VerificationState.FAIL) {
			return result;
		}

		//serial check
		String certificateOrCompanyIDandKeyID = CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID);
		// SYSTEM_TYPE is read from ret, which here still holds the RK suite result. The serial
		// check therefore depends on the suite step running just before it. Reordering the steps
		// would hand it another module's outputs.
		ret = serialModule.verifySingle(prepareInput(new VerificationProperty(VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID, certificateOrCompanyIDandKeyID), ret.getOutputData(VerificationInputOutput.SYSTEM_TYPE)));
		result.addVerificationResult(ret);
		if (ret.getVerificationState() == VerificationState.FAIL) {
			return result;
		}

		//date time check
		String receiptDateTimeString = CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RECEIPT_DATE_AND_TIME);
		ret = dateTimeModule.verifySingle(prepareInput(new VerificationProperty(VerificationInputOutput.RECEIPT_DATE_AND_TIME, receiptDateTimeString)));
		result.addVerificationResult(ret);
		if (ret.getVerificationState() == VerificationState.FAIL) {
			return result;
		}

		//time within valid period check
		VerificationProperty receiptTime = new VerificationProperty(VerificationInputOutput.RECEIPT_DATE_AND_TIME, CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RECEIPT_DATE_AND_TIME));
		// Fixed lower bound of the valid period. TimeWithinPeriodModule parses it with its receipt
		// date format, so it must keep this shape.
		VerificationProperty earliest = new VerificationProperty(VerificationInputOutput.DATE_EARLIEST, "2015-09-01T00:00:00");
		HashSet<VerificationProperty> periodInput = new HashSet<>();
		// DATE_LATEST is passed on unchanged from this module's own input.
		periodInput.add(result.getInputData(VerificationInputOutput.DATE_LATEST));
		periodInput.add(earliest);
		periodInput.add(receiptTime);
		ret = timeWithinPeriodModule.verifySingle(BaseVerificationModule.prepareInput(periodInput));
		result.addVerificationResult(ret);
		// Unlike the earlier steps, this tests for anything other than PASS, so any state besides
		// PASS ends the chain.
		if (ret.getVerificationState() != VerificationState.PASS) {
			return result;
		}

		// Outputs are added only after all five checks passed, so a failed result carries no
		// extracted identifiers.
		result.addOutput(new VerificationProperty(VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID, CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID)));
		result.addOutput(new VerificationProperty(VerificationInputOutput.CASHBOX_ID, CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CASHBOX_ID)));

		//all checks passed
		result.setVerificationState(VerificationState.PASS);
		return result;
	}
}
