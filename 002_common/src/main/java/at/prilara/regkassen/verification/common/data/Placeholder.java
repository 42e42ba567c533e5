package at.prilara.regkassen.verification.common.data;

/**
 * Stands in for a value that is not there yet, such as the previous receipt of the first one.
 */
public enum Placeholder {
	NULL
}
