/*
 * Keeps a running earliest and latest time of receipt. Each call merges the receipt's timestamp
 * into the minimum and maximum given as inputs and writes the widened bounds as outputs under the
 * same keys. When all three inputs are the NULL placeholder, both outputs become placeholders and
 * the step passes. A failure to parse the receipt's own time ends in FAIL, with placeholder
 * outputs and the stack trace, while a missing or unparsable bound falls back to the receipt's own
 * time.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import org.joda.time.DateTime;

import java.util.Date;

/**
 * Update and add output values for displaying the minimal and the maximal timeOfReception value
 */
@VerificationModule(
        inputProperties = {VerificationInputOutput.TIMEOFRECEIPT, VerificationInputOutput.DEP_MIN_TIMEOFRECEIPT, VerificationInputOutput.DEP_MAX_TIMEOFRECEIPT},
        verificationID = VerificationID.DEP_TIMEOFRECEIPT_RANGE,
        version = 1
)
public final class DEPTimeOfReceiptVerificationModule extends BaseVerificationModule {
	
    @Override
    protected final VerificationResult doVerify(VerificationResult result) {

    	try {    		
    		final String timeOfReceiptStr = result.getInputData(VerificationInputOutput.TIMEOFRECEIPT).getValue();
    		
    		final String minTimeOfReception = result.getInputData(VerificationInputOutput.DEP_MIN_TIMEOFRECEIPT).getValue();
    		final String maxTimeOfReception = result.getInputData(VerificationInputOutput.DEP_MAX_TIMEOFRECEIPT).getValue();

    		if (Placeholder.NULL.name().equals(timeOfReceiptStr) && Placeholder.NULL.name().equals(minTimeOfReception) && Placeholder.NULL.name().equals(maxTimeOfReception)) {
    			setPlaceholders(result);
                result.setVerificationState(VerificationState.PASS);
    			return result;
    		}

    		DateTime currentTimeOfReception = DATE_FORMAT.parseDateTime(timeOfReceiptStr);
    		Date currentTimeOfReceptionAsDate = currentTimeOfReception.toDate();

    		// Example: bounds NULL and NULL with a receipt at 10:00 give a min and max of 10:00. A
    		// later receipt at 09:30, with those bounds, lowers min to 09:30 and leaves max at
    		// 10:00.
    		Date minTimeOfReceptionAsDate   = parseOrDefault(currentTimeOfReceptionAsDate, minTimeOfReception);
    		Date maxTimeOfReceptionAsDate   = parseOrDefault(currentTimeOfReceptionAsDate, maxTimeOfReception);

    		// compare with min
    		if(currentTimeOfReceptionAsDate.before(minTimeOfReceptionAsDate)) {
    			minTimeOfReceptionAsDate = currentTimeOfReceptionAsDate;
    		}

    		// compare with max
    		if(currentTimeOfReceptionAsDate.after(maxTimeOfReceptionAsDate)) {
    			maxTimeOfReceptionAsDate = currentTimeOfReceptionAsDate;
    		}

            // The bounds are printed with the same DATE_FORMAT that parses the inputs.
            result.addOutput(VerificationInputOutput.DEP_MIN_TIMEOFRECEIPT, DATE_FORMAT.print(minTimeOfReceptionAsDate.getTime()));
            result.addOutput(VerificationInputOutput.DEP_MAX_TIMEOFRECEIPT, DATE_FORMAT.print(maxTimeOfReceptionAsDate.getTime()));
    		
            result.setVerificationState(VerificationState.PASS);

    	}
    	catch(Throwable ex) {
    		setPlaceholders(result);
            result.setVerificationState(VerificationState.FAIL);
            result.setStackTrace(Throwables.getStackTraceAsString(ex));
    	}
    	
		return result;    
    }

	private static void setPlaceholders(VerificationResult result) {
		result.addOutput(VerificationInputOutput.DEP_MIN_TIMEOFRECEIPT, Placeholder.NULL);
		result.addOutput(VerificationInputOutput.DEP_MAX_TIMEOFRECEIPT, Placeholder.NULL);
	}

	private static Date parseOrDefault(Date defaultD, String str) {
		try {
			return DATE_FORMAT.parseDateTime(str).toDate();
		}
		catch(Exception ex) {
			// A copy of the default is returned instead of the same Date instance, so min and max
			// never share an object with the receipt's time.
			return (Date) defaultD.clone();
		}
	}
	
   
}
