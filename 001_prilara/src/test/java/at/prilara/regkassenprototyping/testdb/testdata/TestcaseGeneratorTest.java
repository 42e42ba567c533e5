/*
 * Checks TestcaseGenerator for both closed and open systems, every receipt type except UNKNOWN,
 * and a working or damaged signature device. For each combination it asserts the field count, type
 * and flags, the RK suite, the tax sums and the turnover counter field. For a working device it
 * also checks the ECDSA signature. verifies rebuilds the JWS from the machine code and checks it
 * with plain java.security, apart from the verification modules.
 */
package at.prilara.regkassenprototyping.testdb.testdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

public class TestcaseGeneratorTest {

    @Test
    public void generatesSignedReceiptOfEveryKind() throws Exception {
        for (boolean closed : new boolean[] {true, false}) {
            for (TypeOfReceipt type : TypeOfReceipt.values()) {
                if (type == TypeOfReceipt.UNKNOWN) {
                    continue;
                }
                for (boolean working : new boolean[] {true, false}) {
                    String what = closed + " " + type + " " + working;
                    DBTestcase tc = TestcaseGenerator.generate(closed, type, working);
                    String receipt = tc.getReceipt();
                    // The machine code starts with an underscore, so splitting on it gives an
                    // empty first part plus 13 fields.
                    assertEquals(what, 14, receipt.split("_").length);
                    assertEquals(what, type, tc.getReceiptType());
                    assertEquals(what, working, tc.isSigned());
                    assertEquals(what, closed, tc.isClosed());
                    assertEquals(what, closed ? "R1-AT0" : "R1-AT100", value(receipt, MachineCodeValue.RK_SUITE));
                    // Start and null receipts carry zero sums; the other types carry 0,90 in the
                    // normal and 1,00 in the besonders tax set.
                    boolean zero = type == TypeOfReceipt.START_BELEG || type == TypeOfReceipt.NULL_BELEG;
                    assertEquals(what, zero ? "0,00" : "0,90", value(receipt, MachineCodeValue.SUM_TAX_SET_NORMAL));
                    assertEquals(what, zero ? "0,00" : "1,00", value(receipt, MachineCodeValue.SUM_TAX_SET_BESONDERS));

                    String counter = value(receipt, MachineCodeValue.ENCRYPTED_TURN_OVER_VALUE);
                    // Training and storno receipts carry the fixed TurnoverCounterType TRA and STO
                    // values; the rest carry an encrypted counter, decrypted with the IV from the
                    // cash box and receipt IDs and the testcase's AES key.
                    if (type == TypeOfReceipt.TRAINING_BELEG) {
                        assertEquals(what, "VFJB", counter);
                    } else if (type == TypeOfReceipt.STORNO_BELEG) {
                        assertEquals(what, "U1RP", counter);
                    } else {
                        // the start receipt before it adds nothing
                        long expected = type == TypeOfReceipt.STANDARD_BELEG ? 2645 : 0;
                        assertEquals(what, expected, CryptoUtil.decryptTurnOverCounter(counter, "SHA-256",
                                value(receipt, MachineCodeValue.CASHBOX_ID), value(receipt, MachineCodeValue.RECEIPT_IDENTIFIER), tc.getBase64AESKey()));
                    }
                    // Only a working device signs; the signature field of a damaged one is not
                    // checked here.
                    if (working) {
                        assertTrue(what, verifies(receipt, tc.getBase64CertOrPK(), closed));
                    }
                }
            }
        }
    }

    private static String value(String receipt, MachineCodeValue field) {
        return CashBoxUtils.getValueFromMachineCode(receipt, field);
    }

    public static boolean verifies(String receipt, String base64CertOrPK, boolean closed) throws Exception {
        // The three dot-separated JWS parts are header, payload and signature, the last two in
        // base64url.
        String[] jws = CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(receipt).split("\\.");
        Signature sig = Signature.getInstance(RKSuiteIdentifier.R1.getJavaSignatureAlgorithm());
        byte[] der = CashBoxUtils.base64Decode(base64CertOrPK, false);
        // A closed system carries an X.509 SubjectPublicKeyInfo EC key, an open one a DER
        // certificate.
        if (closed) {
            sig.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der)));
        } else {
            sig.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
        }
        // The signing input is header.payload in ASCII; the R||S signature is converted to the DER
        // form java.security.Signature verifies.
        sig.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
        return sig.verify(CryptoUtil.convertJWSConcatenatedToDEREncodedSignature(CashBoxUtils.base64Decode(jws[2], true)));
    }
}
