package at.prilara.regkassen.common;

/**
 * OPEN signs with a certificate of a trust service provider (R1-AT1 and above), CLOSED with a
 * company's own key (R1-AT0).
 */
public enum SystemType {
	OPEN,
	CLOSED
}
