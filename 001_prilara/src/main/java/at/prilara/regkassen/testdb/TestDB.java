package at.prilara.regkassen.testdb;

/**
 * Lookups for MockDBModule; null means not registered.
 */
public interface TestDB {

	String getAesKey(String cashBoxId);

	String getPubKeyOrCert(String id);
}
