/*
 * Checks the certificate serial number or company and key ID field against rules chosen by the
 * system type passed with it. For an OPEN system the value must be hexadecimal, and a passing
 * value is also published as the SERIALNUMBER output. For a CLOSED system it must match the
 * closed-system serial pattern, and no output is added. Each check's result is attached as a
 * child, and its failure turns this report to FAIL.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.common.SystemType;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(inputProperties = { VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID, VerificationInputOutput.SYSTEM_TYPE }, verificationID = VerificationID.FORMAT_SERIAL_NUMBER, version = 1)
public class FormatSerialNumberVerificationModule extends BaseVerificationModule {

	// The caller supplies the property under HEX_CHARS, the key the hex module reads.
	private VerificationResult verifyHexValidity(VerificationProperty serialNumber) {
		FormatHexValidityVerificationModule module = new FormatHexValidityVerificationModule();
		return module.verifySingle(BaseVerificationModule.prepareInput(serialNumber));
	}

	// The caller supplies the property under CLOSED_SYSTEM_CID_KID, the key the closed-system
	// module reads.
	private VerificationResult verifyClosedSerialValidity(VerificationProperty serialNumber) {
		FormatClosedSystemSerialVerificationModule module = new FormatClosedSystemSerialVerificationModule();
		return module.verifySingle(BaseVerificationModule.prepareInput(serialNumber));

	}

	@Override
	protected VerificationResult doVerify(VerificationResult vres) {
		VerificationProperty serialNumber = vres.getInputData(VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID);
		// The state starts as PASS and is only lowered below, so a system type other than OPEN or
		// CLOSED ends as PASS without any check of the value.
		vres.setVerificationState(VerificationState.PASS);

		String type = vres.getInputData(VerificationInputOutput.SYSTEM_TYPE).getValue();
		// Enum.valueOf needs the exact, case-sensitive constant name in the SYSTEM_TYPE input.
		SystemType systemType = SystemType.valueOf(type);
		if (systemType == null) {
			vres.setDetailedMessage(I18nDetailedMessageID.SYSTEMTYPE_UNKNOWN);
			vres.setVerificationState(VerificationState.FAIL);
			return vres;
		}

		switch (systemType) {
		case OPEN:
			VerificationResult res = verifyHexValidity(new VerificationProperty(VerificationInputOutput.HEX_CHARS, serialNumber.getValue()));
			vres.addVerificationResult(res);
			if (res.getVerificationState() != VerificationState.PASS) {
				vres.setVerificationState(VerificationState.FAIL);
			} else {
				// Only OPEN systems publish the serial number as output, and only after the hex
				// check passed.
				vres.addOutput(new VerificationProperty(VerificationInputOutput.SERIALNUMBER, serialNumber.getValue()));
			}
			break;
		case CLOSED:
			VerificationResult closedRes = verifyClosedSerialValidity(
					new VerificationProperty(VerificationInputOutput.CLOSED_SYSTEM_CID_KID, serialNumber.getValue()));
			vres.addVerificationResult(closedRes);
			if (closedRes.getVerificationState() != VerificationState.PASS) {
				vres.setVerificationState(VerificationState.FAIL);
			}
			break;
		default:
			break;
		}
		return vres;
	}

}
