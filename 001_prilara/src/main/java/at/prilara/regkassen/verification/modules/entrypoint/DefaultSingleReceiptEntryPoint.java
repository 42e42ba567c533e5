/*
 * Registers the inherited single-receipt flow as the VERIFICATION_SINGLE_RECEIPT entry point,
 * declaring receipt, SID and auth level as inputs; it overrides nothing from
 * SingleReceiptEntryPoint.
 */
package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;

@VerificationModule(
        inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.SID, VerificationInputOutput.AUTH_LEVEL},
        verificationID = VerificationID.VERIFICATION_SINGLE_RECEIPT,
        version = 1)
public final class DefaultSingleReceiptEntryPoint extends SingleReceiptEntryPoint {
}
