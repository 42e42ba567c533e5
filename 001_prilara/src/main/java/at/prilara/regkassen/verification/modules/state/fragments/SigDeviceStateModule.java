/*
 * Decides whether the signature device was usable for a receipt by parsing six string inputs into
 * enums and a boolean, then branching on the receipt type. A start receipt needs a signature and a
 * device in operation either at receipt time or at verification time. A null receipt needs a
 * signature and then follows the default rule. Under that rule, the device must be in operation at
 * receipt time, or the cash box must be activated with the device in operation when the box was
 * activated.
 */
package at.prilara.regkassen.verification.modules.state.fragments;

import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.CashBoxState;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.SigDeviceState;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * <p>Verification module for verification of the sigdevice state of a receipt.</p>
 */
@VerificationModule(
        inputProperties = {VerificationInputOutput.TYPE_RECEIPT, VerificationInputOutput.RECEIPT_SIGNED, VerificationInputOutput.STATE_CASHBOX, VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT, VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION, VerificationInputOutput.STATE_SIGDEVICE_TIMEOFCASHBOXACTIVATION},
        verificationID = VerificationID.STATE_SIGDEVICE,
        version = 1)
public final class SigDeviceStateModule extends BaseVerificationModule {

    /**
     * All inputs are parsed before the switch, so every receipt type needs every one of them
     * present and valid. Otherwise valueOf throws.
     */
    @Override
    protected final VerificationResult doVerify(VerificationResult input) {
        TypeOfReceipt typeOfReceipt = TypeOfReceipt.valueOf(input.getInputData(VerificationInputOutput.TYPE_RECEIPT).getValue());
        SigDeviceState sigDeviceStateOfReceipt = SigDeviceState.valueOf(input.getInputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT).getValue());
        SigDeviceState sigDeviceStateOfVerification = SigDeviceState.valueOf(input.getInputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION).getValue());
        CashBoxState cbstate = CashBoxState.valueOf(input.getInputData(VerificationInputOutput.STATE_CASHBOX).getValue());
        String sigDeviceTimeOfCashBoxActivationValue = input.getInputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFCASHBOXACTIVATION).getValue();
        // The Placeholder.NULL name marks "no state recorded" and maps to null, which never equals
        // IN_BETRIEB.
        SigDeviceState sigDeviceTimeOfCashBoxActivation = Placeholder.NULL.name().equals(sigDeviceTimeOfCashBoxActivationValue) ? null : SigDeviceState.valueOf(sigDeviceTimeOfCashBoxActivationValue);
        // Only "true" in any letter case counts as signed; a missing or other value counts as
        // unsigned and fails start and null receipts.
        boolean isSigned = Boolean.parseBoolean(input.getInputData(VerificationInputOutput.RECEIPT_SIGNED).getValue());

        switch (typeOfReceipt) {
            case START_BELEG:
                if (!isSigned) {
                    input.setVerificationState(VerificationState.FAIL);
                    // Only the two unsigned cases attach a detailed message; every other FAIL in
                    // this method leaves it untouched.
                    input.setDetailedMessage(I18nDetailedMessageID.START_RECEIPT_NOT_SIGNED);
                } else if ((sigDeviceStateOfReceipt == SigDeviceState.IN_BETRIEB) || (sigDeviceStateOfVerification == SigDeviceState.IN_BETRIEB)) {
                    // For example, a device not IN_BETRIEB at receipt time but IN_BETRIEB at
                    // verification still passes a signed start receipt.
                    input.setVerificationState(VerificationState.PASS);
                } else {
                    input.setVerificationState(VerificationState.FAIL);
                }
                break;
            case NULL_BELEG:
                if (!isSigned) {
                    input.setVerificationState(VerificationState.FAIL);
                    input.setDetailedMessage(I18nDetailedMessageID.NULL_RECEIPT_NOT_SIGNED);
                    // This break stops an unsigned null receipt from falling into the default
                    // rule, which could overwrite the FAIL with PASS.
                    break;
                }
                // no case break here - signature is valid so the logic is the same as for other receipts
            default:

                // Unlike START_BELEG, the verification-time state plays no part here.
                if (sigDeviceStateOfReceipt == SigDeviceState.IN_BETRIEB) {
                    input.setVerificationState(VerificationState.PASS);
                } else if ((cbstate == CashBoxState.AKTIVIERT) && (sigDeviceTimeOfCashBoxActivation == SigDeviceState.IN_BETRIEB)) {
                    // Fallback when the receipt-time state isn't IN_BETRIEB: pass only if the box
                    // is AKTIVIERT and the device was IN_BETRIEB at activation. A NULL placeholder
                    // there gives null and fails.
                    input.setVerificationState(VerificationState.PASS);
                } else {
                    input.setVerificationState(VerificationState.FAIL);
                }

                break;
        }

        return input;
    }
}
