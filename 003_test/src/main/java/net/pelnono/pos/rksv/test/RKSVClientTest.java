package net.pelnono.pos.rksv.test;

import at.prilara.regkassen.verification.cmdline.CheckDEPExportFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.pelnono.pos.rksv.client.RKSVClient;
import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.rksv.common.exceptions.RKSVClientException;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RKSVClientTest {

	protected final static Logger LOGGER = LoggerFactory.getLogger(RKSVClientTest.class);

	/**
	 * The keys are the typeOfReceipt values used in test case files.
	 */
	protected static final Map<String, RKSVReceiptType> ReceiptTypeMap = createReceiptTypeMap();

	private static HashMap<String, RKSVReceiptType> createReceiptTypeMap() {
		HashMap<String, RKSVReceiptType> map = new HashMap<>();
		map.put("START_BELEG", RKSVReceiptType.RKSV_StartReceipt);
		map.put("NULL_BELEG", RKSVReceiptType.RKSV_NullReceipt);
		map.put("STANDARD_BELEG", RKSVReceiptType.RKSV_StandardReceipt);
		map.put("TRAINING_BELEG", RKSVReceiptType.RKSV_TrainingsReceipt);
		map.put("STORNO_BELEG", RKSVReceiptType.RKSV_CancellationReceipt);
		return map;
	}

	@Test
	public void test() {
	}

	/**
	 * Processes the given data with RKSV procedures and tests validity of the
	 * processed data by means of a determined RKSV test tool.
	 * 
	 * @param cashRegisterId
	 *            the provided cash register ID
	 * @param configName
	 *            the provided configuration name
	 * @param directory
	 *            the directory in which to write all output files
	 */
	public static void testRKSVProcessedData(final String cashRegisterId, final String configName,
			final String directory) {

		try {
			// export crypto material first
			String cryptoFileName = directory + File.separator + "cryptographicMaterialContainer.json";
			Path path = Paths.get(cryptoFileName);
			// A failure here is only logged, and writing the container is still attempted.
			try {
				Files.createDirectories(path.getParent());
			} catch (final IOException e) {
				final String message = "Parent directory of {} could not be created!";
				LOGGER.error(message, cryptoFileName, e);
			}

			// make and export RKSV crypto material container
			exportCryptographicMaterial(cashRegisterId, configName, cryptoFileName);

			// export all DEP data to file
			String exportFileName = directory + File.separator + "dep-export.json";
			// An export failure is logged and ends the test, so the inspector never checks a
			// missing or stale file.
			try {
				RKSVClient.exportAllData(cashRegisterId, exportFileName);
			} catch (RKSVClientException e) {
				final String message = "An error occurred during RKSV export for cash register {} to file {}!";
				LOGGER.error(message, cashRegisterId, exportFileName, e);
				return;
			}

			// create directory for inspector results
			String outputDir = directory + File.separator + "RKSV-Prüftool-Ergebnisse";
			path = Paths.get(outputDir);
			try {
				Files.createDirectories(path);
			} catch (final IOException e) {
				final String message = "Directory {} could not be created!";
				LOGGER.error(message, outputDir, e);
			}

			// run inspector tool
			String[] args = new String[] { "-v", "-f", "-i", exportFileName, "-c", cryptoFileName, "-o", outputDir };
			// This runs after both exports because it reads the crypto container and the DEP
			// export file named in its arguments.
			CheckDEPExportFormat.main(args);

		} catch (Exception e) {
			final String message = "The RKSV test could not be completed due to internal errors.";
			LOGGER.error(message, e);
		}
	}

	private static void exportCryptographicMaterial(final String cashRegisterId, final String configName,
			final String fileName) {
		// make RKSV crypto material container
		JSONObject jsonData = makeCryptographicMaterialContainer(cashRegisterId, configName);

		// write crypto material container
		RKSVClient.writeJSONFile(jsonData, fileName);
	}

	private static JSONObject makeCryptographicMaterialContainer(final String cashRegisterId, final String configName) {

		// fetch crypto data
		RksvConfiguration configData = RKSVClient.getConfiguration(cashRegisterId, configName);
		String encryptionKey = configData.getEncryptionKey();
		// These stay empty if the certificate can't be fetched or parsed. The container is then
		// still assembled and written, with empty values.
		String certString = "";
		String serialNumber = "";
		try {
			byte[] certBytes = RKSVClient.getCertificate(cashRegisterId, configName);
			certString = Base64.getEncoder().encodeToString(certBytes);

			// extract serial number from certificate
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			// The serial is parsed from the same bytes that were Base64-encoded above, so it
			// always belongs to the exported certificate.
			InputStream in = new ByteArrayInputStream(certBytes);
			X509Certificate certX509 = (X509Certificate) certFactory.generateCertificate(in);
			// The serial number is written in hexadecimal with no leading zeros, so a serial of
			// 255 becomes "ff". The same string is both the map key and "id" below.
			serialNumber = certX509.getSerialNumber().toString(16);

		} catch (RKSVClientException | CertificateException e) {
			final String message = "The RKSV certificate could not be obtained.";
			LOGGER.error(message, e);
		}

		// assemble crypto material container
		// { "base64AESKey": "-big key-", "certificateOrPublicKeyMap": {
		// "-serial number-": { "id": "-serial number-","signatureDeviceType":
		// "CERTIFICATE", "signatureCertificateOrPublicKey": "-big certificate
		// base64 number-" } } }
		JSONObject result = new JSONObject();
		try {
			result.put("base64AESKey", encryptionKey);

			JSONObject certificateMap = new JSONObject();
			JSONObject certificateMapValue = new JSONObject();
			certificateMapValue.put("id", serialNumber);
			certificateMapValue.put("signatureDeviceType", "CERTIFICATE");
			certificateMapValue.put("signatureCertificateOrPublicKey", certString);
			// The entry is keyed by its own id, so the key and the "id" field always hold the same
			// serial string.
			certificateMap.put(serialNumber, certificateMapValue);

			result.put("certificateOrPublicKeyMap", certificateMap);
		} catch (JSONException e) {
			final String message = "The JSON object for the cryptographic RKSV material container could not be generated.";
			LOGGER.error(message, e);
		}

		// If a JSONException occurs, the returned object holds only the entries put before it.
		return result;
	}

	/**
	 * Processes test cases provided in the given file with the RKSV procedures.
	 * 
	 * @param configName
	 *            the provided cash configuration name
	 * @param fileName
	 *            the file containing the test cases in JSON format.
	 */
	public static void runTestCases(final String configName, final String fileName) {
		JSONObject fileContent = readJSONFile(fileName);
		// readJSONFile has already logged why there is no content.
		if (fileContent == null) {
			return;
		}

		try {
			JSONArray instructionList = (JSONArray) fileContent.get("cashBoxInstructionList");

			// process all test cases
			for (int i = 0; i < instructionList.length(); i++) {
				JSONObject instruction = instructionList.getJSONObject(i);

				// determine receipt type and tax rates
				RKSVReceiptType receiptType = ReceiptTypeMap.get(instruction.getString("typeOfReceipt"));
				JSONObject taxSet = instruction.getJSONObject("simplifiedReceipt");
				RKSVSalesPerTaxrate payments = new RKSVSalesPerTaxrate(taxSet.getDouble("taxSetNormal"),
						taxSet.getDouble("taxSetErmaessigt1"), taxSet.getDouble("taxSetErmaessigt2"),
						taxSet.getDouble("taxSetBesonders"), taxSet.getDouble("taxSetNull"));

				// cashBoxId is read from the top level, so every instruction uses the same cash
				// register.
				String cashRegisterId = fileContent.getString("cashBoxId");
				String receiptNumber = instruction.getString("receiptIdentifier");

				// determine whether to use broken signature device
				RKSVClient.setSmartcardDamageState(cashRegisterId, configName,
						instruction.getBoolean("signatureDeviceDamaged"));

				// The same uuid is used for every receipt of the run.
				final String uuid = "1";
				try {
					// Receipts are timestamped with the processing time, not with a time taken
					// from the file.
					RKSVClient.processReceipt(receiptType, cashRegisterId, uuid, configName, payments, receiptNumber,
							receiptNumber, Instant.now(), RKSVMachineCodeType.QR);
				} catch (final RKSVClientException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			final String message = "The file {} could not be parsed as expected. "
					+ "Its format seems not to obey the desired format "
					+ "described in the document 'Festelgungen des BMF zu Detailfragen der "
					+ "Registrierkassensicherheitsverordnung'.";
			LOGGER.error(message, fileName, e);
		}
	}

	private static JSONObject readJSONFile(final String fileName) {
		JSONObject fileContent = null;
		String fileAsString = "";
		try {
			// The bytes are decoded with the platform default charset.
			fileAsString = new String(Files.readAllBytes(Paths.get(fileName)));
		} catch (final IOException e) {
			final String message = "File {} could not be read!";
			LOGGER.error(message, fileName, e);
		}

		// Parsing still runs after a read failure, and its own failure is logged as well. The
		// method returns null whenever parsing fails.
		try {
			fileContent = new JSONObject(fileAsString);
		} catch (final JSONException e) {
			final String message = "File {} could not be parsed to JSON object!";
			LOGGER.error(message, fileName, e);
		}

		return fileContent;
	}

}
