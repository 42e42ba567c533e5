/*
 * Verifies one receipt in full through four ordered stages: format, crypto, receipt type and
 * state. Each stage's result is appended to the input, and the module returns at the first stage
 * that does not PASS. Later stages consume outputs of earlier ones: the RKSUITE sub-result of the
 * format check supplies the system type and suite id for crypto, the decrypted turnover from
 * crypto feeds the type check, and the receipt type and signed receipt feed the state check.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.crypto.CryptoModule;
import at.prilara.regkassen.verification.modules.format.FormatVerificationModule;
import at.prilara.regkassen.verification.modules.receipttype.TypeOfReceiptVerificationModule;
import at.prilara.regkassen.verification.modules.state.StateVerificationModule;

@VerificationModule(version = 1,
		verificationID = VerificationID.RECEIPT_FULL,
		inputProperties = { VerificationInputOutput.RECEIPT,
		VerificationInputOutput.AESKEY,
		VerificationInputOutput.CERIFICATE_OR_PUBKEY,
		VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT,
		VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION,
		VerificationInputOutput.STATE_CASHBOX_TIMEOFRECEIPT,
		VerificationInputOutput.STATE_CASHBOX_TIMEOFVERIFICATION,
		VerificationInputOutput.CAN_ACTIVATE,
		VerificationInputOutput.SYSTEM_TYPE,
		VerificationInputOutput.RK_SUITE_ID,
                VerificationInputOutput.TIMEOFRECEIPT
                })
public class DetailVerificationModule extends GroupVerificationModule {

    private VerificationResult verifyFormat(final VerificationResult input) {
        final FormatVerificationModule module = new FormatVerificationModule();
        // The whole input goes through FormatVerificationModule's own prepareInput, which selects
        // what that module needs.
        return module.verifySingle(module.prepareInput(input));
    }

    private VerificationResult verifyCrypto(final VerificationProperty input, final VerificationProperty aesKey, final VerificationProperty certOrPk,
            VerificationProperty systemType, VerificationProperty rkSuiteId) {
        final CryptoModule module = new CryptoModule();
        // The system type and suite id passed here come from the format result, not from this
        // module's own inputs.
        return module.verifySingle(prepareInput(
                input,
                aesKey,
                certOrPk,
                systemType,
                rkSuiteId
        ));
    }

    private VerificationResult verifyType(VerificationProperty input, VerificationResult groupResult) {
        BaseVerificationModule module = new TypeOfReceiptVerificationModule();
        // Reads CRYPTO_TURNOVER_COUNTER from groupResult, so it must be called after the crypto
        // result has been appended. SYSTEM_TYPE and CAN_ACTIVATE are taken from the group's inputs
        // instead.
        final VerificationResult turnoverRes = groupResult.getSubResult(VerificationID.CRYPTO_TURNOVER_COUNTER);

        return module.verifySingle(prepareInput(input,
                turnoverRes.getOutputData(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE),
                groupResult.getInputData(VerificationInputOutput.SYSTEM_TYPE), groupResult.getInputData(VerificationInputOutput.CAN_ACTIVATE)));
    }

    @Override
    protected VerificationResult doVerify(VerificationResult inputData) {
        final VerificationProperty certOrPubKey = inputData.getInputData(VerificationInputOutput.CERIFICATE_OR_PUBKEY);
        final VerificationProperty aesKey = inputData.getInputData(VerificationInputOutput.AESKEY);
        final VerificationProperty input = inputData.getInputData(VerificationInputOutput.RECEIPT);

        // Format-Verifikation
        final VerificationResult formatVResult = verifyFormat(inputData);
        inputData.addVerificationResult(formatVResult);
        // Any state other than PASS ends the chain, because the later stages read outputs this
        // result would have supplied.
        if(formatVResult.getVerificationState() != VerificationState.PASS) {
            return inputData;
        }

        // Crypto-Verifikation
        final VerificationProperty systemType = formatVResult.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.SYSTEM_TYPE);
        final VerificationProperty rkSuiteId = formatVResult.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.RK_SUITE_ID);

        final VerificationResult cryptoVResult = verifyCrypto(input, aesKey, certOrPubKey, systemType, rkSuiteId);

        inputData.addVerificationResult(cryptoVResult);
        if(cryptoVResult.getVerificationState() != VerificationState.PASS) {
            return inputData;
        }

        // Typ-Verifikation
        final VerificationResult typeVResult = verifyType(input, inputData);
        inputData.addVerificationResult(typeVResult);
        if(typeVResult.getVerificationState() != VerificationState.PASS) {
            return inputData;
        }

        // State-Verifikation
        final VerificationProperty type = typeVResult.getOutputData(VerificationInputOutput.TYPE_RECEIPT);

        // The state input is cut down to what StateVerificationModule declares, then extended with
        // the receipt type and the signed receipt from the CRYPTO_SIGNATURE sub-result.
        final VerificationResult stateInput = prepareInput(inputData, StateVerificationModule.class);
        stateInput.addInput(type);
        stateInput.addInput(cryptoVResult.getSubResult(VerificationID.CRYPTO_SIGNATURE).getOutputData(VerificationInputOutput.RECEIPT_SIGNED));

        final StateVerificationModule stateModule = new StateVerificationModule();
        final VerificationResult stateVResult = stateModule.verifySingle(stateInput);
        inputData.addVerificationResult(stateVResult);

        // The state result is not checked here; as the last stage, its state reaches the group
        // only through afterVerify.
        return inputData;
    }
}
