package at.prilara.regkassen.verification.modules;

/**
 * Thrown when the registry holds no AES key for the receipt's cash box.
 */
public class CashBoxNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
}
