package at.prilara.regkassen.verification.common.data;

import java.util.Objects;

/**
 * One named value of a verification result's input or output. Properties meet in HashSets, so equal key and value
 * make equal properties.
 */
public class VerificationProperty {
	private final VerificationInputOutput key;
	private final String value;

	public VerificationProperty(VerificationInputOutput key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * The value is the constant's name.
	 */
	public VerificationProperty(VerificationInputOutput key, Enum<?> value) {
		this(key, value == null ? null : value.name());
	}

	public VerificationInputOutput getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VerificationProperty)) {
			return false;
		}
		VerificationProperty other = (VerificationProperty) o;
		return key == other.key && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
