/*
 * Judges whether a receipt's type and the signing state of its neighbours fit together: where a
 * start receipt may appear, whether one is required, and whether a null receipt follows a receipt
 * without a signature value. It reads the current and previous receipt types, whether the previous
 * receipt and the one before it (penult) carry a signature value, and the auth level. An ordered
 * chain of checks then runs, and the first one that matches sets PASS or FAIL. A missing value
 * arrives as the NULL placeholder.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.AuthLevel;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {VerificationInputOutput.TYPE_RECEIPT, VerificationInputOutput.TYPE_RECEIPT_PREV, VerificationInputOutput.SIGNED_PENULT},
        verificationID = VerificationID.DEP_STATE,
        version = 1
)
public class DEPStateVerificationModule extends BaseVerificationModule {
    
    @Override
    protected VerificationResult doVerify(VerificationResult result) {
        TypeOfReceipt type;
        // hasPlaceholderNullInput marks the type as absent. Otherwise valueOf must find a
        // TypeOfReceipt constant, or it throws IllegalArgumentException.
        boolean hasType = !result.hasPlaceholderNullInput(VerificationInputOutput.TYPE_RECEIPT);
        if (hasType) {
            type = TypeOfReceipt.valueOf(result.getInputData(VerificationInputOutput.TYPE_RECEIPT).getValue());
        } else {
            type = null;
        }
        boolean isNullReceipt = type == TypeOfReceipt.NULL_BELEG;
        boolean isStartReceipt = type == TypeOfReceipt.START_BELEG;

        TypeOfReceipt typePrev;
        boolean hasTypePrev = !result.hasPlaceholderNullInput(VerificationInputOutput.TYPE_RECEIPT_PREV);
        if (hasTypePrev) {
            typePrev = TypeOfReceipt.valueOf(result.getInputData(VerificationInputOutput.TYPE_RECEIPT_PREV).getValue());
        } else {
            typePrev = null;
        }
        // SIGNED_PREV is read only when a previous type exists; with none, the previous receipt
        // counts as unsigned.
        boolean signatureValuePrev = hasTypePrev && Boolean.parseBoolean(result.getInputData(VerificationInputOutput.SIGNED_PREV).getValue());
        boolean isNullReceiptPrev = typePrev == TypeOfReceipt.NULL_BELEG;

        // Whether a penult receipt exists is judged by its signed flag alone, since no penult type
        // is read.
        boolean hasTypePenult = !result.hasPlaceholderNullInput(VerificationInputOutput.SIGNED_PENULT);  
        boolean signatureValuePenult = hasTypePenult && Boolean.parseBoolean(result.getInputData(VerificationInputOutput.SIGNED_PENULT).getValue());
        String authLevelString = result.getInputData(VerificationInputOutput.AUTH_LEVEL).getValue();
        
        // The first two checks settle where the start receipt sits. It may not follow another
        // receipt. At the PRUEFTOOL_DEP auth level, compared case-insensitively, a first receipt
        // that is not a start receipt fails, and that includes a missing current type.
        if (isStartReceipt && hasTypePrev) {
            result.setVerificationState(VerificationState.FAIL);
            result.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_START_SOMEWHERE);
            return result;
        } else if (AuthLevel.PRUEFTOOL_DEP.name().equalsIgnoreCase(authLevelString) &&  !isStartReceipt && !hasTypePrev) { // we have no receipt before and its not the Start receipt. Its an error ... 
            result.setVerificationState(VerificationState.FAIL);
            result.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_START_MISSING);
            return result;
        }
        
        if (isStartReceipt) {
            result.setVerificationState(VerificationState.PASS);
            return result;
        }
        
        if (!hasTypePenult &&!hasType && typePrev == TypeOfReceipt.START_BELEG) {
            result.setVerificationState(VerificationState.PASS);
            return result;
        }
        
        if (!hasTypePenult) { //the very first iteration is easy to check. therefore there is no need to have a hasType==true ...
            result.setVerificationState(VerificationState.PASS);
            return result;
        }
        
        // Example: penult signed false, previous signed true with a type other than NULL_BELEG,
        // and a current type other than NULL_BELEG. None of the four branches match, so the result
        // is a soft FAIL with DEP_FAIL_NULL_MISSING; a NULL_BELEG current receipt would pass
        // instead.
        if (signatureValuePenult) {
            //penult exists and has SignatureValue
            result.setVerificationState(VerificationState.PASS);
        } else if (!signatureValuePrev) {
            //prev exists and has no SignatureValue ==> can only be 0-receipt!
            result.setVerificationState(VerificationState.PASS);
        } else if (isNullReceiptPrev) {
            //prev exists, has SignatureValue, is 0-Receipt
            result.setVerificationState(VerificationState.PASS);
        } else if (!isNullReceiptPrev && signatureValuePrev && isNullReceipt) {
            //prev exists, has SignatureValue, is no 0-Receipt. Current receipt is 0-Receipt
            result.setVerificationState(VerificationState.PASS);
        } else {
            result.setVerificationState(VerificationState.FAIL);
            // semi fail
            result.addOutput(VerificationInputOutput.SOFTFAIL, Boolean.toString(true));
            result.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_NULL_MISSING);
        }

        return result;
    }
    
}
