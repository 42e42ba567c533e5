/*
 * Runs the cash-box and signature-device state checks as two sub-modules and attaches each outcome
 * to the consolidated result. Each sub-module picks its own inputs from this result through
 * prepareInput and is verified on its own. doVerify sets no verification state itself; it only
 * collects the two sub-results.
 */
package at.prilara.regkassen.verification.modules.state;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.GroupVerificationModule;
import at.prilara.regkassen.verification.modules.state.fragments.StateCashboxVerificationModule;
import at.prilara.regkassen.verification.modules.state.fragments.StateSignatureVerificationModule;

/**
 * Verification module for all state related checks. Uses sub modules for cash box and signature device related checks.
 * 
 *
 */
@VerificationModule(verificationID = VerificationID.STATE_CONSOLIDATED, inputProperties = { VerificationInputOutput.CAN_ACTIVATE,
    VerificationInputOutput.TYPE_RECEIPT, VerificationInputOutput.STATE_CASHBOX_TIMEOFRECEIPT,
    VerificationInputOutput.STATE_CASHBOX_TIMEOFVERIFICATION, VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT,
    VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION }, version = 1)
public class StateVerificationModule extends GroupVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult result) {
        // The cash-box check runs first, so its sub-result comes before the signature one in the
        // result.
        StateCashboxVerificationModule cashboxModule = new StateCashboxVerificationModule();
        VerificationResult sub = cashboxModule.verifySingle(cashboxModule.prepareInput(result));
        result.addVerificationResult(sub);
        StateSignatureVerificationModule signatureModule = new StateSignatureVerificationModule();
        // Reusing sub loses nothing, because the first sub-result was already added above.
        sub = signatureModule.verifySingle(signatureModule.prepareInput(result));
        result.addVerificationResult(sub);
        return result;
    }
}
