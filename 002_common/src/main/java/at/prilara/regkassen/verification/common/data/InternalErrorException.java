package at.prilara.regkassen.verification.common.data;

/**
 * Thrown when a verification cannot be carried out, for example when the registry gives no answer.
 */
public class InternalErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public InternalErrorException() {
		super();
	}

	public InternalErrorException(String message) {
		super(message);
	}
}
