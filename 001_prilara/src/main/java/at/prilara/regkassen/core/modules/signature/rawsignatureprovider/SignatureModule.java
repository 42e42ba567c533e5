package at.prilara.regkassen.core.modules.signature.rawsignatureprovider;

import at.prilara.regkassen.common.RKSuite;

import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * A signing key with what the receipts say about it.
 */
public interface SignatureModule {

    RKSuite getRKSuite();

    /**
     * The receipt's serial field: the certificate serial in hexadecimal (open system) or the company
     * ID and key ID (closed system).
     */
    String getSerialNumberOfKeyID();

    /**
     * @return the JWS signature of the data, R||S
     */
    byte[] signData(byte[] dataToBeSigned);

    PublicKey getSigningPublicKey();

    /**
     * @return the signing certificate, null in a closed system
     */
    Certificate getSigningCertificate();
}
