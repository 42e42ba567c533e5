package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.PrueftoolDEPMainModule;

import java.util.HashSet;
import java.util.Set;

public final class PrueftoolDEPEntryPoint extends AbstractEntryPoint2 {

    @Override
    protected final VerificationResult doVerify(VerificationResult input) {

        PrueftoolDEPMainModule prueftoolDEPMainModule = new PrueftoolDEPMainModule();
        VerificationResult verificationResult = prueftoolDEPMainModule.verifySingle(prepareInput(input));
        verificationResult.setVerificationId(getVerificationID(this.getClass()));

        return verificationResult;
    }

    /**
     * Modifies and returns the same result object.
     */
    @Override
    public final VerificationResult afterVerify(VerificationResult result) {
        // remove all DBCall results
        return removeDbCallResults(result);
    }

    /**
     * Removes all results of DBCalls from a {@link VerificationResult} tree.
     *
     * @param result the {@link VerificationResult} to process
     * @return the {@link VerificationResult} with all DBCall results removed
     */
    public static VerificationResult removeDbCallResults(VerificationResult result) {

        // The set is rebuilt on each call. A new DBCALL ID must be added here or its results stay
        // in the returned tree.
        Set<String> dbCallIds = new HashSet<>();
        dbCallIds.add(VerificationID.DBCALL_ACTIVATE_CASHBOX);
        dbCallIds.add(VerificationID.DBCALL_CASHBOX);
        dbCallIds.add(VerificationID.DBCALL_CHECK_CACHED_RESULT);
        dbCallIds.add(VerificationID.DBCALL_LOG_VERIFICATION_RESULT);
        dbCallIds.add(VerificationID.DBCALL_SID);
        dbCallIds.add(VerificationID.DBCALL_SIGDEVICE);
        dbCallIds.add(VerificationID.DBCALL_VERIFICATION_REGISTERED);
        dbCallIds.add(VerificationID.DBCALL_ALL_CACHED_RECEIPTS);
        dbCallIds.add(VerificationID.DBCALL_DEP_PHASE);
        dbCallIds.add(VerificationID.DBCALL_SINGLE_CACHED_RECEIPT);
        removeSubResults(result, dbCallIds);

        return result;
    }
}
