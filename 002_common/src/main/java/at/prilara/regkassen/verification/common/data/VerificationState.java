package at.prilara.regkassen.verification.common.data;

/**
 * State of a verification result.
 */
public enum VerificationState {
	PASS,
	FAIL,
	NOT_EXECUTED
}
