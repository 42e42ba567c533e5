/*
 * Base for fragment modules that accept an input only when the whole string matches a regular
 * expression.
 */
package at.prilara.regkassen.verification.modules.format.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

public abstract class FormatCharacterValidationModule extends BaseVerificationModule {
	/**
	 * String.matches requires the entire value to match, not just part of it. If matching throws,
	 * for example on a null input, the result is FAIL with the stack trace kept; the finally block
	 * writes the state on every path, before either return.
	 */
	protected VerificationResult checkregexValidity(VerificationInputOutput id, VerificationResult vres, String expression) {
		VerificationState ret = VerificationState.FAIL;
		String input = vres.getInputData(id).getValue();
		try {
			if (input.matches(expression))
				ret = VerificationState.PASS;
			else
				ret = VerificationState.FAIL;
		} catch (Throwable t) {
			ret = VerificationState.FAIL;
			vres.setStackTrace(Throwables.getStackTraceAsString(t));
			return vres;
		} finally {
			vres.setVerificationState(ret);
		}
		return vres;
	}
}
