package at.prilara.regkassen.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The RK suites a receipt may name, e.g. R1 for the RK strings R1-AT0 and R1-AT100.
 */
public enum RKSuiteIdentifier {
	R1("R1", "SHA256withECDSA", "EC", "SHA-256", 8);

	private static final Pattern RK_STRING = Pattern.compile("(R[0-9]+)-AT[0-9]+");

	private final String suiteID;
	private final String javaSignatureAlgorithm;
	private final String javaPublicKeySpec;
	private final String hashAlgorithmForPreviousSignatureValue;
	private final int numberOfBytesExtractedFromPrevSigHash;

	RKSuiteIdentifier(String suiteID, String javaSignatureAlgorithm, String javaPublicKeySpec,
			String hashAlgorithmForPreviousSignatureValue, int numberOfBytesExtractedFromPrevSigHash) {
		this.suiteID = suiteID;
		this.javaSignatureAlgorithm = javaSignatureAlgorithm;
		this.javaPublicKeySpec = javaPublicKeySpec;
		this.hashAlgorithmForPreviousSignatureValue = hashAlgorithmForPreviousSignatureValue;
		this.numberOfBytesExtractedFromPrevSigHash = numberOfBytesExtractedFromPrevSigHash;
	}

	/**
	 * The suite named by an RK string such as "R1-AT100", or null if the text is no RK string of a
	 * known suite.
	 */
	public static RKSuiteIdentifier fromRKString(String rkString) {
		if (rkString == null) {
			return null;
		}
		Matcher m = RK_STRING.matcher(rkString);
		if (!m.matches()) {
			return null;
		}
		for (RKSuiteIdentifier id : values()) {
			if (id.suiteID.equals(m.group(1))) {
				return id;
			}
		}
		return null;
	}

	public static boolean isSupported(String rkString) {
		return fromRKString(rkString) != null;
	}

	public String getJavaSignatureAlgorithm() {
		return javaSignatureAlgorithm;
	}

	public String getJavaPublicKeySpec() {
		return javaPublicKeySpec;
	}

	public String getHashAlgorithmForPreviousSignatureValue() {
		return hashAlgorithmForPreviousSignatureValue;
	}

	public int getNumberOfBytesExtractedFromPrevSigHash() {
		return numberOfBytesExtractedFromPrevSigHash;
	}
}
