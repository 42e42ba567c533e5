// Stand-in for the outside point-of-sale client, written from its caller RKSVClientTest (003_test).
// It hands the work on to the project's demo cash box (at.prilara.regkassen.core.DemoCashBox).
package net.pelnono.pos.rksv.client;

import at.prilara.regkassen.common.RKSuite;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.core.DemoCashBox;
import at.prilara.regkassen.core.base.cashboxsimulation.CashBoxInstruction;
import at.prilara.regkassen.core.base.receiptdata.ReceiptPackage;
import at.prilara.regkassen.core.base.receiptdata.SimplifiedReceipt;
import at.prilara.regkassen.core.modules.DEP.SimpleMemoryDEPModule;
import at.prilara.regkassen.core.modules.init.CashBoxParameters;
import at.prilara.regkassen.core.modules.signature.jws.JWSModule;
import at.prilara.regkassen.core.modules.signature.jws.ManualJWSModule;
import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.NEVER_USE_IN_A_REAL_SYSTEM_SoftwareCertificateOpenSystemSignatureModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.rksv.common.exceptions.RKSVClientException;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One register per cash register ID and configuration, made on first use: an open system (R1-AT100)
 * with its own AES key and software certificate, keeping its receipts in memory.
 */
public class RKSVClient {

	private static class Register {
		final SecretKey aesKey = CryptoUtil.createAESKey();
		final NEVER_USE_IN_A_REAL_SYSTEM_SoftwareCertificateOpenSystemSignatureModule signatureModule =
				new NEVER_USE_IN_A_REAL_SYSTEM_SoftwareCertificateOpenSystemSignatureModule(RKSuite.R1_AT100, null);
		final DemoCashBox cashBox;
		boolean smartcardDamaged;

		Register(String cashRegisterId) {
			CashBoxParameters params = new CashBoxParameters();
			params.setCashBoxId(cashRegisterId);
			params.setTurnOverCounterAESKey(aesKey);
			params.setDepModul(new SimpleMemoryDEPModule());
			JWSModule jws = new ManualJWSModule();
			jws.setOpenSystemSignatureModule(signatureModule);
			params.getJwsSignatureModules().add(jws);
			cashBox = new DemoCashBox(params);
		}
	}

	/**
	 * cash register ID -> configuration name -> register
	 */
	private static final Map<String, Map<String, Register>> REGISTERS = new LinkedHashMap<>();

	private static synchronized Register register(String cashRegisterId, String configName) {
		return REGISTERS.computeIfAbsent(cashRegisterId, id -> new LinkedHashMap<>())
				.computeIfAbsent(configName, name -> new Register(cashRegisterId));
	}

	public static void setSmartcardDamageState(String cashRegisterId, String configName, boolean damaged) {
		register(cashRegisterId, configName).smartcardDamaged = damaged;
	}

	/**
	 * Makes a signed receipt (with the failed-device marker while the smartcard is damaged). The uuid
	 * and the machine code type have no effect here.
	 */
	public static void processReceipt(RKSVReceiptType receiptType, String cashRegisterId, String uuid, String configName,
			RKSVSalesPerTaxrate payments, String receiptIdentifier, String receiptNumber, Instant time,
			RKSVMachineCodeType machineCodeType) throws RKSVClientException {
		Register register = register(cashRegisterId, configName);
		SimplifiedReceipt sums = new SimplifiedReceipt();
		sums.setTaxSetNormal(payments.getNormal());
		sums.setTaxSetErmaessigt1(payments.getErmaessigt1());
		sums.setTaxSetErmaessigt2(payments.getErmaessigt2());
		sums.setTaxSetNull(payments.getNull());
		sums.setTaxSetBesonders(payments.getBesonders());
		CashBoxInstruction instruction = new CashBoxInstruction();
		instruction.setReceiptIdentifier(receiptIdentifier);
		instruction.setDateToUse(CashBoxUtils.convertDateToISO8601(Date.from(time)));
		instruction.setUsedSignatureDevice(0);
		instruction.setSignatureDeviceDamaged(register.smartcardDamaged);
		instruction.setTypeOfReceipt(toTypeOfReceipt(receiptType));
		instruction.setSimplifiedReceipt(sums);
		try {
			register.cashBox.executeSimulation(Collections.singletonList(instruction));
		} catch (RuntimeException e) {
			throw new RKSVClientException("Receipt " + receiptNumber + " of cash register " + cashRegisterId + " could not be made", e);
		}
	}

	private static TypeOfReceipt toTypeOfReceipt(RKSVReceiptType receiptType) {
		switch (receiptType) {
			case RKSV_StartReceipt:
				return TypeOfReceipt.START_BELEG;
			case RKSV_NullReceipt:
				return TypeOfReceipt.NULL_BELEG;
			case RKSV_TrainingsReceipt:
				return TypeOfReceipt.TRAINING_BELEG;
			case RKSV_CancellationReceipt:
				return TypeOfReceipt.STORNO_BELEG;
			default:
				return TypeOfReceipt.STANDARD_BELEG;
		}
	}

	/**
	 * Writes the DEP export of the cash register: one receipt group per configuration's register.
	 */
	public static void exportAllData(String cashRegisterId, String fileName) throws RKSVClientException {
		Map<String, Register> registers;
		synchronized (RKSVClient.class) {
			registers = REGISTERS.get(cashRegisterId);
		}
		if (registers == null) {
			throw new RKSVClientException("Unknown cash register " + cashRegisterId, null);
		}
		JSONArray groups = new JSONArray();
		try {
			for (Register register : registers.values()) {
				JSONArray certificateAuthorities = new JSONArray();
				for (Certificate certificate : register.signatureModule.getCertificateChain()) {
					certificateAuthorities.put(CashBoxUtils.base64Encode(certificate.getEncoded(), false));
				}
				JSONArray receipts = new JSONArray();
				for (ReceiptPackage receipt : register.cashBox.getStoredReceipts()) {
					receipts.put(receipt.getJwsCompactRepresentation());
				}
				JSONObject group = new JSONObject();
				group.put("Signaturzertifikat", CashBoxUtils.base64Encode(register.signatureModule.getSigningCertificate().getEncoded(), false));
				group.put("Zertifizierungsstellen", certificateAuthorities);
				group.put("Belege-kompakt", receipts);
				groups.put(group);
			}
			Files.write(Paths.get(fileName), new JSONObject().put("Belege-Gruppe", groups).toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (CertificateEncodingException | IOException e) {
			throw new RKSVClientException("The DEP of cash register " + cashRegisterId + " could not be exported to " + fileName, e);
		}
	}

	/**
	 * @return the DER encoded signing certificate
	 */
	public static byte[] getCertificate(String cashRegisterId, String configName) throws RKSVClientException {
		try {
			return register(cashRegisterId, configName).signatureModule.getSigningCertificate().getEncoded();
		} catch (CertificateEncodingException e) {
			throw new RKSVClientException("The certificate of cash register " + cashRegisterId + " could not be encoded", e);
		}
	}

	public static RksvConfiguration getConfiguration(String cashRegisterId, String configName) {
		return new RksvConfiguration(CashBoxUtils.base64Encode(register(cashRegisterId, configName).aesKey.getEncoded(), false));
	}

	public static void writeJSONFile(JSONObject jsonObject, String fileName) {
		try {
			Files.write(Paths.get(fileName), jsonObject.toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
