// Stand-in for the outside point-of-sale client, written from its caller RKSVClientTest (003_test).
package net.pelnono.pos.rksv.model.entities;

/**
 * The RKSV settings of a cash register under one configuration.
 */
public class RksvConfiguration {

	private final String encryptionKey;

	public RksvConfiguration(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	/**
	 * @return the turnover counter's AES key, Base64
	 */
	public String getEncryptionKey() {
		return encryptionKey;
	}
}
