package at.prilara.regkassenprototyping.testdb;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.core.base.cashboxsimulation.CertificateOrPublicKeyContainer;
import at.prilara.regkassen.core.base.cashboxsimulation.CryptographicMaterialContainer;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.util.ClasspathHelper;

/**
 * Loads example scenarios, AES keys, QR codes and public keys/certificates found in the /resources/example-output-0.6
 * folder and provides lookup functionality for the data.
 *
 * TestDatabase implements the TestDB interface.
 */
public class TestDatabase implements TestDB {

    /**
     * Lazily created by getInstance; stays null if the first load throws.
     */
    private static TestDatabase instance;

    //folder with example data based on RKSuite version 0.6
    private static final String ROOT = "example-output-0.6";

    //file with closed and opened receipts
    private static final String RECEIPTS = "qr-code-rep.json";
    //file with scenario source data
    private static final String SCENARIO_DESCRIPTION = "TESTSUITE_TEST_SZENARIO_[0-9]+\\.json";
    //file with public keys, certificates and mappings to crypto ids
    private static final String CRYPTO_CONTAINER = "cryptographicMaterialContainer.json";
    //JSON attribute name for cash box ids
    private static final String CBID = "cashBoxId";
    //JSON attribute name for AES keys
    private static final String AESKEY = "base64AesKey";

    private final Map<String, String> cashBoxId2AESKey;
    private final Map<String, String> id2certOrPubKey;
    private final Set<String> closedReceipts = new HashSet<>();
    private final Set<String> openReceipts = new HashSet<>();
    //receipts with receipt identifiers for which the signature device was not damaged
    private final Set<String> receiptsIDsWithWorkingSignatureDevices = new HashSet<>();

