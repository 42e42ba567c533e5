/*
 * Recomputes a receipt's chaining value and compares it with the stored value of the previous
 * receipt. The chaining input string is UTF-8 encoded and hashed with the algorithm that the RK
 * suite names. The digest is cut to the suite's number of leading bytes and Base64 encoded through
 * CashBoxUtils, and equality with the stored value yields PASS. An unknown suite ID or an
 * unavailable hash algorithm ends in FAIL before any hashing happens.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@VerificationModule(
        inputProperties = {VerificationInputOutput.CHAINING_VALUE_PREVIOUS_RECEIPT, VerificationInputOutput.CHAINING_INPUT,
            VerificationInputOutput.RK_SUITE_ID},
        verificationID = VerificationID.DEP_CHAINING_VALUE,
        version = 1
)
public class DEPChainingValueVerificationModule extends BaseVerificationModule {
    
    @Override
    protected VerificationResult doVerify(VerificationResult result) {
        String currentInput = result.getInputData(VerificationInputOutput.CHAINING_INPUT).getValue();
        String previousHash = result.getInputData(VerificationInputOutput.CHAINING_VALUE_PREVIOUS_RECEIPT).getValue();

        byte[] inputBytes = currentInput.getBytes(Charset.forName("UTF-8"));
        RKSuiteIdentifier rkSuiteId;
        try {
            // Enum valueOf throws IllegalArgumentException when the text matches no
            // RKSuiteIdentifier constant; that case is turned into a FAIL result instead of
            // propagating.
            rkSuiteId = RKSuiteIdentifier.valueOf(result.getInputData(VerificationInputOutput.RK_SUITE_ID).getValue());
        } catch (IllegalArgumentException ex) {
            result.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_INTERNAL_TURNOVER);
            result.setVerificationState(VerificationState.FAIL);
            return result;
        }
        MessageDigest md;
        String hashAlgorithm = rkSuiteId.getHashAlgorithmForPreviousSignatureValue();
        try {
            // getInstance throws NoSuchAlgorithmException when no installed provider offers the
            // suite's algorithm, and the module then fails rather than throwing.
            md = MessageDigest.getInstance(hashAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            result.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_INTERNAL_TURNOVER);
            result.setVerificationState(VerificationState.FAIL);
            return result;
        }
        md.update(inputBytes);
        byte[] messageDigest = md.digest();

        // Only the suite's count of leading digest bytes is kept. That count must not exceed the
        // digest length, or arraycopy throws.
        byte[] partial = new byte[rkSuiteId.getNumberOfBytesExtractedFromPrevSigHash()];
        System.arraycopy(messageDigest, 0, partial, 0, rkSuiteId.getNumberOfBytesExtractedFromPrevSigHash());
        String calculatedHash = CashBoxUtils.base64Encode(partial, false);

        // The comparison is on the encoded text, so the stored value matches only if it uses the
        // same Base64 form produced here.
        if (calculatedHash.equals(previousHash)) {
            result.setVerificationState(VerificationState.PASS);
        } else {
            result.setVerificationState(VerificationState.FAIL);
            result.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_CHAIN);
        }

        return result;
    }
}
