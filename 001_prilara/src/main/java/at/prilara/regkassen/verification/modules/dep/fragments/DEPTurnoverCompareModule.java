/*
 * Carries a running turnover counter forward and checks it against each receipt's decrypted
 * turnover value. getComputationStart picks the start value, computeNewTurnoverFromTaxSets adds
 * the receipt's tax-set sums, and the total is written as the TURNOVER_SUM output. Training
 * receipts, and receipts with neither a type nor a decrypted value, pass and forward the start
 * value. Storno receipts pass without any comparison, and every other receipt passes only when its
 * decrypted value equals the computed total.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {VerificationInputOutput.TURNOVER_SUM, VerificationInputOutput.SUM_TAX_SET_BESONDERS,
            VerificationInputOutput.SUM_TAX_SET_ERMAESSIGT1, VerificationInputOutput.SUM_TAX_SET_ERMAESSIGT2,
            VerificationInputOutput.SUM_TAX_SET_NORMAL, VerificationInputOutput.SUM_TAX_SET_NULL, VerificationInputOutput.DECRYPTED_TURNOVER_VALUE,
            VerificationInputOutput.TYPE_RECEIPT},
        verificationID = VerificationID.DEP_TURNOVER_COMPARE,
        version = 1
)
public class DEPTurnoverCompareModule extends BaseVerificationModule {
    
    @Override
    protected VerificationResult doVerify(VerificationResult result) {
        String receiptTypeInputStr = result.getInputData(VerificationInputOutput.TYPE_RECEIPT).getValue();
        String decryptedTurnoverValueStr = result.getInputData(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE).getValue();
        
        // A NULL placeholder type becomes UNKNOWN, so in the later branches it is treated like an
        // ordinary receipt.
        TypeOfReceipt currentType = Placeholder.NULL.name().equals(receiptTypeInputStr) ? TypeOfReceipt.UNKNOWN : TypeOfReceipt.valueOf(receiptTypeInputStr);
        boolean isTraining = currentType == TypeOfReceipt.TRAINING_BELEG;
        boolean isStorno = currentType == TypeOfReceipt.STORNO_BELEG;
        
        String turnover = result.getInputData(VerificationInputOutput.TURNOVER_SUM).getValue();
        boolean turnoverEqualsNULL = Placeholder.NULL.name().equals(turnover);
        long newValue = getComputationStart(isTraining, isStorno, turnover, decryptedTurnoverValueStr, turnoverEqualsNULL);
        
        if (Placeholder.NULL.name().equals(receiptTypeInputStr) && Placeholder.NULL.name().equals(decryptedTurnoverValueStr)) {
            result.addOutput(VerificationInputOutput.TURNOVER_SUM, turnoverEqualsNULL ? Placeholder.NULL.name() : Long.toString(newValue));
            result.setVerificationState(VerificationState.PASS);
            return result;
        } else if (isTraining) {
            result.addOutput(VerificationInputOutput.TURNOVER_SUM, turnoverEqualsNULL ? Placeholder.NULL.name() : Long.toString(newValue));
            result.setVerificationState(VerificationState.PASS);
            return result;
        }
        
        newValue = computeNewTurnoverFromTaxSets(result, newValue);
        // With no running counter yet, the tax-set sum is discarded and the start value is
        // recomputed. Example: TURNOVER_SUM NULL and decrypted "500" give 500, then 500 plus the
        // tax sets, then 500 again; the output is 500 and the state PASS.
        if (turnoverEqualsNULL) {
            newValue = getComputationStart(isTraining, isStorno, turnover, decryptedTurnoverValueStr, turnoverEqualsNULL);
        }
        
        if (isStorno) {
            result.addOutput(VerificationInputOutput.TURNOVER_SUM, turnoverEqualsNULL ? Placeholder.NULL.name() : Long.toString(newValue));
            result.setVerificationState(VerificationState.PASS);
            return result;
        }
        
        
        Long decryptedValue = getDecryptedValue(decryptedTurnoverValueStr);        
        // The output prefers the decrypted value when it parses, so after a mismatch the counter
        // continues from the decrypted figure.
        result.addOutput(VerificationInputOutput.TURNOVER_SUM, Long.toString(decryptedValue==null ? newValue : decryptedValue));

        // Example: a counter of "1000" and tax sets "12,50" and "3,00", with the others
        // unparsable, give 1000 + 1250 + 300 = 2550. Decrypted "2550" passes; "2500" fails with
        // DEP_FAIL_TURNOVER and outputs 2500.
        if (decryptedValue != null && decryptedValue == newValue) {
            result.setVerificationState(VerificationState.PASS);
        } else {
            result.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_TURNOVER);
            result.setVerificationState(VerificationState.FAIL);
        }

        return result;
    }

    private Long getDecryptedValue(String decryptedTurnoverValueStr) {
        try {
            return Long.parseLong(decryptedTurnoverValueStr);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // A non-NULL counter always wins and must parse as a long, since that parse is not caught.
    // Without a counter, an unparsable decrypted value starts the sum at 0.
    private long getComputationStart(boolean isTraining, boolean isStorno, String turnover, String decryptedTurnoverValue, boolean turnoverEqualsNULL) {
        //decrypted value is simply ignored for training and storno receipts
        if (!turnoverEqualsNULL) {
            return Long.parseLong(turnover);
        } else {
            if (isTraining || isStorno) {
                return 0L;
            }
            try {
                return Long.parseLong(decryptedTurnoverValue);
            } catch (NumberFormatException ex) {
                return 0L;
            }
        }
    }

    private long computeNewTurnoverFromTaxSets(VerificationResult result, long newValue) {
        long newTurnover = newValue + extractLong(result, VerificationInputOutput.SUM_TAX_SET_BESONDERS)
                + extractLong(result, VerificationInputOutput.SUM_TAX_SET_ERMAESSIGT1)
                + extractLong(result, VerificationInputOutput.SUM_TAX_SET_ERMAESSIGT2)
                + extractLong(result, VerificationInputOutput.SUM_TAX_SET_NORMAL)
                + extractLong(result, VerificationInputOutput.SUM_TAX_SET_NULL);
        
        return newTurnover;
    }

    // Commas and dots are stripped before parsing, so "12,50" reads as 1250 and "1.234,56" as
    // 123456. A value that still cannot be parsed, such as the placeholder name, adds 0.
    private long extractLong(VerificationResult result, VerificationInputOutput property) {
        try {
            return Long.parseLong(result.getInputData(property).getValue().replace(",", "").replace(".", ""));
        } catch (NumberFormatException e) {
            return 0; //be lenient to key errors in the tax set block
        }
    }
   
}
