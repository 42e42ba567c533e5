package at.prilara.regkassen.verification.common.data;

/**
 * Who asks for a verification; it decides how much of the result is shown.
 */
public enum AuthLevel {
	APP,
	CASHBOX,
	FULL,
	DEP,
	PRUEFTOOL_DEP
}
