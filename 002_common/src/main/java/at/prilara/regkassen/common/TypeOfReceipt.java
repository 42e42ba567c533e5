package at.prilara.regkassen.common;

/**
 * Kinds of receipts; UNKNOWN stands for a receipt whose type could not be determined.
 */
public enum TypeOfReceipt {
	START_BELEG,
	STANDARD_BELEG,
	NULL_BELEG,
	STORNO_BELEG,
	TRAINING_BELEG,
	UNKNOWN
}
