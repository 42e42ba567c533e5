package at.prilara.regkassen.verification.common.data;

/**
 * State of a cash box in the registry.
 */
public enum CashBoxState {
	NICHT_REGISTRIERT,
	REGISTRIERT,
	AKTIVIERT,
	IN_BETRIEB,
	AUSGEFALLEN,
	AUSSER_BETRIEB_GENOMMEN
}
