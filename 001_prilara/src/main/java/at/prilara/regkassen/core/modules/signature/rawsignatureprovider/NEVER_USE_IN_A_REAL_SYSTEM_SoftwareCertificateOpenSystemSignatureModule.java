package at.prilara.regkassen.core.modules.signature.rawsignatureprovider;

import at.prilara.regkassen.common.RKSuite;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Open system: an EC P-256 key made in memory with a self-signed certificate, standing in for one
 * issued by the trust service provider of the given RK suite. The private key is not protected at
 * all.
 */
public class NEVER_USE_IN_A_REAL_SYSTEM_SoftwareCertificateOpenSystemSignatureModule extends NEVER_USE_IN_A_REAL_SYSTEM_SoftwareKeySignatureModule {

    private final RKSuite rkSuite;
    private final List<Certificate> certificateChain;
    private final X509Certificate certificate;

    /**
     * @param certificateChain the certificates of the issuing CAs, for a DEP export's
     *                         "Zertifizierungsstellen"; null for none, as the certificate is self-signed
     */
    public NEVER_USE_IN_A_REAL_SYSTEM_SoftwareCertificateOpenSystemSignatureModule(RKSuite rkSuite, List<Certificate> certificateChain) {
        super(null);
        this.rkSuite = rkSuite;
        this.certificateChain = certificateChain == null ? new ArrayList<>() : certificateChain;
        try {
            // positive, so that its hexadecimal form in the receipts has no sign
            BigInteger serial = new BigInteger(64, new SecureRandom()).add(BigInteger.ONE);
            X500Name name = new X500Name("CN=NEVER USE IN A REAL SYSTEM " + serial.toString(16));
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial,
                    new Date(now - 24L * 3600 * 1000), new Date(now + 5L * 365 * 24 * 3600 * 1000), name, keyPair.getPublic());
            certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public RKSuite getRKSuite() {
        return rkSuite;
    }

    @Override
    public String getSerialNumberOfKeyID() {
        return certificate.getSerialNumber().toString(16);
    }

    @Override
    public Certificate getSigningCertificate() {
        return certificate;
    }

    public List<Certificate> getCertificateChain() {
        return certificateChain;
    }
}
