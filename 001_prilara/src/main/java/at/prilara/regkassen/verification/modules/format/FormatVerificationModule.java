/*
 * Checks the format of one machine-readable receipt by cutting it into fields and handing each
 * field to its own fragment module. Every helper takes one value out of the receipt string with
 * CashBoxUtils.getValueFromMachineCode. It wraps that value as the input property its module
 * reads, runs the module through verifySingle and returns that module's result. doVerify calls the
 * helpers in a fixed order and adds every result as a child of the report it was given. The RK
 * suite check must run first, because its result supplies the system type that the serial number
 * check needs.
 */
package at.prilara.regkassen.verification.modules.format;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.GroupVerificationModule;
import at.prilara.regkassen.verification.modules.format.fragments.FormatChainingValueVerificationModule;
import at.prilara.regkassen.verification.modules.format.fragments.FormatSerialNumberVerificationModule;
import at.prilara.regkassen.verification.modules.format.fragments.FormatSignatureVerificationModule;
import at.prilara.regkassen.verification.modules.format.fragments.FormatTaxSetVerificationModule;
import at.prilara.regkassen.verification.modules.format.fragments.FormatTimeFormatVerificationModule;
import at.prilara.regkassen.verification.modules.format.fragments.FormatTurnoverVerificationModule;
import at.prilara.regkassen.verification.modules.semantic.SemanticRKSuiteVerificationModule;

@VerificationModule(inputProperties = { VerificationInputOutput.RECEIPT }, verificationID = VerificationID.FORMAT, version = 1)
public class FormatVerificationModule extends GroupVerificationModule {

	// Runs the semantic RK suite module on the RK_SUITE field, passed under the RK_STRING key that
	// module expects. Besides its pass or fail state, the returned result is read by
	// verifySerialNumber for its SYSTEM_TYPE output.
	static public VerificationResult verifyRKSuite(String receipt) {
		SemanticRKSuiteVerificationModule module = new SemanticRKSuiteVerificationModule();
		String rkString = CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RK_SUITE);
		VerificationProperty prop = new VerificationProperty(VerificationInputOutput.RK_STRING, rkString);

		return module.verifySingle(BaseVerificationModule.prepareInput(prop));
	}

	static public VerificationResult verifyTimeAndDateFormat(String receipt) {
		FormatTimeFormatVerificationModule module = new FormatTimeFormatVerificationModule();

		String receiptTimeDate = CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.RECEIPT_DATE_AND_TIME);
		VerificationProperty timeDate = new VerificationProperty(VerificationInputOutput.RECEIPT_DATE_AND_TIME, receiptTimeDate);
		return module.verifySingle(BaseVerificationModule.prepareInput(timeDate));
	}

	// Every tax set field is passed under the one SUM_TAX key, because
	// FormatTaxSetVerificationModule reads only that key; taxValue alone selects which field of
	// the receipt is checked.
	private VerificationResult verifyTax(String receipt, VerificationID vid, MachineCodeValue taxValue) {
		FormatTaxSetVerificationModule module = new FormatTaxSetVerificationModule();

		String taxString = CashBoxUtils.getValueFromMachineCode(receipt, taxValue);
		VerificationProperty taxSet = new VerificationProperty(VerificationInputOutput.SUM_TAX, taxString);
		return module.verifySingle(BaseVerificationModule.prepareInput(taxSet));
	}

	private VerificationResult verifyTurnoverValue(String receipt) {
		FormatTurnoverVerificationModule module = new FormatTurnoverVerificationModule();
		return module.verifySingle(BaseVerificationModule.prepareInput(
				new VerificationProperty(VerificationInputOutput.ENCRYPTED_TURN_OVER_VALUE,
						CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.ENCRYPTED_TURN_OVER_VALUE))));
	}

	// Gives the module two inputs: the certificate serial number or company and key ID field, and
	// the SYSTEM_TYPE output taken from sysTypeResult, which doVerify takes from verifyRKSuite.
	// The fragment chooses hex or closed-system rules from that system type.
	public static VerificationResult verifySerialNumber(String receipt, VerificationResult sysTypeResult) {
		BaseVerificationModule module = new FormatSerialNumberVerificationModule();
		VerificationProperty prop = new VerificationProperty(
				VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID,
				CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID));
		return module.verifySingle(
				BaseVerificationModule.prepareInput(prop, sysTypeResult.getOutputData(VerificationInputOutput.SYSTEM_TYPE)));
	}

	// Checks the chaining value of the previous receipt, which the fragment accepts only as Base64
	// that decodes to exactly 8 bytes.
	private VerificationResult verifyChainValue(String receipt) {
		BaseVerificationModule module = new FormatChainingValueVerificationModule();
		return module.verifySingle(BaseVerificationModule.prepareInput(new VerificationProperty(
				VerificationInputOutput.CHAINING_VALUE_PREVIOUS_RECEIPT, CashBoxUtils.getValueFromMachineCode(receipt,
						MachineCodeValue.CHAINING_VALUE_PREVIOUS_RECEIPT))));
	}

	// Checks the signature field through the signature fragment, which judges its Base64 form.
	private VerificationResult verifySignature(String receipt) {
		BaseVerificationModule module = new FormatSignatureVerificationModule();
		VerificationProperty sigString = new VerificationProperty(VerificationInputOutput.SIGNATURE_VALUE, CashBoxUtils.getValueFromMachineCode(receipt,
				MachineCodeValue.SIGNATURE_VALUE));

		return module.verifySingle(BaseVerificationModule.prepareInput(sigString));
	}

	@Override
	public VerificationResult doVerify(VerificationResult vres) {
		VerificationProperty p = vres.getInputData(VerificationInputOutput.RECEIPT);
		String receipt = p.getValue();
		// The RK suite result is kept in vr because verifySerialNumber reads the system type from
		// it further down; moving this call below the serial number check would leave that check
		// without its input.
		VerificationResult vr = verifyRKSuite(receipt);
		vres.addVerificationResult(vr);
		vres.addVerificationResult(verifyTimeAndDateFormat(receipt));

		// Five tax set fields, each checked by the same module, so the report gets five tax
		// results in this order.
		MachineCodeValue[] values = { MachineCodeValue.SUM_TAX_SET_NORMAL, MachineCodeValue.SUM_TAX_SET_ERMAESSIGT1,
				MachineCodeValue.SUM_TAX_SET_ERMAESSIGT2, MachineCodeValue.SUM_TAX_SET_NULL, MachineCodeValue.SUM_TAX_SET_BESONDERS
		};

		for (MachineCodeValue value : values)
			vres.addVerificationResult(verifyTax(receipt, VerificationID.FORMAT_TAX_SET, value));

		vres.addVerificationResult(verifyTurnoverValue(receipt));
		vres.addVerificationResult(verifySerialNumber(receipt, vr));
		vres.addVerificationResult(verifyChainValue(receipt));
		vres.addVerificationResult(verifySignature(receipt));
		return vres;
	}

}
