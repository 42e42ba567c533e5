package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.SingleReceiptMainModule;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Abstract base class for entry points that process single receipts.
 * Provides common functionality for removing passed verification results.
 */
public abstract class SingleReceiptEntryPoint extends AbstractEntryPoint {

    /**
     * Function that removes all sub {@link VerificationResult}s with {@link VerificationResult#getVerificationState()} = PASS.
     *
     * @param result the result to cleanup
     */
    protected static void removePassed(VerificationResult result) {

        // copy list of subresults to avoid ConcurrentModificationExceptions
        LinkedList<VerificationResult> subresults = new LinkedList<>(result.getVerificationResultList());

        // A PASS child is removed together with its whole subtree. The method recurses only into
        // children that did not pass.
        for (Iterator<VerificationResult> it = subresults.iterator(); it.hasNext(); ) {

            VerificationResult currentSubresult = it.next();
            if (currentSubresult.getVerificationState() == VerificationState.PASS) {
                result.removeSubResult(currentSubresult);
            } else {
                removePassed(currentSubresult);
            }

        }
    }

    /**
     * Drops the passed sub-results, so a passing result has none and a failing one keeps only the
     * path to its failed checks.
     */
    @Override
    public VerificationResult afterVerify(VerificationResult result) {
        removePassed(result);
        return result;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult input) {

        SingleReceiptMainModule singleReceiptMainModule = new SingleReceiptMainModule();
        VerificationResult verificationResult = singleReceiptMainModule.verifySingle(prepareInput(input));
        // The ID comes from the runtime class, so every subclass reports its own ID.
        verificationResult.setVerificationId(getVerificationID(this.getClass()));

        return verificationResult;
    }
}
