/*
 * Checks a raw receipt by running a length module and an element count module on the same RECEIPT
 * property, each adding its own sub result; the inherited afterVerify then turns them into one
 * PASS or FAIL.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.constraints.NumberOfElementsModule;
import at.prilara.regkassen.verification.modules.constraints.ReceiptLengthModule;

/**
 * Aggregate module bundling the basic constraint checks on the receipt input.
 * The number of elements is only checked if the receipt length check did not fail.
 */
@VerificationModule(version = 1, verificationID = VerificationID.BASICCONSTRAINTS, inputProperties = {VerificationInputOutput.RECEIPT})
public final class BasicConstraintsModule extends AbstractAggregateVerificationModule {

    private final BaseVerificationModule receiptLengthModule = new ReceiptLengthModule();
    private final NumberOfElementsModule numberOfElementsModule = new NumberOfElementsModule();

    @Override
    public final VerificationResult doVerify(final VerificationResult verificationResult) {
        final VerificationProperty receiptProperty = verificationResult.getInputData(VerificationInputOutput.RECEIPT);
        // Each sub module gets a fresh input holding only the receipt property, not the whole
        // incoming result.
        final VerificationResult receiptlengthResult = receiptLengthModule.verifySingle(prepareInput(receiptProperty));
        verificationResult.addVerificationResult(receiptlengthResult);
        // Only FAIL stops here; any other non-PASS length state still lets the count run, though
        // afterVerify then marks the aggregate FAIL.
        if (receiptlengthResult.getVerificationState() == VerificationState.FAIL) {
            return verificationResult;
        }
        // The count's result is added without a state check, since afterVerify judges all sub
        // results together.
        verificationResult.addVerificationResult(numberOfElementsModule.verifySingle(prepareInput(receiptProperty)));
        return verificationResult;
    }
}
