package at.prilara.regkassen.verification.common.data;

/**
 * State of a signature creation device in the registry.
 */
public enum SigDeviceState {
	NICHT_REGISTRIERT,
	IN_BETRIEB,
	AUSFALL,
	AUSGEFALLEN,
	AUSSER_BETRIEB_GENOMMEN
}
