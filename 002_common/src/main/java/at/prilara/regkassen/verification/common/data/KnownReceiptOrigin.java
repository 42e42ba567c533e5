package at.prilara.regkassen.verification.common.data;

/**
 * Where a receipt known to the registry came from.
 */
public enum KnownReceiptOrigin {
	CASHBOXAPP
}
