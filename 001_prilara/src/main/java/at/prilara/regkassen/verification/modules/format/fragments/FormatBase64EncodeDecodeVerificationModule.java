/*
 * Decides whether a string is canonical standard Base64 in two stages. First a character validity
 * module runs on the same value. Only if that passes does a round trip decode the string and
 * re-encode the bytes. The report's state is FAIL if either stage fails, and an exception thrown
 * along the way is stored on the report as a stack trace instead of being passed on.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

@VerificationModule(inputProperties = { VerificationInputOutput.BASE64_STRING }, verificationID = VerificationID.FORMAT_BASE64_DECODE_ENCODE, version = 1)
public class FormatBase64EncodeDecodeVerificationModule extends BaseVerificationModule {

	// Passes the value under BASE64_CHARS, the input key of the validity module.
	private VerificationResult verifyBase64Validity(String value) {
		FormatBase64ValidityVerificationModule module = new FormatBase64ValidityVerificationModule();
		return module.verifySingle(BaseVerificationModule.prepareInput(new VerificationProperty(VerificationInputOutput.BASE64_CHARS, value)));
	}

	// Reads the string from the BASE64_STRING input of vres itself and writes the outcome straight
	// onto vres. Only an exact match of the re-encoded text counts, so a string that decodes but
	// is not the encoding its own bytes produce fails. The finally block sets the state on every
	// path, including after an exception.
	protected void checkBase64DecodeEncode(VerificationResult vres, boolean urlSafe) {
		VerificationState ret = VerificationState.FAIL;
		VerificationProperty p = vres.getInputData(VerificationInputOutput.BASE64_STRING);
		String base64Value = p.getValue();
		try {
			byte[] decoded = CashBoxUtils.base64Decode(base64Value, urlSafe);
			String base64Encoded = CashBoxUtils.base64Encode(decoded, urlSafe);
			if (base64Encoded.equals(base64Value)) {
				ret = VerificationState.PASS;
			} else {
				ret = VerificationState.FAIL;
			}
		} catch (Throwable t) {
			ret = VerificationState.FAIL;
			vres.setStackTrace(Throwables.getStackTraceAsString(t));
		} finally {
			vres.setVerificationState(ret);
		}
	}

	@Override
	public VerificationResult doVerify(VerificationResult report) {
		VerificationProperty base64String = report.getInputData(VerificationInputOutput.BASE64_STRING);
		VerificationResult vres = verifyBase64Validity(base64String.getValue());
		report.addVerificationResult(vres);
		if (vres.getVerificationState() != VerificationState.PASS) {
			report.setVerificationState(VerificationState.FAIL);
		} else {
			try {
				// Called with urlSafe false, so the round trip uses the standard alphabet; the
				// outer catch covers failures outside the inner try, such as reading the input
				// property.
				checkBase64DecodeEncode(report, false);
			} catch (Throwable e) {
				report.setVerificationState(VerificationState.FAIL);
				report.setStackTrace(Throwables.getStackTraceAsString(e));
			}
		}
		return report;
	}

}
