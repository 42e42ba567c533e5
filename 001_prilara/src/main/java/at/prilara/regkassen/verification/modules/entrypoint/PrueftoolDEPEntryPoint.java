/*
 * Runs the DEP check on an input file through PrueftoolDEPMainModule and strips database-call
 * results from what comes back. Output strategies registered through addDepIoStrategy are kept in
 * a list and copied, in insertion order, into the fresh module that each doVerify builds. The
 * result is then stamped with this entry point's ID. afterVerify removes sub-results whose ID is
 * in a fixed set of ten DBCALL_* IDs, and that step is also exposed statically for other callers.
 */
package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.dbinterface.IDepOutputStrategy;
import at.prilara.regkassen.verification.modules.PrueftoolDEPMainModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@VerificationModule(
        verificationID = VerificationID.VERIFICATION_FROM_PRUEFTOOL_DEP,
        inputProperties = {VerificationInputOutput.DEP_INPUT_FILE, VerificationInputOutput.DEP_OUTPUT_FOLDER, VerificationInputOutput.AUTH_LEVEL},
        version = 1
)
public final class PrueftoolDEPEntryPoint extends AbstractEntryPoint {

    // Shared by all later doVerify calls on this instance and never cleared, so a strategy added
    // twice is handed to each module twice.
    private final List<IDepOutputStrategy> depIoStrategies = new ArrayList<>();

    /**
     * Hands the strategy to the DEP check's writer; takes effect for verifications started later.
     */
    public void addDepIoStrategy(IDepOutputStrategy depIoStrategy) {
        depIoStrategies.add(depIoStrategy);
    }

    @Override
    protected final VerificationResult doVerify(VerificationResult input) {

        PrueftoolDEPMainModule prueftoolDEPMainModule = new PrueftoolDEPMainModule();
        depIoStrategies.forEach(prueftoolDEPMainModule::addDepIoStrategy);
        VerificationResult verificationResult = prueftoolDEPMainModule.verifySingle(prepareInput(input));
        verificationResult.setVerificationId(getVerificationID(this.getClass()));

        return verificationResult;
    }

    // Unlike SingleReceiptEntryPoint, this keeps passed sub-results and drops only the DBCall
    // ones.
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

        // The ID set is rebuilt on each call and handed with the root to removeSubResults; the
        // root passed in is returned as is.
        Set<VerificationID> dbCallIds = new HashSet<>();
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
