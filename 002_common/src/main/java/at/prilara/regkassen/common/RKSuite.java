package at.prilara.regkassen.common;

/**
 * The RK suites a cash box signs with: R1_AT0 for a closed system, R1_AT100 for an open system
 * whose certificate comes from trust service provider 100.
 */
public enum RKSuite {
	R1_AT0("R1-AT0", "ES256"),
	R1_AT100("R1-AT100", "ES256");

	private final String suiteID;
	private final String jwsSignatureAlgorithm;

	RKSuite(String suiteID, String jwsSignatureAlgorithm) {
		this.suiteID = suiteID;
		this.jwsSignatureAlgorithm = jwsSignatureAlgorithm;
	}

	/**
	 * The RK string that opens the machine code, e.g. "R1-AT100".
	 */
	public String getSuiteID() {
		return suiteID;
	}

	public String getJwsSignatureAlgorithm() {
		return jwsSignatureAlgorithm;
	}
}
