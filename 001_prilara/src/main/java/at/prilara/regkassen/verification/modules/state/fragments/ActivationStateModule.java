/*
 * Decides PASS or FAIL for one receipt's activation state and writes it onto the input result,
 * which is returned as the module's result. A START_BELEG receipt passes only if CAN_ACTIVATE
 * reads true. Any other receipt type passes only if STATE_CASHBOX is IN_BETRIEB or AKTIVIERT. Only
 * one of the two properties is read, chosen by the type.
 */
package at.prilara.regkassen.verification.modules.state.fragments;

import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.CashBoxState;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * <p>Verification module for verification of the activation state of a receipt.</p>
 */
@VerificationModule(
        inputProperties = {VerificationInputOutput.TYPE_RECEIPT, VerificationInputOutput.CAN_ACTIVATE, VerificationInputOutput.STATE_CASHBOX},
        verificationID = VerificationID.STATE_CASHBOX,
        version = 1)
public final class ActivationStateModule extends BaseVerificationModule {

    @Override
    protected final VerificationResult doVerify(VerificationResult input) {

        // determine which field has to be checked
        TypeOfReceipt typeOfReceipt = TypeOfReceipt.valueOf(input.getInputData(VerificationInputOutput.TYPE_RECEIPT).getValue());

        if (typeOfReceipt == TypeOfReceipt.START_BELEG) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1" or
            // null all give false and so FAIL.
            boolean canActivate = Boolean.parseBoolean(input.getInputData(VerificationInputOutput.CAN_ACTIVATE).getValue());
            if (canActivate) {
                input.setVerificationState(VerificationState.PASS);
            } else {
                input.setVerificationState(VerificationState.FAIL);
            }
        } else {
            CashBoxState cbstate = CashBoxState.valueOf(input.getInputData(VerificationInputOutput.STATE_CASHBOX).getValue());
            // Any other CashBoxState fails, and text naming no constant makes valueOf throw.
            if (cbstate == CashBoxState.IN_BETRIEB || cbstate == CashBoxState.AKTIVIERT) {
                input.setVerificationState(VerificationState.PASS);
            } else {
                input.setVerificationState(VerificationState.FAIL);
            }
        }

        return input;
    }
}
