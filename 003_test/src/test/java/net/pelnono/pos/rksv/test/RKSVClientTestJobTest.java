/*
 * Runs a sample scenario from the resources through the client test job and checks the files it
 * writes: the key container, the DEP export and the verification result. There must be one receipt
 * result per cash box instruction, and every one must pass. The signature check must report a
 * receipt as signed exactly when its instruction did not mark the signature device as damaged.
 */
package net.pelnono.pos.rksv.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RKSVClientTestJobTest {

	/**
	 * The path is relative to the working directory, so the test only finds the scenario when run
	 * from its own module folder.
	 */
	private static final String SCENARIO = "../001_prilara/src/main/resources/example-output-0.7.1/open/TESTSUITE_TEST_SZENARIO_1.json";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void scenarioThroughClientPassesTheDepCheck() throws Exception {
		JSONObject scenario = new JSONObject(new String(Files.readAllBytes(Paths.get(SCENARIO)), "UTF-8"));
		JSONArray instructions = scenario.getJSONArray("cashBoxInstructionList");
		String dir = folder.getRoot().getPath();

		// The receipts are made first under the name job-test; then the processed data for that
		// name is checked and written under dir, where the files below are looked for.
		RKSVClientTest.runTestCases("job-test", SCENARIO);
		RKSVClientTest.testRKSVProcessedData(scenario.getString("cashBoxId"), "job-test", dir);

		assertTrue(new File(dir, "cryptographicMaterialContainer.json").isFile());
		assertTrue(new File(dir, "dep-export.json").isFile());
		JSONObject result = new JSONObject(new String(Files.readAllBytes(
				Paths.get(dir, "RKSV-Prüftool-Ergebnisse", "dep-export-result.json")), "UTF-8"));
		assertEquals("PASS", result.getJSONObject("verificationResult").getString("verificationState"));
		JSONArray receipts = result.getJSONArray("receipts");
		assertEquals(instructions.length(), receipts.length());
		for (int i = 0; i < receipts.length(); i++) {
			JSONObject receiptResult = receipts.getJSONObject(i).getJSONObject("result");
			assertEquals("PASS", receiptResult.getString("verificationState"));
			boolean damaged = instructions.getJSONObject(i).getBoolean("signatureDeviceDamaged");
			// RECEIPT_SIGNED holds the text true or false, so the damaged flag is inverted and
			// turned into text. The message names the receipt, counting from 1.
			assertEquals("receipt " + (i + 1), String.valueOf(!damaged),
					find(receiptResult, "CRYPTO_SIGNATURE").getJSONObject("output").getString("RECEIPT_SIGNED"));
		}
	}

	/**
	 * Searches depth-first through verificationResultList, testing the node itself before its
	 * children. It returns the first result with the given ID, or null if there is none.
	 */
	private static JSONObject find(JSONObject result, String verificationId) {
		if (verificationId.equals(result.optString("verificationId"))) {
			return result;
		}
		JSONArray subResults = result.optJSONArray("verificationResultList");
		for (int i = 0; subResults != null && i < subResults.length(); i++) {
			JSONObject found = find(subResults.getJSONObject(i), verificationId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
