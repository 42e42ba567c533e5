package at.prilara.regkassen.verification.modules.f;

import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.f.a.ActivationStateModule;
import at.prilara.regkassen.verification.modules.f.a.SigDeviceStateModule;
import at.prilara.regkassen.verification.modules.AbstractAggregateVerificationModule;

public class ReceiptStateModule extends AbstractAggregateVerificationModule {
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

        return input;
    }
}
