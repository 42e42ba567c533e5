package at.prilara.regkassen.core.modules.signature.rawsignatureprovider;

import at.prilara.regkassen.common.RKSuite;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 * Closed system: an EC P-256 key made in memory, with no certificate, under the given key ID (the
 * company ID and key ID, e.g. "U:ATU12345678-K1"). The private key is not protected at all. The open
 * system module adds a certificate to the same key handling.
 */
public class NEVER_USE_IN_A_REAL_SYSTEM_SoftwareKeySignatureModule implements SignatureModule {

    private final String keyId;
    protected final KeyPair keyPair;

    public NEVER_USE_IN_A_REAL_SYSTEM_SoftwareKeySignatureModule(String keyId) {
        this.keyId = keyId;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public RKSuite getRKSuite() {
        return RKSuite.R1_AT0;
    }

    @Override
    public String getSerialNumberOfKeyID() {
        return keyId;
    }

    @Override
    public byte[] signData(byte[] dataToBeSigned) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initSign(keyPair.getPrivate());
            signature.update(dataToBeSigned);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public PublicKey getSigningPublicKey() {
        return keyPair.getPublic();
    }

    @Override
    public Certificate getSigningCertificate() {
        return null;
    }
}
