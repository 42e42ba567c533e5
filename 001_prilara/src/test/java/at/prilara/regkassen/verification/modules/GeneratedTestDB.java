package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassenprototyping.testdb.testdata.DBTestcase;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry's answers for the receipts under test: the AES key by cash box ID and the certificate or public key by
 * the receipt's serial field, for both MockDBModule classes.
 */
public class GeneratedTestDB implements at.prilara.regkassen.testdb.TestDB, at.prilara.regkassenprototyping.testdb.TestDB {

	private final Map<String, String> aesKeys = new HashMap<>();
	private final Map<String, String> certsOrPks = new HashMap<>();

	public GeneratedTestDB add(DBTestcase testcase) {
		return add(testcase.getReceipt(), testcase.getBase64AESKey(), testcase.getBase64CertOrPK());
	}

	public GeneratedTestDB add(String receipt, String base64AesKey, String base64CertOrPk) {
		aesKeys.put(CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CASHBOX_ID), base64AesKey);
		certsOrPks.put(CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID), base64CertOrPk);
		return this;
	}

	@Override
	public String getAesKey(String cashBoxId) {
		return aesKeys.get(cashBoxId);
	}

	@Override
	public String getAesKey1(String cashBoxId) {
		return aesKeys.get(cashBoxId);
	}

	@Override
	public String getAesKey2(String cashBoxId) {
		return aesKeys.get(cashBoxId);
	}

	@Override
	public String getPubKeyOrCert(String id) {
		return certsOrPks.get(id);
	}
}
