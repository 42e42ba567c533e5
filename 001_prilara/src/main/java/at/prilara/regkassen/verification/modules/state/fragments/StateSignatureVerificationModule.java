/*
 * Checks the signature device state against the receipt type and whether the receipt was signed. A
 * start receipt must be signed and needs the device in operation at receipt time or at
 * verification time. A null receipt must be signed and then follows the general rule. Every other
 * type only needs the device in operation at receipt time, and unsigned start and null receipts
 * get their own detail messages.
 */
package at.prilara.regkassen.verification.modules.state.fragments;

import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.SigDeviceState;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * Verifies the state of the signature device at receipt and at verification time.
 * 
 */
@VerificationModule(verificationID = VerificationID.STATE_SIGDEVICE, version = 1, inputProperties = {
    VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT, VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION, VerificationInputOutput.RECEIPT_SIGNED,
    VerificationInputOutput.TYPE_RECEIPT })
public class StateSignatureVerificationModule extends BaseVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult result) {
        // As in the cash-box fragment, an unknown or null name makes valueOf throw rather than
        // produce FAIL.
        TypeOfReceipt typeOfReceipt = TypeOfReceipt.valueOf(result.getInputData(VerificationInputOutput.TYPE_RECEIPT).getValue());
        SigDeviceState stateAtReceipt = SigDeviceState.valueOf(result.getInputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT).getValue());
        SigDeviceState stateAtVerification = SigDeviceState.valueOf(result.getInputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION)
            .getValue());
        // Only "true", in any case, counts as signed; null or any other text is treated as
        // unsigned.
        boolean receiptSigned = Boolean.parseBoolean(result.getInputData(VerificationInputOutput.RECEIPT_SIGNED).getValue());
        switch (typeOfReceipt) {
            case START_BELEG:
                if (receiptSigned) {
                    // Either time is enough: a device in any state at receipt time still passes if
                    // it is IN_BETRIEB at verification time.
                    if ((stateAtReceipt == SigDeviceState.IN_BETRIEB) || (stateAtVerification == SigDeviceState.IN_BETRIEB)) {
                        result.setVerificationState(VerificationState.PASS);
                    } else {
                        result.setVerificationState(VerificationState.FAIL);
                    }
                } else {
                    result.setVerificationState(VerificationState.FAIL);
                    result.setDetailedMessage(I18nDetailedMessageID.START_RECEIPT_NOT_SIGNED);
                }
                break;
            case NULL_BELEG:
                if (!receiptSigned) {
                    result.setVerificationState(VerificationState.FAIL);
                    result.setDetailedMessage(I18nDetailedMessageID.NULL_RECEIPT_NOT_SIGNED);
                    // This break stops an unsigned null receipt here; without it, control would
                    // fall into default and could overwrite FAIL with PASS.
                    break;
                }
                // a signed null receipt is checked like any other receipt
            default:
                // Only the receipt-time state decides here; the signed flag and the
                // verification-time state are not consulted.
                if (stateAtReceipt == SigDeviceState.IN_BETRIEB) {
                    result.setVerificationState(VerificationState.PASS);
                } else {
                    result.setVerificationState(VerificationState.FAIL);
                }
                break;
        }
        return result;
    }
}
