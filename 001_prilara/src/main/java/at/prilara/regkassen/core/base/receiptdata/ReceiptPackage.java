package at.prilara.regkassen.core.base.receiptdata;

/**
 * A receipt as the DEP stores it: its JWS compact representation.
 */
public class ReceiptPackage {

    private final String jwsCompactRepresentation;

    public ReceiptPackage(String jwsCompactRepresentation) {
        this.jwsCompactRepresentation = jwsCompactRepresentation;
    }

    public String getJwsCompactRepresentation() {
        return jwsCompactRepresentation;
    }
}
