package at.prilara.regkassen.common.util;

import at.prilara.regkassen.common.RKSuiteIdentifier;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoException;

public class CryptoUtil {

	/**
	 * SHA-256 of the receipt's UTF-8 bytes as lowercase hex; the key of cached results and known
	 * receipt hashes.
	 */
	public static String hashData(String data) throws CryptoException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("SHA-256 not available", e);
		}
	}

	/**
	 * Turns the JWS signature R||S (two halves of equal length) into the DER SEQUENCE of two
	 * INTEGERs that java.security.Signature expects.
	 */
	public static byte[] convertJWSConcatenatedToDEREncodedSignature(byte[] concatenatedSignature) {
		int half = concatenatedSignature.length / 2;
		byte[] r = new BigInteger(1, Arrays.copyOfRange(concatenatedSignature, 0, half)).toByteArray();
		byte[] s = new BigInteger(1, Arrays.copyOfRange(concatenatedSignature, half, concatenatedSignature.length)).toByteArray();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		writeDER(content, 0x02, r);
		writeDER(content, 0x02, s);
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		writeDER(der, 0x30, content.toByteArray());
		return der.toByteArray();
	}

	private static void writeDER(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		if (value.length < 0x80) {
			out.write(value.length);
		} else {
			byte[] length = BigInteger.valueOf(value.length).toByteArray();
			int start = length[0] == 0 ? 1 : 0;
			out.write(0x80 | (length.length - start));
			out.write(length, start, length.length - start);
		}
		out.write(value, 0, value.length);
	}

	/**
	 * AES-256 in CTR (ICM) mode, IV = the first 16 bytes of the hash of cash box ID followed by
	 * receipt ID; the plaintext is the counter in cents as big-endian two's complement.
	 */
	public static long decryptTurnOverCounter(String encryptedTurnOverCounterBase64, String hashAlgorithm, String cashBoxId,
			String receiptIdentifier, String base64AesKey) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance(hashAlgorithm).digest((cashBoxId + receiptIdentifier).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, convertBase64KeyToSecretKey(base64AesKey), new IvParameterSpec(Arrays.copyOf(hash, 16)));
		byte[] plain = cipher.doFinal(CashBoxUtils.base64Decode(encryptedTurnOverCounterBase64, false));
		return new BigInteger(plain).longValue();
	}

	/**
	 * The chaining value of a start receipt: Base64 of the first bytes of the hash of the cash box
	 * ID, as many as the suite prescribes.
	 */
	public static String computeChainingValue(String cashBoxId, RKSuiteIdentifier rkSuite) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance(rkSuite.getHashAlgorithmForPreviousSignatureValue()).digest(cashBoxId.getBytes(StandardCharsets.UTF_8));
		return CashBoxUtils.base64Encode(Arrays.copyOf(hash, rkSuite.getNumberOfBytesExtractedFromPrevSigHash()), false);
	}

	public static SecretKey createAESKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			return generator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static SecretKey convertBase64KeyToSecretKey(String base64AesKey) {
		return new SecretKeySpec(CashBoxUtils.base64Decode(base64AesKey, false), "AES");
	}
}
