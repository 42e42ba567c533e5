/*
 * Accepts a tax set amount from the SUM_TAX input when it parses as a number and has exactly two
 * characters after a single comma or a single dot. The number test runs first, and the digit test
 * runs only if it passes. Any exception in either ends the check as FAIL, with its stack trace
 * kept.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

@VerificationModule(inputProperties = {
VerificationInputOutput.SUM_TAX
}, verificationID = VerificationID.FORMAT_TAX_SET, version = 1)
public class FormatTaxSetVerificationModule extends BaseVerificationModule {

	// Tries German number parsing first and falls back to US parsing, returning false only when
	// both throw. DecimalFormat.parse reads a leading number and may ignore the rest, so the text
	// only has to start with a number, as 12abc does; abc fails both.
	protected boolean checkTaxSetFormatIsANumber(String input) throws ParseException {
		boolean ret = false;
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMAN);
		DecimalFormat df = (DecimalFormat) nf;
		try {
			@SuppressWarnings("unused")
			double value = df.parse(input).doubleValue();
			ret = true;
		} catch (ParseException e) {
			nf = NumberFormat.getNumberInstance(Locale.US);
			df = (DecimalFormat) nf;
			try {
				@SuppressWarnings("unused")
				double d = df.parse(input).doubleValue();
				ret = true;
			} catch (ParseException e2) {
				ret = false;
			}
		}
		return ret;
	}

	// Splits on comma and on dot separately, and either split must give two parts with a
	// two-character second part. For example 12,34 and 1.234,56 pass through the comma and 12.34
	// through the dot, while 12,345, 12.5 and 12 fail; the characters of the second part are not
	// checked here.
	protected boolean checkTaxSetFormat(String value) {
		String split[] = value.split(",");
		String split2[] = value.split("\\.");
		if ((split.length == 2) && (split[1].length() == 2)) {
			return true;
		}
		if ((split2.length == 2) && (split2[1].length() == 2)) {
			return true;
		}
		return false;
	}

	@Override
	public VerificationResult doVerify(VerificationResult report) {
		boolean ret = false;
		VerificationProperty p = report.getInputData(VerificationInputOutput.SUM_TAX);
		String s = p.getValue();
		VerificationState result = VerificationState.FAIL;
		try {
			// The layout test runs only when the value is a number, so text like a,bc that fits
			// the two-character layout still fails.
			ret = checkTaxSetFormatIsANumber(s);
			result = (ret) ? VerificationState.PASS : VerificationState.FAIL;
			if (result == VerificationState.PASS) {
				ret = checkTaxSetFormat(s);
				result = (ret) ? VerificationState.PASS : VerificationState.FAIL;
			}
			report.setVerificationState(result);
		} catch (Throwable e) {
			report.setVerificationState(VerificationState.FAIL);
			report.setStackTrace(Throwables.getStackTraceAsString(e));
		}

		return report;
	}

}
