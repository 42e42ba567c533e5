/*
 * Runs the receipt checks that must pass before any database lookup, as a fixed chain of
 * sub-verifications on the raw receipt string. Each step's result is attached to the incoming
 * result, and the first step that fails ends the chain with the overall state left at FAIL. Basic
 * constraints, RK suite, serial number and date/time syntax come first. Then the receipt time is
 * checked between a fixed earliest date and the DATE_LATEST input. Only when every step passes are
 * the certificate serial or company/key id and the cashbox id extracted as outputs and the state
 * set to PASS.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.basic.SemanticTimeofReceiptVerificationModule;
import at.prilara.regkassen.verification.modules.format.FormatVerificationModule;

import java.util.HashSet;

/**
 * Meta module which check all constraints and syntax rules which are
 * necessary to invoke a cryptographic signature verification of a receipt
 *
 */
@VerificationModule(verificationID = VerificationID.CONSTRAINTS_PRE_DB, inputProperties = {
        VerificationInputOutput.RECEIPT, VerificationInputOutput.DATE_LATEST}, version = 1)
public class PreDbConstraintsCheckModule extends BaseVerificationModule {
	// Lower bound passed to the semantic time check as DATE_EARLIEST, written as a local date-time
	// without a zone.
	private static final String DATE_EARLIEST = "2015-09-01T00:00:00";

  

    // Builds the input for BasicContraintsVerificationModule with that module's own prepareInput
    // from oldResult and runs it once.
    private VerificationResult verifyBasic(VerificationResult oldResult) {
        BaseVerificationModule basic;
        return (basic = new BasicContraintsVerificationModule()).verifySingle(basic.prepareInput(oldResult));
    }

    @Override
    protected VerificationResult doVerify(VerificationResult originalResult) {
        VerificationResult result;
        // Preset to FAIL so every early return below reports failure; only the last step switches
        // to PASS.
        originalResult.setVerificationState(VerificationState.FAIL);
        String receipt = originalResult.getInputData(VerificationInputOutput.RECEIPT).getValue();
        
        // step 1 basic contraints
        VerificationResult subResult = verifyBasic(originalResult);
        originalResult.addVerificationResult(subResult);
        if (subResult.getVerificationState() == VerificationState.FAIL)
            return originalResult;

        // step 2 verify RKSuite
        subResult = FormatVerificationModule.verifyRKSuite(receipt);
        originalResult.addVerificationResult(subResult);
        if (subResult.getVerificationState() == VerificationState.FAIL)
            return originalResult;

        // step 3 serial number
        subResult = FormatVerificationModule.verifySerialNumber(receipt, subResult);
        originalResult.addVerificationResult(subResult);
        if (subResult.getVerificationState() == VerificationState.FAIL)
            return originalResult;

        // step 4 time+datecheck syntax
        subResult = FormatVerificationModule.verifyTimeAndDateFormat(receipt);
        originalResult.addVerificationResult(subResult);
        if (subResult.getVerificationState() == VerificationState.FAIL)
            return originalResult;
        // Read only after the date/time syntax check passed, so the extracted value reaching the
        // semantic check has already been format-checked.
        String timestamp = CashBoxUtils.getValueFromMachineCode(receipt,
                MachineCodeValue.RECEIPT_DATE_AND_TIME);
		VerificationProperty earliest = new VerificationProperty(
                VerificationInputOutput.DATE_EARLIEST, DATE_EARLIEST);

        // Supplied by the caller; RKSVDBModule fills it with the registered time of verification.
        VerificationProperty latest = originalResult.getInputData(VerificationInputOutput.DATE_LATEST);
        // step 5 semantic time+datecheck
        HashSet<VerificationProperty> semanticTimeInput = new HashSet<>();
        semanticTimeInput.add(latest);
        semanticTimeInput.add(earliest);
        semanticTimeInput.add(new VerificationProperty(VerificationInputOutput.RECEIPT_DATE_AND_TIME, timestamp));
        BaseVerificationModule semanticTimeCheck = new SemanticTimeofReceiptVerificationModule();
        result = semanticTimeCheck.verifySingle(semanticTimeCheck.prepareInput(semanticTimeInput));
        originalResult.addVerificationResult(result);
        // Unlike the earlier steps, any state other than PASS stops here, so a state that is
        // neither PASS nor FAIL also leaves the result at FAIL.
        if (result.getVerificationState() != VerificationState.PASS){
			return originalResult;
        }

        // RKSVDBModule reads these two outputs from this module's result, and they are only added
        // when every check passed.
        originalResult.addOutput(new VerificationProperty(
                VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID,
                CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID)));
        originalResult.addOutput(new VerificationProperty(
                VerificationInputOutput.CASHBOX_ID, CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CASHBOX_ID)));

        originalResult.setVerificationState(VerificationState.PASS);

        return originalResult;
    }

}
