// Stand-in for the outside point-of-sale client, written from its caller RKSVClientTest (003_test).
package net.pelnono.pos.rksv.common.exceptions;

public class RKSVClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public RKSVClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
