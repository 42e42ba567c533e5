/*
 * Serialises a two-level verification result to JSON and reads it back. The stack trace and the
 * detailed message ID must be left out of the JSON and come back null. The ID, state, version,
 * input, output, timestamp and sub-result must keep their values.
 */
package at.prilara.regkassen.verification.common.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import java.util.Date;

import org.junit.Test;

public class RKObjectMapperTest {

	@Test
	public void resultTreeGoesToJsonAndBack() throws Exception {
		VerificationResult result = new VerificationResult();
		result.setVerificationId(VerificationID.RKSVDB);
		result.setVerificationState(VerificationState.FAIL);
		result.setVersion(2);
		result.addInput(VerificationInputOutput.RECEIPT, "_R1-AT0_1");
		// An enum output is stored under its constant's name, so it reads back as the string PASS.
		result.addOutput(VerificationInputOutput.TYPE_RECEIPT, VerificationState.PASS);
		// The timestamp has 123 milliseconds, which checks that the round trip keeps them.
		result.setVerificationTimestamp(new Date(1450000000123L));
		result.setStackTrace("trace");
		result.setDetailedMessage(I18nDetailedMessageID.SIGNATURE_INVALID, "x");
		VerificationResult sub = new VerificationResult();
		sub.setVerificationId(VerificationID.CRYPTO_SIGNATURE);
		sub.setVerificationState(VerificationState.PASS);
		result.addVerificationResult(sub);

		String json = RKObjectMapper.stringify(result);
		// Neither the stack trace nor the message ID may appear in the JSON text at all; coming
		// back null is not enough.
		assertFalse(json.contains("trace"));
		assertFalse(json.contains("SIGNATURE_INVALID"));
		VerificationResult back = RKObjectMapper.load(json, VerificationResult.class);

		assertEquals(VerificationID.RKSVDB, back.getVerificationId());
		assertEquals(VerificationState.FAIL, back.getVerificationState());
		assertEquals(2, back.getVersion());
		assertEquals("_R1-AT0_1", back.getInputData(VerificationInputOutput.RECEIPT).getValue());
		assertEquals("PASS", back.getOutputData(VerificationInputOutput.TYPE_RECEIPT).getValue());
		assertEquals(result.getVerificationTimestamp(), back.getVerificationTimestamp());
		assertNull(back.getStackTrace());
		assertNull(back.getDetailedMsgID());
		assertEquals(VerificationState.PASS, back.getSubResult(VerificationID.CRYPTO_SIGNATURE).getVerificationState());
		// Comparing the plain strings of both trees catches any field that the single assertions
		// above miss.
		assertEquals(RKObjectMapper.stringifyPlain(result), RKObjectMapper.stringifyPlain(back));
	}
}
