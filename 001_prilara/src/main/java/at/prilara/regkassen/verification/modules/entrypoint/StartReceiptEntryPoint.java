/*
 * Runs DepExportVerificationModule on the prepared DEP input and stamps the result with this entry
 * point's ID; afterVerify hands the tree back untouched. Compared with PrueftoolDEPEntryPoint, it
 * also declares CASHBOX_ID_INITIAL as input.
 */
package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.DepExportVerificationModule;

@VerificationModule(
        verificationID = VerificationID.VERIFICATION_START_RECEIPT,
        inputProperties = {VerificationInputOutput.DEP_INPUT_FILE, VerificationInputOutput.DEP_OUTPUT_FOLDER, VerificationInputOutput.AUTH_LEVEL,
                VerificationInputOutput.CASHBOX_ID_INITIAL},
        version = 1
)
public final class StartReceiptEntryPoint extends AbstractEntryPoint {

    @Override
    protected final VerificationResult doVerify(VerificationResult input) {

        DepExportVerificationModule depExportVerificationModule = new DepExportVerificationModule();

        VerificationResult verificationResult = depExportVerificationModule.verifySingle(prepareInput(input));
        verificationResult.setVerificationId(getVerificationID(this.getClass()));

        return verificationResult;
    }

    // No pruning of passed results and no DBCall removal happen here, so every sub-result reaches
    // the caller.
    @Override
    public final VerificationResult afterVerify(VerificationResult result) {
        // return unmodified
        return result;
    }
}
