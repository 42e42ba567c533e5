/*
 * Tests how a receipt's underscore-separated QR machine code converts to its JWS compact form and
 * back, how single fields are read from the machine code, and how the RK suite prefix is
 * recognised. One shared field array builds every machine code, and only its last field, the
 * signature, changes between calls.
 */
package at.prilara.regkassen.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.RKSuiteIdentifier;

import org.junit.Test;

public class CashBoxUtilsTest {

	/**
	 * There are thirteen fields, one per MachineCodeValue constant in ordinal order, and index 12
	 * is the signature that receipt fills in.
	 */
	private static final String[] FIELDS = { "R1-AT100", "DEMO-CASH-BOX524", "83469", "2015-10-14T17:34:58", "0,00", "0,00", "0,00",
			"-3,00", "12,50", "VFJB", "61c0a2ec", "oGXgsHJXnz0=", "" };

	/**
	 * Overwrites the signature in the shared array, so each call changes FIELDS for later reads.
	 * The result starts with an underscore, as in _R1-AT100_DEMO-CASH-BOX524_…_signature.
	 */
	private static String receipt(String signature) {
		FIELDS[12] = signature;
		return "_" + String.join("_", FIELDS);
	}

	@Test
	public void machineCodeConvertsToJwsAndBack() {
		// Eight bytes leave a remainder of two, so the encoding ends in padding, and the negative
		// bytes reach the end of the Base64 alphabet. Both are characters the JWS form must not
		// contain.
		String sig = CashBoxUtils.base64Encode(new byte[] { -5, -1, 0, 62, 63, 100, -128, 7 }, false);
		for (String signature : new String[] { sig, "U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg==" }) {
			String qr = receipt(signature);
			String jws = CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(qr);
			String[] parts = jws.split("\\.");
			assertEquals("eyJhbGciOiJFUzI1NiJ9", parts[0]);
			// The JWS payload is the machine code with its last underscore and the signature cut
			// off.
			assertEquals(qr.substring(0, qr.lastIndexOf('_')), new String(CashBoxUtils.base64Decode(parts[1], true)));
			assertFalse(jws.contains("=") || jws.contains("+") || jws.contains("/"));
			assertEquals(qr, CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(jws));
		}
		// The JWS signature part carries the same bytes as the QR signature, only re-encoded, so
		// decoding it gives the text asserted here.
		assertEquals("Sicherheitseinrichtung ausgefallen", new String(CashBoxUtils.base64Decode(
				CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(receipt("U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg==")).split("\\.")[2], true)));
	}

	@Test
	public void eachMachineCodeValueReadsItsField() {
		String qr = receipt("c2lnbmF0dXJl");
		for (MachineCodeValue value : MachineCodeValue.values()) {
			// Field i of the machine code is read through the constant with ordinal i, and the
			// assertion message names the constant that failed.
			assertEquals(value.name(), FIELDS[value.ordinal()], CashBoxUtils.getValueFromMachineCode(qr, value));
		}
	}

	@Test
	public void rkSuiteSupport() {
		// R1 is accepted with both AT0 and AT100. R2, other text and empty input are refused.
		assertTrue(RKSuiteIdentifier.isSupported("R1-AT0"));
		assertTrue(RKSuiteIdentifier.isSupported("R1-AT100"));
		assertEquals(RKSuiteIdentifier.R1, RKSuiteIdentifier.fromRKString("R1-AT100"));
		assertFalse(RKSuiteIdentifier.isSupported("R2-AT0"));
		assertFalse(RKSuiteIdentifier.isSupported("hello"));
		assertFalse(RKSuiteIdentifier.isSupported(""));
	}
}
