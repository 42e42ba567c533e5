/*
 * Registers AbstractEntryPoint unchanged as the VERIFICATION_NONTRANSFORMING entry point; unlike
 * DefaultSingleReceiptEntryPoint it also declares AUTH_CODE as input and does not get
 * SingleReceiptEntryPoint's pass-result pruning.
 */
package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;

@VerificationModule(
        verificationID = VerificationID.VERIFICATION_NONTRANSFORMING, version = 1,
        inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.SID,
                VerificationInputOutput.AUTH_CODE, VerificationInputOutput.AUTH_LEVEL}
)
public class NonTransformingEntryPoint extends AbstractEntryPoint {

}
