/*
 * Loads the example data of two test database classes and runs one shared check over each. The
 * getters are passed as method references, so the differently named AES key getters fit the same
 * parameter. For both the open and the closed set, the check compares keys, signatures, suites and
 * the final turnover counter with the bundled data.
 */
package at.prilara.regkassen.testdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.core.base.cashboxsimulation.CryptographicMaterialContainer;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;
import at.prilara.regkassenprototyping.testdb.testdata.TestcaseGeneratorTest;

import java.util.Set;
import java.util.function.Function;

import org.junit.Test;

public class TestDatabaseTest {

    /**
     * A receipt whose signature value equals this string counts as unsigned, and its ID must then
     * be missing from the working signature device set.
     */
    private static final String FAILED = "U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg==";

    @Test
    public void loadsExampleData071() throws Exception {
        TestDatabase db = TestDatabase.getInstance();
        // The working set is fetched once and used for both the open and the closed pass.
        check("example-output-0.7.1", db::getReceipts, db::getSerialnumbers, db.getReceiptsIDsWithWorkingSignatureDevices(),
                db::getPubKeyOrCert, db::getMismatchingPubkeys, db::getAesKey);
    }

    @Test
    public void loadsExampleData06() throws Exception {
        // The other package's TestDatabase is written out in full because both classes share a
        // simple name.
        at.prilara.regkassenprototyping.testdb.TestDatabase db = at.prilara.regkassenprototyping.testdb.TestDatabase.getInstance();
        check("example-output-0.6", db::getReceipts, db::getSerialnumbers, db.getReceiptsIDsWithWorkingSignatureDevices(),
                db::getPubKeyOrCert, db::getMismatchingPubkeys, db::getAesKey1);
        // For this data set, both AES key getters must return the same key for every closed
        // receipt's cash box.
        for (String receipt : db.getReceipts(true)) {
            String cashBoxId = value(receipt, MachineCodeValue.CASHBOX_ID);
            assertEquals(db.getAesKey1(cashBoxId), db.getAesKey2(cashBoxId));
        }
    }

    private void check(String root, Function<Boolean, Set<String>> receipts, Function<Boolean, Set<String>> serials, Set<String> working,
            Function<String, String> pubKeyOrCert, Function<String, Set<String>> mismatching, Function<String, String> aesKey) throws Exception {
        for (boolean closed : new boolean[] {false, true}) {
            Set<String> serial = serials.apply(closed);
            assertEquals(1, serial.size());
            String id = serial.iterator().next();
            // The container is read from the open or closed resource folder, and its key for the
            // single serial must equal the database's key.
            CryptographicMaterialContainer container = RKObjectMapper.load(getClass().getClassLoader().getResourceAsStream(
                    root + (closed ? "/closed" : "/open") + "/cryptographicMaterialContainer.json"), CryptographicMaterialContainer.class);
            assertEquals(container.getCertificateOrPublicKeyMap().get(id).getSignatureCertificateOrPublicKey(), pubKeyOrCert.apply(id));
            Set<String> others = mismatching.apply(id);
            assertEquals(1, others.size());
            // The one mismatching key must differ from the real key.
            assertFalse(others.contains(pubKeyOrCert.apply(id)));

            assertEquals(10, receipts.apply(closed).size());
            for (String receipt : receipts.apply(closed)) {
                assertEquals(closed ? "R1-AT0" : "R1-AT100", value(receipt, MachineCodeValue.RK_SUITE));
                String receiptId = value(receipt, MachineCodeValue.RECEIPT_IDENTIFIER);
                boolean signed = !FAILED.equals(value(receipt, MachineCodeValue.SIGNATURE_VALUE));
                assertEquals(receiptId, signed, working.contains(receiptId));
                if (signed) {
                    // Only signed receipts are verified against the key, with the closed flag
                    // passed on.
                    assertTrue(receiptId, TestcaseGeneratorTest.verifies(receipt, pubKeyOrCert.apply(id), closed));
                }
                // Only the receipt whose ID ends in -10 has its counter decrypted, using its own
                // cash box ID and receipt ID.
                if (receiptId.endsWith("-10")) {
                    // all sums but the training receipt's, the storno's -3,00 included
                    String cashBoxId = value(receipt, MachineCodeValue.CASHBOX_ID);
                    assertEquals(6939, CryptoUtil.decryptTurnOverCounter(value(receipt, MachineCodeValue.ENCRYPTED_TURN_OVER_VALUE),
                            "SHA-256", cashBoxId, receiptId, aesKey.apply(cashBoxId)));
                }
            }
        }
        // An unknown cash box gives null rather than a key.
        assertNull(aesKey.apply("unknown"));
    }

    /**
     * Receipts here are already in machine code form, so no JWS conversion is needed.
     */
    private static String value(String receipt, MachineCodeValue field) {
        return CashBoxUtils.getValueFromMachineCode(receipt, field);
    }
}
