/*
 * Decides whether the cash box was in an acceptable state for the type of receipt being checked.
 * All four inputs arrive as strings and are converted to enums or a boolean first. A start receipt
 * has its own rules, which use the state at receipt time, the state at verification time and
 * whether activation is possible, and it also publishes a summary flag. Every other receipt type
 * only needs the cash box in operation at receipt time.
 */
package at.prilara.regkassen.verification.modules.state.fragments;

import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.CashBoxState;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * Verifies the state of the cash box at the state timeOfReceipt and timeOfVerification for various types of receipts.
 * 
 */
@VerificationModule(verificationID = VerificationID.STATE_CASHBOX, version = 1, inputProperties = {
    VerificationInputOutput.STATE_CASHBOX_TIMEOFRECEIPT, VerificationInputOutput.TYPE_RECEIPT, VerificationInputOutput.STATE_CASHBOX_TIMEOFVERIFICATION,
    VerificationInputOutput.CAN_ACTIVATE })
public class StateCashboxVerificationModule extends BaseVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult result) {
        // valueOf needs the exact constant name; an unknown or null value throws out of this
        // method instead of yielding FAIL.
        CashBoxState stateAtReceipt = CashBoxState.valueOf(result.getInputData(VerificationInputOutput.STATE_CASHBOX_TIMEOFRECEIPT).getValue());
        CashBoxState stateAtVerification = CashBoxState.valueOf(result.getInputData(VerificationInputOutput.STATE_CASHBOX_TIMEOFVERIFICATION).getValue());
        // parseBoolean gives true only for "true" in any case; null or any other text counts as
        // false, so a missing flag blocks activation.
        boolean canActivate = Boolean.parseBoolean(result.getInputData(VerificationInputOutput.CAN_ACTIVATE).getValue());
        TypeOfReceipt typeOfReceipt = TypeOfReceipt.valueOf(result.getInputData(VerificationInputOutput.TYPE_RECEIPT).getValue());
        switch (typeOfReceipt) {
            case START_BELEG:
                // short status that lets you see if everything is as boring as it is supposed to be
                boolean stateOK = stateAtVerification == CashBoxState.REGISTRIERT
                    && (stateAtReceipt == CashBoxState.REGISTRIERT || stateAtReceipt == CashBoxState.NICHT_REGISTRIERT || stateAtReceipt == CashBoxState.AUSSER_BETRIEB_GENOMMEN); 
                // The flag ignores canActivate, so with canActivate false and both states
                // REGISTRIERT it reads "true" while the verdict below is FAIL.
                result.addOutput(new VerificationProperty(VerificationInputOutput.CASHBOX_STATE_OK, Boolean.toString(stateOK)));

                // PASS needs all three conditions: activation allowed, REGISTRIERT at verification
                // time, and one of the three listed states at receipt time; for example,
                // IN_BETRIEB at receipt time fails.
                if (canActivate) {
                    if (stateAtVerification == CashBoxState.REGISTRIERT) {
                        if ((stateAtReceipt == CashBoxState.REGISTRIERT) || (stateAtReceipt == CashBoxState.NICHT_REGISTRIERT)
                            || (stateAtReceipt == CashBoxState.AUSSER_BETRIEB_GENOMMEN)) {
                            result.setVerificationState(VerificationState.PASS);
                        } else {
                            result.setVerificationState(VerificationState.FAIL);
                        }
                    } else {
                        result.setVerificationState(VerificationState.FAIL);
                    }
                } else {
                    result.setVerificationState(VerificationState.FAIL);
                }
                break;
            default:
                // Faelle: 
                // - Normalbeleg
                // - Sammelbelege (Trainingsbuchungen, Erfassungsbuchungen, Sammelbuchungen
                // - Nullbeleg
                if (stateAtReceipt == CashBoxState.IN_BETRIEB) {
                    result.setVerificationState(VerificationState.PASS);
                } else {
                    result.setVerificationState(VerificationState.FAIL);
                }
        }
        return result;
    }
}