    /**
     * Returns a single TestDatabase instances containing all data for currently supported test cases.
     *
     * @return a single instance containing all data for currently supported test cases.
     */
    public static TestDatabase getInstance() {
        // If loading throws an IOException, the trace is printed and null is returned, so the next
        // call tries loading again.
        if (instance == null) {
            try {
                instance = new TestDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Loads all available data from resources folder.
     *
     * @throws IOException if JSON files cannot be parsed
     */
    private TestDatabase() throws IOException {
        //get all JSON resources of the class path entry (folder or jar) that holds this class
        Set<String> paths = new Reflections(ClasspathHelper.forClass(TestDatabase.class), new ResourcesScanner()).
                getResources(Pattern.compile(".*\\.json"));
        cashBoxId2AESKey = new HashMap<>();
        id2certOrPubKey = new HashMap<>();
        for (String path : paths) {
            // Only JSON resources under the example folder are used; all other JSON on the
            // classpath is ignored.
            if (path.startsWith(ROOT)) {
                // Resource paths use "/" on every platform, so the last component is the file
                // name, e.g. "TESTSUITE_TEST_SZENARIO_3.json".
                String[] components = path.split(Pattern.quote("/"));
                //get filename
                String filename = components[components.length - 1];
                //check if components file is part of the battery of scenarios
                if (filename.matches(SCENARIO_DESCRIPTION)) {
                    //load scenario data from JSON file
                    JsonNode json = RKObjectMapper.load(getClass().getClassLoader().getResourceAsStream(path), JsonNode.class);
                    // Each scenario file must have both attributes, or get() returns null and a
                    // NullPointerException aborts loading. That is not an IOException, so it
                    // propagates out of getInstance. A cash box id found in two files keeps the
                    // AES key of whichever file is read last, and set iteration order is
                    // unspecified.
                    cashBoxId2AESKey.put(json.get(CBID).textValue(), json.get(AESKEY).textValue());

                    Iterator<JsonNode> mcs = json.get("cashBoxInstructionList").elements();
                    //read out all receipt ids where a signature device was present
                    while (mcs.hasNext()) {
                        JsonNode e = mcs.next();
                        //check signature device
                        if (!e.get("signatureDeviceDamaged").booleanValue()) {
                            String receiptIDWithWorkingSignatureDevice = e.get("receiptIdentifier").textValue();
                            receiptsIDsWithWorkingSignatureDevices.add(receiptIDWithWorkingSignatureDevice);
                        }
                    }

                } else if (filename.equals(CRYPTO_CONTAINER)) {
                    //load crypto container file
                    CryptographicMaterialContainer container = RKObjectMapper.load(getClass().getClassLoader().getResourceAsStream(path), CryptographicMaterialContainer.class);
                    //load certs or public keys
                    Map<String, CertificateOrPublicKeyContainer> map = container.getCertificateOrPublicKeyMap();
                    // An id that occurs in more than one container file keeps the last value read.
                    for (String id : map.keySet()) {
                        id2certOrPubKey.put(id, map.get(id).getSignatureCertificateOrPublicKey());
                    }
                } else if (filename.equals(RECEIPTS)) {
                    //qr receipts file
                    String[] receipts = RKObjectMapper.load(getClass().getClassLoader().getResourceAsStream(path), String[].class);
                    //check if opened or closed receipts are in folder
                    if (path.contains("closed")) {
                        closedReceipts.addAll(Arrays.asList(receipts));
                    } else {
                        openReceipts.addAll(Arrays.asList(receipts));
                    }
                }
            }
        }
    }

    /**
     * Returns a copy of closed or open receipts in the TestDatabase.
     *
     * @param closed if true, returns all closed receipts, otherwise open receipts
     * @return a copy of closed or open receipts in the TestDatabase.
     */
    public Set<String> getReceipts(boolean closed) {
        // Callers get a copy, so changing the result leaves the database unchanged.
        return new HashSet<>(closed ? closedReceipts : openReceipts);
    }

    /**
     * Returns a set containing all serialnumbers of certificates of a given set of closed or open receipts.
     *
     * @param closed specifies if all serialnumbers for either all closed or all open receipts should be returned
     * @return a set containing all serialnumbers of certificates of a given set of closed or open receipts.
     */
    public Set<String> getSerialnumbers(boolean closed) {
        Set<String> serial = new HashSet<>();
        for (String qrCode : getReceipts(closed)) {
            // Receipts sharing a certificate serial number or company/key id yield one entry.
            serial.add(CashBoxUtils.getValueFromMachineCode(qrCode, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID));
        }
        return serial;
    }

    /**
     * Returns a set where all elements represent valid receipt IDs where the signature generation should have worked.
     * This allows for easy lookups if a QR code contains a valid signature or not.
     * <p>
     * The cash box instructions have to contain a receiptID with a not damaged signature device.
     *
     * @return a set where all elements represent valid receipt IDs where the signature generation should have worked.
     */
    public Set<String> getReceiptsIDsWithWorkingSignatureDevices() {
        // Unlike getReceipts, this returns the stored set itself, not a copy.
        return receiptsIDsWithWorkingSignatureDevices;
    }

    /**
     * Prints database to console.
     */
    public void print() {
        System.out.println(RKObjectMapper.stringify(cashBoxId2AESKey));
        System.out.println(RKObjectMapper.stringify(id2certOrPubKey));
    }


    @Override
    public String getPubKeyOrCert(String s) {
        return !id2certOrPubKey.containsKey(s) ? null : id2certOrPubKey.get(s);
    }

    /**
     * Returns a set of all non used public keys or certificates.
     *
     * @param correctKey the id of the public key or certificate to exclude from the returned set
     * @return a set of all non used public keys or certificates
     */
    public Set<String> getMismatchingPubkeys(String correctKey) {
        Set<String> ret = new HashSet<>();
        ret.addAll(id2certOrPubKey.values());
        // An unknown id gives null here, remove(null) removes nothing, and every value is
        // returned. If several ids map to the same key, that key is removed once, for all of them.
        ret.remove(getPubKeyOrCert(correctKey));
        return ret;
    }

    @Override
    public String getAesKey1(String s) {
        // getAesKey1 and getAesKey2 read the same map, so both return the scenario's one AES key.
        return !cashBoxId2AESKey.containsKey(s) ? null : cashBoxId2AESKey.get(s);
    }

    // returns AES key for TurnOverCounter
    @Override
    public String getAesKey2(String cashBoxId) {
        return !cashBoxId2AESKey.containsKey(cashBoxId) ? null : cashBoxId2AESKey.get(cashBoxId);
    }
}
