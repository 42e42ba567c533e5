/*
 * Holds the verification material of one signature device as text; CheckDEPExportFormat hands
 * signatureCertificateOrPublicKey back unchanged as the result of a registry lookup.
 */
package at.prilara.regkassen.core.base.cashboxsimulation;

/**
 * signatureDeviceType is "CERTIFICATE" (Base64 DER certificate, open system) or "PUBLIC_KEY"
 * (Base64 X.509 SubjectPublicKeyInfo, closed system).
 */
public class CertificateOrPublicKeyContainer {

    /**
     * Lookups in CryptographicMaterialContainer go by the map key, not by this field.
     */
    private String id;
    private String signatureDeviceType;
    /**
     * Base64 text whose format depends on signatureDeviceType.
     */
    private String signatureCertificateOrPublicKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSignatureDeviceType() {
        return signatureDeviceType;
    }

    public void setSignatureDeviceType(String signatureDeviceType) {
        this.signatureDeviceType = signatureDeviceType;
    }

    public String getSignatureCertificateOrPublicKey() {
        return signatureCertificateOrPublicKey;
    }

    public void setSignatureCertificateOrPublicKey(String signatureCertificateOrPublicKey) {
        this.signatureCertificateOrPublicKey = signatureCertificateOrPublicKey;
    }
}
