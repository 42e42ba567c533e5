/*
 * Supplies AES keys by cash box ID and public keys or certificates.
 */
package at.prilara.regkassenprototyping.testdb;

public interface TestDB {

    String getAesKey2(String CashBoxId);

    String getAesKey1(String CashBoxId);

    String getPubKeyOrCert(String pk);
}
