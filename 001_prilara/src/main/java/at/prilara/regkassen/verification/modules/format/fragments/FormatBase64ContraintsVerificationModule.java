/*
 * Base for fragment modules whose input must be Base64. A subclass names the input property and an
 * inclusive byte-count range in the constructor. The inherited doVerify runs the encode/decode
 * check on that property, and checkLengthContraints offers the byte-count test for subclasses to
 * call afterwards.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

public abstract class FormatBase64ContraintsVerificationModule extends BaseVerificationModule {

	private final int minNumBytes;
	private final int maxNumBytes;
	private final VerificationInputOutput prop;

	public FormatBase64ContraintsVerificationModule(VerificationInputOutput propertyToValidate, int minNumBytes, int maxNumBytes) {
		super();
		this.prop = propertyToValidate;
		this.minNumBytes = minNumBytes;
		this.maxNumBytes = maxNumBytes;
	}

	/**
	 * Wraps the value under BASE64_STRING, the key FormatBase64EncodeDecodeVerificationModule
	 * reads, and returns that module's result.
	 */
	private VerificationResult verifyBase64(String value) {
		FormatBase64EncodeDecodeVerificationModule vm = new FormatBase64EncodeDecodeVerificationModule();
		VerificationProperty p = new VerificationProperty(VerificationInputOutput.BASE64_STRING, value);
		return vm.verifySingle(BaseVerificationModule.prepareInput(p));
	}

	/**
	 * Decodes with the standard, not URL-safe, alphabet and accepts lengths from minNumBytes to
	 * maxNumBytes inclusive; a 12-character value ending in one '=' decodes to 8 bytes, so it
	 * passes a range of 8 to 8.
	 */
	protected boolean checkLengthContraints(String value) {
		byte[] decoded = CashBoxUtils.base64Decode(value, false);
		if (decoded.length < minNumBytes || decoded.length > maxNumBytes) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected VerificationResult doVerify(VerificationResult report) {
		// Reads whichever property the subclass named; only the Base64 form is judged here, no
		// byte count.
		String base64String = report.getInputData(prop).getValue();
		VerificationResult vres = verifyBase64(base64String);
		report.addVerificationResult(vres);
		// Any state other than PASS from the child, not only FAIL, makes this report FAIL.
		if (vres.getVerificationState() != VerificationState.PASS) {
			report.setVerificationState(VerificationState.FAIL);
		} else {
			report.setVerificationState(VerificationState.PASS);
		}
		return report;
	}

}
