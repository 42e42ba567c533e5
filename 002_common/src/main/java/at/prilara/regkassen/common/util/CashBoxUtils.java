package at.prilara.regkassen.common.util;

import at.prilara.regkassen.common.MachineCodeValue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * Conversions between the machine code (QR) form and the JWS compact form of a receipt, and the
 * Base64 variants both use.
 */
public class CashBoxUtils {

	/**
	 * base64url of the protected header {"alg":"ES256"}.
	 */
	private static final String JWS_HEADER = "eyJhbGciOiJFUzI1NiJ9";

	/**
	 * The machine code starts with "_", so field i sits at index i + 1 after splitting on "_".
	 */
	public static String getValueFromMachineCode(String machineCodeRepresentation, MachineCodeValue machineCodeValue) {
		return machineCodeRepresentation.split("_")[machineCodeValue.ordinal() + 1];
	}

	/**
	 * The payload is the machine code without its last "_signature" part; the signature field,
	 * standard Base64 there, becomes base64url without padding.
	 */
	public static String getJWSCompactRepresentationFromQRMachineCodeRepresentation(String machineCodeRepresentation) {
		int lastSeparator = machineCodeRepresentation.lastIndexOf('_');
		String payload = machineCodeRepresentation.substring(0, lastSeparator);
		String signature = machineCodeRepresentation.substring(lastSeparator + 1);
		return JWS_HEADER + "." + base64Encode(payload.getBytes(StandardCharsets.UTF_8), true) + "."
				+ base64Encode(base64Decode(signature, false), true);
	}

	public static String getQRCodeRepresentationFromJWSCompactRepresentation(String jwsCompactRepresentation) {
		String[] parts = jwsCompactRepresentation.split("\\.");
		String payload = new String(base64Decode(parts[1], true), StandardCharsets.UTF_8);
		return payload + "_" + base64Encode(base64Decode(parts[2], true), false);
	}

	/**
	 * URL-safe means base64url without padding, as in JWS; otherwise standard Base64 with padding.
	 */
	public static String base64Encode(byte[] data, boolean urlSafe) {
		if (urlSafe) {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
		}
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Throws IllegalArgumentException for text that is not Base64 of the chosen alphabet.
	 */
	public static byte[] base64Decode(String base64Data, boolean urlSafe) {
		if (urlSafe) {
			return Base64.getUrlDecoder().decode(base64Data);
		}
		return Base64.getDecoder().decode(base64Data);
	}

	/**
	 * The receipt's date format, local time without zone, e.g. 2016-03-11T04:56:31.
	 */
	public static String convertDateToISO8601(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}
}
