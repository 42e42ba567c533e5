/*
 * Holds one generated receipt test case: the QR-code receipt string, its AES key and its signing
 * public key or certificate as Base64 text, the receipt type, and two flags read from the receipt
 * itself. The two public constructors differ only in whether the key material is a public key or
 * an X.509 certificate. Both encode their inputs with getEncoded, derive the flags, and delegate
 * to the private constructor, so every field is final and set once.
 */
package at.prilara.regkassenprototyping.testdb.testdata;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;

import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

public class DBTestcase {

    /**
     * Compact QR-code form of the receipt, from which both boolean flags are derived.
     */
    private final String receipt;
    private final String base64AESKey;
    private final String base64CertOrPK;
    private final TypeOfReceipt receiptType;
    private final boolean signed;
    private final boolean closed;

    /**
     * signed is false exactly when the receipt's signature field holds the failed-device marker. closed is
     * true when the serial-number/key-id field contains "-". The closed-system key id built by
     * TestcaseGenerator contains one.
     */
    public DBTestcase(String receipt, SecretKey aesKey, PublicKey publicKey, TypeOfReceipt receiptType) {
        this(receipt, CashBoxUtils.base64Encode(aesKey.getEncoded(), false), CashBoxUtils.base64Encode(publicKey.getEncoded(), false),
                receiptType,
                !CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.SIGNATURE_VALUE).equals("U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg=="),
                CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID).contains("-"));
    }

    /**
     * Same derivation as the public-key constructor, but getEncoded on a certificate can throw
     * CertificateEncodingException, which is passed to the caller rather than handled here.
     */
    public DBTestcase(String receipt, SecretKey aesKey, X509Certificate certificate, TypeOfReceipt receiptType) throws CertificateEncodingException {
        this(receipt, CashBoxUtils.base64Encode(aesKey.getEncoded(), false), CashBoxUtils.base64Encode(certificate.getEncoded(), false), receiptType,
                !CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.SIGNATURE_VALUE).equals("U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg=="),
                CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID).contains("-"));
    }


    /**
     * Stores the values unchanged and without checks, so callers must have derived signed and
     * closed from the same receipt string.
     */
    private DBTestcase(String receipt, String base64AESKey, String base64CertOrPK, TypeOfReceipt receiptType, boolean signed, boolean closed) {
        this.receipt = receipt;
        this.base64AESKey = base64AESKey;
        this.base64CertOrPK = base64CertOrPK;
        this.signed = signed;
        this.receiptType = receiptType;
        this.closed = closed;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getBase64AESKey() {
        return base64AESKey;
    }

    public String getBase64CertOrPK() {
        return base64CertOrPK;
    }

    public TypeOfReceipt getReceiptType() {
        return receiptType;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        // Serializes the whole case through RKObjectMapper, so the text form depends on how that
        // mapper treats this class's getters.
        return RKObjectMapper.stringify(this);
    }
}
