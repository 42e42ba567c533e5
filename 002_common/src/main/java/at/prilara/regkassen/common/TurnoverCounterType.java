package at.prilara.regkassen.common;

/**
 * Training and storno receipts carry the Base64 of a fixed text in the turnover counter field
 * instead of the encrypted counter.
 */
public enum TurnoverCounterType {
	TRA("VFJB", "TRA"),
	STO("U1RP", "STO");

	private final String encodedValue;
	private final String decodedValue;

	TurnoverCounterType(String encodedValue, String decodedValue) {
		this.encodedValue = encodedValue;
		this.decodedValue = decodedValue;
	}

	public String getEncodedValue() {
		return encodedValue;
	}

	public String getDecodedValue() {
		return decodedValue;
	}
}
