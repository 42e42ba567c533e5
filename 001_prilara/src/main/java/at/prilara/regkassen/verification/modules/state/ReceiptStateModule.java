/*
 * Consolidates the cash-box activation check and the signature-device state check for one receipt
 * into a single result. doVerify passes the shared input to each fragment module in turn through
 * prepareInput and verifySingle. It then attaches each fragment's result to that input.
 */
package at.prilara.regkassen.verification.modules.state;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.state.fragments.ActivationStateModule;
import at.prilara.regkassen.verification.modules.state.fragments.SigDeviceStateModule;
import at.prilara.regkassen.verification.modules.AbstractAggregateVerificationModule;

/**
 * The input list is exactly the union of the inputs declared by ActivationStateModule and
 * SigDeviceStateModule, so the aggregate declares everything either fragment reads.
 */
@VerificationModule(
        inputProperties = {VerificationInputOutput.TYPE_RECEIPT, VerificationInputOutput.RECEIPT_SIGNED, VerificationInputOutput.CAN_ACTIVATE, VerificationInputOutput.STATE_CASHBOX, VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT, VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION, VerificationInputOutput.STATE_SIGDEVICE_TIMEOFCASHBOXACTIVATION},
        verificationID = VerificationID.STATE_CONSOLIDATED,
        version = 1)
public class ReceiptStateModule extends AbstractAggregateVerificationModule {
    // Fragment modules are built once per aggregate instance and reused for every call to
    // doVerify.
    private final ActivationStateModule activationModule = new ActivationStateModule();
    private final SigDeviceStateModule sigDeviceModule = new SigDeviceStateModule();

    /**
     * The sig-device check runs whatever the activation outcome. Both results are attached as
     * sub-results of the input, which is returned as the aggregate.
     */
    @Override
    protected VerificationResult doVerify(VerificationResult input) {

        VerificationResult activationResult = this.activationModule.verifySingle(this.activationModule.prepareInput(input));
        input.addVerificationResult(activationResult);

        // prepareInput is called after the activation result has been attached to input.
        VerificationResult sigDeviceResult = this.sigDeviceModule.verifySingle(this.sigDeviceModule.prepareInput(input));
        input.addVerificationResult(sigDeviceResult);

        // No verification state of its own is set on input here; the aggregate carries only the
        // two attached sub-results.
        return input;
    }
}
