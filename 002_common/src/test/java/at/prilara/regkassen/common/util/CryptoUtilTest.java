/*
 * Checks the crypto helpers against values built directly with the JDK: turnover counter
 * decryption, the start receipt's chaining value, and the conversion of a JWS ECDSA signature into
 * DER. Each expected value is computed independently here, so a failure points at the helper under
 * test.
 */
package at.prilara.regkassen.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import at.prilara.regkassen.common.RKSuiteIdentifier;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

public class CryptoUtilTest {

	private static final String CASHBOX = "DEMO-CASH-BOX524";
	private static final String RECEIPT_ID = "83469";

	private static String encrypt(long cents, SecretKey key) throws Exception {
		// The IV is the first 16 bytes of SHA-256 over the cash box ID followed by the receipt ID.
		// These are the same inputs that decrypt passes to decryptTurnOverCounter.
		byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest((CASHBOX + RECEIPT_ID).getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		// The counter is an 8-byte big-endian long in cents, for example 1250 for 12,50. CTR needs
		// no padding, so the ciphertext is also 8 bytes.
		return Base64.getEncoder().encodeToString(cipher.doFinal(ByteBuffer.allocate(8).putLong(cents).array()));
	}

	private static long decrypt(String encrypted, SecretKey key) throws Exception {
		return CryptoUtil.decryptTurnOverCounter(encrypted, "SHA-256", CASHBOX, RECEIPT_ID, Base64.getEncoder().encodeToString(key.getEncoded()));
	}

	@Test
	public void turnoverCounterDecrypts() throws Exception {
		SecretKey key = CryptoUtil.createAESKey();
		// 32 encoded bytes means a 256-bit AES key.
		assertEquals(32, key.getEncoded().length);
		assertEquals(1250, decrypt(encrypt(1250, key), key));
		// A negative counter of -300 must come back with its sign intact.
		assertEquals(-300, decrypt(encrypt(-300, key), key));
		// With another key the call still returns a value instead of throwing, because CTR has no
		// padding to check; only the number differs.
		assertNotEquals(1250, decrypt(encrypt(1250, key), CryptoUtil.createAESKey()));
	}

	@Test
	public void startReceiptChainingValue() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(CASHBOX.getBytes(StandardCharsets.UTF_8));
		// For R1, the first receipt's chaining value is the first 8 bytes of SHA-256 over the cash
		// box ID, encoded in Base64.
		assertEquals(Base64.getEncoder().encodeToString(Arrays.copyOf(hash, 8)), CryptoUtil.computeChainingValue(CASHBOX, RKSuiteIdentifier.R1));
	}

	@Test
	public void jwsSignatureVerifiesAsDer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = generator.generateKeyPair();
		// The P1363 format gives r and s as two fixed 32-byte halves, the concatenated form a JWS
		// ES256 signature uses. The plain verifier expects DER instead.
		Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
		signer.initSign(pair.getPrivate());
		Signature verifier = Signature.getInstance("SHA256withECDSA");
		boolean topBitSet = false, leadingZero = false;
		// Signs until both DER edge cases have appeared, or up to 3000 tries. One case is a half
		// with its top bit set, which needs a leading zero byte to stay positive. The other is a
		// half starting with zero, which DER drops.
		for (int i = 0; i < 3000 && !(topBitSet && leadingZero); i++) {
			byte[] data = ("receipt " + i).getBytes(StandardCharsets.UTF_8);
			signer.update(data);
			byte[] jwsSignature = signer.sign();
			verifier.initVerify(pair.getPublic());
			verifier.update(data);
			assertTrue(verifier.verify(CryptoUtil.convertJWSConcatenatedToDEREncodedSignature(jwsSignature)));
			for (int half = 0; half < 64; half += 32) {
				topBitSet |= jwsSignature[half] < 0;
				leadingZero |= jwsSignature[half] == 0;
			}
		}
		// Fails if the random signatures never showed both cases within the tries.
		assertTrue(topBitSet && leadingZero);
	}
}
