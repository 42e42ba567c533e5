package at.prilara.regkassen.verification.modules.entrypoint;

/**
 * Adds nothing; the verification ID is looked up from this concrete class.
 */
public final class DefaultSingleReceiptEntryPoint extends SingleReceiptEntryPoint {
}
