/*
 * Hashes the incoming receipt with CryptoUtil and removes from the underscore-separated list of
 * known receipt hashes every group that contains that hash. NonMatchingHashPredicate judges each
 * group between underscores, and the kept groups are rejoined with underscores. The shortened list
 * is written back as the KNOWN_RECEIPT_HASHES_DB output, with an empty list written as the NULL
 * placeholder. A hashing error ends in FAIL with no output; otherwise the state is PASS however
 * many groups were removed.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import org.bouncycastle.crypto.CryptoException;

@VerificationModule(
        inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB},
        verificationID = VerificationID.DEP_KNOWN_RECEIPT_HASHES,
        version = 1
)
public final class ReceiptHashFilter extends BaseVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult verificationResult) {
        String incomingData = verificationResult
            .getInputData(VerificationInputOutput.RECEIPT)
            .getValue();

        String currentHash;
        try {
            currentHash = CryptoUtil.hashData(incomingData);
        } catch (CryptoException e) {
            verificationResult.setVerificationState(VerificationState.FAIL);
            return verificationResult;
        }

        String receiptHashesFromDBStr = verificationResult
            .getInputData(VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB)
            .getValue();

        // Example: with current hash h, "(h,x)_(y)" splits into "(h,x)" and "(y)"; the first holds
        // h and is dropped, leaving "(y)". Empty segments from doubled underscores are dropped
        // too.
        receiptHashesFromDBStr = Joiner.on("_").join(
            Iterables.filter(
                Splitter.on("_").split(receiptHashesFromDBStr),
                new NonMatchingHashPredicate(this, currentHash))
        );

        // When every group was dropped the join gives "", which is written out as the placeholder
        // text instead.
        if (Strings.isNullOrEmpty(receiptHashesFromDBStr)) {
            receiptHashesFromDBStr = Placeholder.NULL.toString();
        }
        verificationResult.addOutput(VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB, receiptHashesFromDBStr);
        verificationResult.setVerificationState(VerificationState.PASS);
        return verificationResult;
    }
}
