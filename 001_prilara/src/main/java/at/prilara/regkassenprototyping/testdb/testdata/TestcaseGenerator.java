/*
 * Builds a single-receipt test case by running a demo cash box simulation in memory. A simulation
 * description with one cash box, one signature device and an AES key is filled in. A start receipt
 * instruction is prepended unless the requested type is itself a start receipt, and DemoCashBox
 * executes the list. The requested receipt is then taken from the stored receipts, reduced to its
 * QR-code form and wrapped with the key material in a DBTestcase. All identifiers drawn here come
 * from one static Random with a constant seed, so the ids depend on how many calls came before.
 */
package at.prilara.regkassenprototyping.testdb.testdata;

import at.prilara.regkassen.common.RKSuite;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.core.DemoCashBox;
import at.prilara.regkassen.core.base.cashboxsimulation.CashBoxInstruction;
import at.prilara.regkassen.core.base.cashboxsimulation.CashBoxSimulation;
import at.prilara.regkassen.core.base.receiptdata.ReceiptPackage;
import at.prilara.regkassen.core.base.receiptdata.SimplifiedReceipt;
import at.prilara.regkassen.core.modules.DEP.SimpleMemoryDEPModule;
import at.prilara.regkassen.core.modules.init.CashBoxParameters;
import at.prilara.regkassen.core.modules.print.SimplePDFPrinterModule;
import at.prilara.regkassen.core.modules.signature.jws.JWSModule;
import at.prilara.regkassen.core.modules.signature.jws.ManualJWSModule;
import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.NEVER_USE_IN_A_REAL_SYSTEM_SoftwareCertificateOpenSystemSignatureModule;
import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.NEVER_USE_IN_A_REAL_SYSTEM_SoftwareKeySignatureModule;
import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.SignatureModule;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TestcaseGenerator {

    /**
     * Shared by every call, so each generate call advances it. Only the same sequence of calls
     * from a fresh class load reproduces the same identifiers.
     */
    private static Random rnd = new Random(42);

    /**
     * Draws 24 bytes for the cash box id before the overload draws its own. A call with a start
     * receipt therefore consumes 72 bytes, and a call without one consumes 48.
     */
    public static DBTestcase generate(boolean closedSystem, TypeOfReceipt typeOfReceipt, boolean signatureDeviceWorking) {

        byte[] randomByte = new byte[24];
        rnd.nextBytes(randomByte);
        return generate(closedSystem, typeOfReceipt, signatureDeviceWorking, CashBoxUtils.base64Encode(randomByte, false));
    }

    public static DBTestcase generate(boolean closedSystem, TypeOfReceipt typeOfReceipt, boolean signatureDeviceWorking, String cashBoxId) {
        //create and initialize cash box simulation instructions
        CashBoxSimulation simu = new CashBoxSimulation();
        simu.setCashBoxId(cashBoxId);
        simu.setCompanyID("U:ATU12345678");
        simu.setNumberOfSignatureDevices(1);
        simu.setBase64AesKey(CashBoxUtils.base64Encode(CryptoUtil.createAESKey().getEncoded(), false));
        simu.setSimulationRunLabel("Test Case Generator");
        CashBoxInstruction instruction = new CashBoxInstruction();
        byte[] randomByte = new byte[24];
        rnd.nextBytes(randomByte);
        // These same 24 bytes later form the closed-system key id, so the receipt id and the key
        // id come from one draw.
        String receiptId = CashBoxUtils.base64Encode(randomByte, false);
        instruction.setReceiptIdentifier(receiptId);
        instruction.setSignatureDeviceDamaged(!signatureDeviceWorking);
        instruction.setTypeOfReceipt(typeOfReceipt);
        instruction.setDateToUse(CashBoxUtils.convertDateToISO8601(new Date()));
        // Index 0 is the only signature device, matching setNumberOfSignatureDevices(1) above.
        instruction.setUsedSignatureDevice(0);
        SimplifiedReceipt receipt = new SimplifiedReceipt();
        receipt.setTaxSetBesonders(1.0);
        receipt.setTaxSetErmaessigt1(20.0);
        receipt.setTaxSetErmaessigt2(4.0);
        receipt.setTaxSetNormal(0.9);
        receipt.setTaxSetNull(0.55);
        instruction.setSimplifiedReceipt(receipt);

        //create and configure cash box interface
        CashBoxParameters params = new CashBoxParameters();
        params.setCashBoxId(simu.getCashBoxId());
        //set the AES key
        params.setTurnOverCounterAESKey(CryptoUtil.convertBase64KeyToSecretKey(simu.getBase64AesKey()));

        //for this test class, we use a simple memory DEP and a simple PDF printer. Production cash boxes should
        //use other modules!
        params.setDepModul(new SimpleMemoryDEPModule());
        params.setPrinterModule(new SimplePDFPrinterModule());

        //set the Company ID
        params.setCompanyID(simu.getCompanyID());
        //create the signature modules accordingly
        for (int i = 0; i < simu.getNumberOfSignatureDevices(); i++) {
            JWSModule jws = new ManualJWSModule();
            SignatureModule sigMod;
            // The closed-system key id is the company id, then "-K", then the receipt id bytes
            // read as a signed BigInteger and made non-negative. For example, bytes whose value is
            // -5 yield the suffix "-K5". That "-" is what makes DBTestcase mark the case as
            // closed.
            if (closedSystem) {
                //LOCAL SIGNATURES:
                sigMod = new NEVER_USE_IN_A_REAL_SYSTEM_SoftwareKeySignatureModule(simu.getCompanyID() + "-K" + (new BigInteger(randomByte)).abs().toString());

            } else {
                //OPEN SYSTEM SIGNATURES:
                sigMod = new NEVER_USE_IN_A_REAL_SYSTEM_SoftwareCertificateOpenSystemSignatureModule(RKSuite.R1_AT100, null);

            }
            // The open and closed branches both reach this setter, so the chosen signature module
            // is always wrapped by a ManualJWSModule.
            jws.setOpenSystemSignatureModule(sigMod);

            //and add it to the cash box JWS module list
            params.getJwsSignatureModules().add(jws);
        }

        DemoCashBox cashBox = new DemoCashBox(params);

        //execute simulation (including start receipt appending if necessary)
        List<CashBoxInstruction> instructions = new LinkedList<>();
        // Any receipt type other than a start receipt is preceded by one. The start receipt copies
        // the requested device state and reuses the same SimplifiedReceipt object.
        if (!(typeOfReceipt == TypeOfReceipt.START_BELEG)) {
            //create start instruction
            CashBoxInstruction startInstruction = new CashBoxInstruction();
            // Fresh random bytes, so the start receipt's identifier differs from the requested
            // receipt's.
            byte[] startReceiptBytes = new byte[24];
            rnd.nextBytes(startReceiptBytes);
            startInstruction.setReceiptIdentifier(CashBoxUtils.base64Encode(startReceiptBytes, false));
            startInstruction.setSignatureDeviceDamaged(!signatureDeviceWorking);
            startInstruction.setTypeOfReceipt(TypeOfReceipt.START_BELEG);
            startInstruction.setDateToUse(CashBoxUtils.convertDateToISO8601(new Date()));
            startInstruction.setUsedSignatureDevice(0);
            startInstruction.setSimplifiedReceipt(receipt);
            instructions.add(startInstruction);
        }
        // Adding the requested instruction last makes any start receipt run before it.
        instructions.add(instruction);
        simu.setCashBoxInstructionList(instructions);
        cashBox.executeSimulation(simu.getCashBoxInstructionList());

        //collect data for test case
        ReceiptPackage rp = cashBox.getStoredReceipts().get((typeOfReceipt == TypeOfReceipt.START_BELEG) ? 0 : 1);
        String jws = rp.getJwsCompactRepresentation();
        //extract the QR code
        String qrCode = CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(jws);

        //build test data
        DBTestcase testcase = null;
        if (closedSystem) {
            // Reads only the first JWS module, which is the single one created in the loop.
            PublicKey signingPublicKey = cashBox.getCashBoxParameters().getJwsSignatureModules().get(0).getSignatureModule().getSigningPublicKey();
            testcase = new DBTestcase(qrCode, params.getTurnOverCounterAESKey(), signingPublicKey, typeOfReceipt);
        } else {
            Certificate signingCertificate = cashBox.getCashBoxParameters().getJwsSignatureModules().get(0).getSignatureModule().getSigningCertificate();
            try {
                // The cast selects the certificate overload of DBTestcase, whose encoding step can
                // throw.
                testcase = new DBTestcase(qrCode, params.getTurnOverCounterAESKey(), (X509Certificate) signingCertificate, typeOfReceipt);
            } catch (CertificateEncodingException e) {
                // On that exception the stack trace is printed and testcase is left null, so this
                // method can return null for open systems.
                e.printStackTrace();
            }
        }

        return testcase;
    }
}
