/*
 * Verifies a DEP export file by specialising the DEP export verification with its database-bound
 * steps turned off. Logging to the database and adding missing receipts do nothing, and the
 * receipt hash hook returns null. The container check for each receipt is delegated to one
 * PrueftoolSingleContainerModule held by the instance. Before output, database call results are
 * removed and the detailed messages are translated to German.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.dep.DepContainerModule;
import at.prilara.regkassen.verification.modules.dep.PrueftoolSingleContainerModule;
import at.prilara.regkassen.verification.modules.entrypoint.PrueftoolDEPEntryPoint;
import at.prilara.regkassen.verification.resourceinjection.ResourceInjector;

import java.util.HashSet;
import java.util.Locale;

@VerificationModule(
        verificationID = VerificationID.DEP_EXPORT_FILE,
        inputProperties = {VerificationInputOutput.DEP_INPUT_FILE, VerificationInputOutput.DEP_OUTPUT_FOLDER, VerificationInputOutput.AUTH_LEVEL},
        version = 1
)
public class PrueftoolDEPMainModule extends DepExportVerificationModule {

    // One container module per main module instance, reused for every receipt passed to
    // callContainerModule.
    protected final DepContainerModule prueftoolSingleContainerModule =
            new PrueftoolSingleContainerModule();

    @Override
    protected VerificationResult filterResultForIo(
            VerificationResult result) {
        // Database call results are removed before translation, so the result handed to output
        // carries no database step.
        result =
                PrueftoolDEPEntryPoint.removeDbCallResults(
                        result);

        // Translate the detailed messages to German
        result = ResourceInjector.transform(result, new Locale("de"));
        return result;
    }

    @Override
    protected void logVerificationToDb(VerificationResult mainResult, boolean writeAll, HashSet<
            VerificationProperty> logEntries) {
        // nothing is logged by this module
    }

    // Callers get null here, not an empty result.
    @Override
    protected VerificationResult callReceiptHashesInDepModule(
            VerificationResult mainResult, VerificationResult lastReceiptResult) {
        // the receipt hash check is not run by this module
        return null;
    }

    @Override
    protected void addMissingReceipts(VerificationResult mainResult, VerificationResult  receiptListResult) {
        // missing receipts are not added by this module
    }

    // Only reorders the arguments for the shared container module; no extra checks happen here.
    @Override
    protected VerificationResult callContainerModule(
            VerificationResult verificationResult, Long turnoverSum,
            VerificationResult secondPreviousDbResult, VerificationResult previousDbResult,
            VerificationResult previousDepExportResult, String receipt) {
        // The argument order differs: verifyContainer takes the receipt second and previousDbResult
        // before secondPreviousDbResult.
        return prueftoolSingleContainerModule.verifyContainer(verificationResult,
                receipt, turnoverSum, previousDbResult, secondPreviousDbResult,
                previousDepExportResult);
    }

}
