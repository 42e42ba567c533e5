package at.prilara.regkassen.core.base.cashboxsimulation;

import java.util.HashMap;
import java.util.Map;

/**
 * The AES key of a cash box and its certificates or public keys, keyed by the serial number or key
 * ID that the receipts carry.
 */
public class CryptographicMaterialContainer {

    private String base64AESKey;
    private Map<String, CertificateOrPublicKeyContainer> certificateOrPublicKeyMap = new HashMap<>();

    public String getBase64AESKey() {
        return base64AESKey;
    }

    public void setBase64AESKey(String base64AESKey) {
        this.base64AESKey = base64AESKey;
    }

    public Map<String, CertificateOrPublicKeyContainer> getCertificateOrPublicKeyMap() {
        return certificateOrPublicKeyMap;
    }

    public void setCertificateOrPublicKeyMap(Map<String, CertificateOrPublicKeyContainer> certificateOrPublicKeyMap) {
        this.certificateOrPublicKeyMap = certificateOrPublicKeyMap;
    }
}
