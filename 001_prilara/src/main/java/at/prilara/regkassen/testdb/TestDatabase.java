/*
 * Loads fixed test data once from JSON resources on the class path and serves it as lookups for
 * verification tests: AES keys by cash box id, certificates or public keys by id, open and closed
 * receipt machine codes, and the identifiers of receipts whose signature device was not damaged.
 * getInstance builds the single instance lazily. The constructor fills every map and set, and no
 * method here writes to them afterwards.
 */
package at.prilara.regkassen.testdb;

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

public class TestDatabase implements TestDB {
	private final static String ROOT = "example-output-0.7.1";
	private final static String RECEIPTS = "qr-code-rep.json";
	private final static String SCENARIO_DESCRIPTION = "TESTSUITE_TEST_SZENARIO_[0-9]+\\.json";
	private final static String CBID = "cashBoxId";
	private final static String AESKEY = "base64AesKey";

	private final static String CRYPTO_CONTAINER = "cryptographicMaterialContainer.json";

	private final Map<String, String> cashBoxId2AESKey;
	private final Map<String, String> id2certOrPubKey;

	private final Set<String> closedReceipts = new HashSet<String>();
	private final Set<String> openReceipts = new HashSet<String>();
	private final Set<String> receiptsIDsWithWorkingSignatureDevices = new HashSet<String>();

	private static TestDatabase instance = null;

	public static TestDatabase getInstance() {
		if (instance == null) {
			try {
				// If loading throws IOException, the stack trace is printed and null is returned;
				// the next call tries again.
				instance = new TestDatabase();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	private TestDatabase() throws IOException {
		// loads the test data from the json resources of the class path entry (folder or jar) that holds this class
		Reflections reflections = new Reflections(ClasspathHelper.forClass(TestDatabase.class), new ResourcesScanner());
		@SuppressWarnings("unchecked")
		Set<String> files = reflections.getResources(Pattern.compile(".*\\.json"));
		cashBoxId2AESKey = new HashMap<String, String>();
		id2certOrPubKey = new HashMap<String, String>();
		for (String path : files) {
			if (path.startsWith(ROOT)) { // and we are in the correct directory
				// Takes the last path segment, e.g. a/b/c.json gives c.json.
				String fileName = path.split(Pattern.quote("/"))[path.split(Pattern.quote("/")).length - 1];
				// Each scenario file supplies one cash box id with its AES key; a later file with
				// the same id overwrites the earlier key.
				if (fileName.matches(SCENARIO_DESCRIPTION)) {
					JsonNode object = RKObjectMapper.load(this.getClass().getClassLoader().getResourceAsStream(path), JsonNode.class);
					cashBoxId2AESKey.put(object.get(CBID).textValue(), object.get(AESKEY).textValue());
					for (Iterator<JsonNode> it = object.get("cashBoxInstructionList").elements(); it.hasNext();) {
						JsonNode curr = it.next();
						boolean sigDevBroken = curr.get("signatureDeviceDamaged").booleanValue();
						// Damaged instructions are skipped; booleanValue yields false for a
						// non-boolean node, so such entries count as working.
						if (!sigDevBroken) {
							String receiptID = curr.get("receiptIdentifier").textValue();
							receiptsIDsWithWorkingSignatureDevices.add(receiptID);
						}

					}

				} else if (fileName.equals(CRYPTO_CONTAINER)) {
					Map<String, CertificateOrPublicKeyContainer> pkmap = RKObjectMapper.load(
							this.getClass().getClassLoader().getResourceAsStream(path), CryptographicMaterialContainer.class)
							.getCertificateOrPublicKeyMap();
					for (String string : pkmap.keySet()) {
						id2certOrPubKey.put(string, pkmap.get(string).getSignatureCertificateOrPublicKey());
					}
				} else if (fileName.equals(RECEIPTS)) {
					String[] content = RKObjectMapper.load(this.getClass().getClassLoader().getResourceAsStream(path), String[].class);
					// Any path containing "closed", in a folder name or elsewhere, goes to the
					// closed set; every other receipts file goes to the open set.
					if (path.contains("closed")) {
						closedReceipts.addAll(Arrays.asList(content));
					} else {
						openReceipts.addAll(Arrays.asList(content));
					}
				}
			}
		}
	}

	/**
	 * returns receipts.
	 * 
	 * @param closed
	 *            return closed receipts iff true
	 * 
	 * @return a set of receipts (machinecode).
	 */
	public Set<String> getReceipts(boolean closed) {
		// Returns a copy, so callers may change it without touching the stored set.
		return new HashSet<String>(closed ? closedReceipts : openReceipts);
	}

	/**
	 * returns serial numbers (or whatever is in that field) of the certificates that signed the selected receipts (param
	 * closed).
	 * 
	 * @param closed
	 *            return closed receipts iff true
	 * 
	 * @return a set of serial numbers.
	 */
	public Set<String> getSerialnumbers(boolean closed) {
		Set<String> result = new HashSet<String>();
		for (String string : getReceipts(closed)) {
			// Each machine code is reduced to its certificate serial number or company and key id
			// field; receipts sharing a signer yield one entry.
			result.add(CashBoxUtils.getValueFromMachineCode(string, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID));
		}
		return result;
	}

	/**
	 * returns the receipt identifiers of all receipts, which have been signed by working signature devices.
	 * 
	 * @return the collection of receipt identifiers
	 */
	public Set<String> getReceiptsIDsWithWorkingSignatureDevices() {
		// Unlike getReceipts, this returns the stored set itself, so changes made by callers stay
		// visible to later calls.
		return receiptsIDsWithWorkingSignatureDevices;
	}

	/**
	 * Writes the AES key map and then the certificate map, stringified by RKObjectMapper, to
	 * standard output.
	 */
	public void print() {
		System.out.println(RKObjectMapper.stringify(cashBoxId2AESKey));
		System.out.println(RKObjectMapper.stringify(id2certOrPubKey));
	}

	@Override
	public String getPubKeyOrCert(String id) {
		if (!id2certOrPubKey.containsKey(id)) {
			return null;
		}
		return id2certOrPubKey.get(id);
	}

	public Set<String> getMismatchingPubkeys(String id) {
		Set<String> pks = new HashSet<String>();
		pks.addAll(id2certOrPubKey.values());
		// Keeps every stored key except the one for id, e.g. {A: k1, B: k2, C: k1} with id A gives
		// {k2}, because removing k1 also drops it for C. An unknown id gives null here, which
		// matches no non-null key.
		pks.remove(getPubKeyOrCert(id));
		return pks;
	}

	@Override
	public String getAesKey(String cashBoxId) {
		// Returns null rather than throwing for an unknown cash box id.
		if (!cashBoxId2AESKey.containsKey(cashBoxId)) {
			return null;
		}
		return cashBoxId2AESKey.get(cashBoxId);
	}
}
