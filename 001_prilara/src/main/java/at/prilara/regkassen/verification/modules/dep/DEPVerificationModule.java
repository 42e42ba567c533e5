/*
 * Verifies one receipt of a DEP export by passing slices of the shared VerificationResult to a
 * fixed sequence of sub-modules and folding their outcomes back into it. Each step builds a fresh
 * VerificationResult holding only the inputs that sub-module reads, calls verifySingle, and
 * attaches the child result to the parent. A hard step that does not pass copies its message into
 * the parent, marks it FAIL and throws InternalErrorException. doVerify catches that exception and
 * returns early, so later steps never run. Steps routed through propagateSoftFail may instead only
 * raise the parent's SOFTFAIL output, which lets the pipeline continue but turns an otherwise
 * passing result into FAIL at the end.
 */
package at.prilara.regkassen.verification.modules.dep;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.InternalErrorException;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.dep.fragments.DEPCashBoxIdVerificationModule;
import at.prilara.regkassen.verification.modules.dep.fragments.DEPChainingValueVerificationModule;
import at.prilara.regkassen.verification.modules.dep.fragments.DEPStateVerificationModule;
import at.prilara.regkassen.verification.modules.dep.fragments.DEPSystemTypeVerificationModule;
import at.prilara.regkassen.verification.modules.dep.fragments.DEPTimeOfReceiptVerificationModule;
import at.prilara.regkassen.verification.modules.dep.fragments.DEPTurnoverCompareModule;
import at.prilara.regkassen.verification.modules.dep.fragments.ReceiptHashFilter;
import at.prilara.regkassen.verification.modules.dep.fragments.ReceiptIdUniquenessCheck;
import at.prilara.regkassen.verification.modules.dep.fragments.ReceiptTimeOrderCheck;
import at.prilara.regkassen.verification.modules.dep.fragments.ReceiptTimeWithinPhaseEndCheck;
import at.prilara.regkassen.verification.modules.dep.fragments.SigDeviceOutageCheck;

/**
 * Registers the module under the DEP export verification ID. doVerify also reads inputs not listed
 * here, for example the initial cash box id, the previous receipts and the DEP phase data.
 */
@VerificationModule(
        inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.CASHBOX_ID, VerificationInputOutput.SYSTEM_TYPE, VerificationInputOutput.TYPE_RECEIPT},
        verificationID = VerificationID.RKSV_DEP_EXPORT,
        version = 1
)
public class DEPVerificationModule extends BaseVerificationModule {

    // verification pipeline below
    private BaseVerificationModule turnoverCompareModule = new DEPTurnoverCompareModule();
    // Each fragment is created once per module instance and reused for every receipt passed to
    // doVerify. This one receives the current and previous receipt times.
    private BaseVerificationModule timeOfReceiptModule = new ReceiptTimeOrderCheck();
    private BaseVerificationModule chainingValueModule = new DEPChainingValueVerificationModule();
    private BaseVerificationModule stateModule = new DEPStateVerificationModule();
    // Used by verifySignatureDevice, one of the steps whose soft fail only flags SOFTFAIL instead
    // of stopping verification.
    private BaseVerificationModule signatureDeviceModule = new SigDeviceOutageCheck();
    private BaseVerificationModule cashBoxIdModule = new DEPCashBoxIdVerificationModule();
    private BaseVerificationModule systemTypeModule = new DEPSystemTypeVerificationModule();
    private BaseVerificationModule receiptIdentifierModule = new ReceiptIdUniquenessCheck();
    // Receives the whole receipt together with the known-hashes database.
    private BaseVerificationModule knownReceiptHashesModule = new ReceiptHashFilter();
    private BaseVerificationModule timeOfReceiptRangeModule = new DEPTimeOfReceiptVerificationModule();
    private BaseVerificationModule phaseModule = new ReceiptTimeWithinPhaseEndCheck();
    // end of verification pipeline

    @Override
    protected VerificationResult doVerify(VerificationResult r) {

        // The receipt in machine-code form. It may be the NULL placeholder, in which case every
        // value extracted from it by getMachineCodeValue is also the placeholder.
        String receipt = r.getInputData(VerificationInputOutput.RECEIPT).getValue();

        // Every step below either returns normally or throws InternalErrorException, which the
        // catch turns into an early return of r. For failed steps, checkStepResult has already
        // written FAIL and the step's message into r before throwing.
        try {
            // compares the cash box id with the initial one (only if a cash box id is present)
            if (r.getInputData(VerificationInputOutput.CASHBOX_ID).getValue().equals(Placeholder.NULL.toString()) == false) {
                // Only the initial and current cash box id are passed on. A soft fail here just
                // flags SOFTFAIL, while any other non-PASS result stops the pipeline.
                VerificationResult d1 = new VerificationResult();
                d1.addInput(r.getInputData(VerificationInputOutput.CASHBOX_ID_INITIAL));
                d1.addInput(r.getInputData(VerificationInputOutput.CASHBOX_ID));
                VerificationResult dep_cashbox_id_result = this.cashBoxIdModule.verifySingle(d1);
                r.addVerificationResult(dep_cashbox_id_result);
                propagateSoftFail(r, dep_cashbox_id_result);
            }
            // compares the system type with the initial one (only if a system type is present)
            if (r.getInputData(VerificationInputOutput.SYSTEM_TYPE).getValue().equals(Placeholder.NULL.toString()) == false) {
                // Same pattern as the cash box id step, using the initial and current system type.
                VerificationResult d2 = new VerificationResult();
                d2.addInput(r.getInputData(VerificationInputOutput.SYSTEM_TYPE_INITIAL));
                d2.addInput(r.getInputData(VerificationInputOutput.SYSTEM_TYPE));
                VerificationResult dep_system_type_result = this.systemTypeModule.verifySingle(d2);
                r.addVerificationResult(dep_system_type_result);
                propagateSoftFail(r, dep_system_type_result);
            }

            // will generate hard fail if uniqueness check fails
            VerificationResult d3 = new VerificationResult();
            // KNOWN_RECEIPT_IDS is passed through unchanged, while the identifier is extracted
            // from the current receipt. If extraction fails, the fragment sees the NULL
            // placeholder.
            d3.addInput(r.getInputData(VerificationInputOutput.KNOWN_RECEIPT_IDS));
            String receiptIdentifier = getMachineCodeValue(r.getInputData(VerificationInputOutput.RECEIPT).getValue(), MachineCodeValue.RECEIPT_IDENTIFIER);
            d3.addInput(VerificationInputOutput.RECEIPT_IDENTIFIER, receiptIdentifier);
            VerificationResult dep_receipt_identifier_result = this.receiptIdentifierModule.verifySingle(d3);
            r.addVerificationResult(dep_receipt_identifier_result);
            propagateSoftFail(r, dep_receipt_identifier_result);

            // compares the turnover counter with the tax set sums of the receipt
            VerificationResult d4 = new VerificationResult();
            // Turnover comparison is a hard step: it goes straight to checkStepResult, so any
            // non-PASS state ends verification whatever its SOFTFAIL output says.
            d4.addInput(r.getInputData(VerificationInputOutput.TURNOVER_SUM));
            d4.addInput(r.getInputData(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE));
            d4.addInput(r.getInputData(VerificationInputOutput.TYPE_RECEIPT));
            // Each of the five tax set sums is read from the receipt. A missing or unreadable
            // field arrives as the NULL placeholder rather than as an exception.
            d4.addInput(VerificationInputOutput.SUM_TAX_SET_BESONDERS, getMachineCodeValue(receipt, MachineCodeValue.SUM_TAX_SET_BESONDERS));
            d4.addInput(VerificationInputOutput.SUM_TAX_SET_ERMAESSIGT1, getMachineCodeValue(receipt, MachineCodeValue.SUM_TAX_SET_ERMAESSIGT1));
            d4.addInput(VerificationInputOutput.SUM_TAX_SET_ERMAESSIGT2, getMachineCodeValue(receipt, MachineCodeValue.SUM_TAX_SET_ERMAESSIGT2));
            d4.addInput(VerificationInputOutput.SUM_TAX_SET_NORMAL, getMachineCodeValue(receipt, MachineCodeValue.SUM_TAX_SET_NORMAL));
            d4.addInput(VerificationInputOutput.SUM_TAX_SET_NULL, getMachineCodeValue(receipt, MachineCodeValue.SUM_TAX_SET_NULL));
            VerificationResult dep_turnover_result = this.turnoverCompareModule.verifySingle(d4);
            r.addVerificationResult(dep_turnover_result);
            checkStepResult(r, dep_turnover_result);

            // checks the receipt state against the previous receipts
            VerificationResult dep_state_result;
            // The state fragment sees the current and previous receipt types, whether the previous
            // and penultimate receipts were signed, and the auth level.
            VerificationResult d5 = new VerificationResult();
            d5.addInput(r.getInputData(VerificationInputOutput.TYPE_RECEIPT));
            d5.addInput(r.getInputData(VerificationInputOutput.TYPE_RECEIPT_PREV));
            d5.addInput(r.getInputData(VerificationInputOutput.SIGNED_PREV));
            d5.addInput(r.getInputData(VerificationInputOutput.SIGNED_PENULT));
            d5.addInput(r.getInputData(VerificationInputOutput.AUTH_LEVEL));
            dep_state_result = this.stateModule.verifySingle(d5);
            r.addVerificationResult(dep_state_result);
            propagateSoftFail(r, dep_state_result);

            // a missing receipt aborts the verification with the state result
            if (receipt.equals(Placeholder.NULL.name())) {
                // The state check runs even without a receipt, so its state becomes the overall
                // state. Unlike checkStepResult, this path sets no detailed message and no
                // SOFTFAIL output before the early return.
                r.setVerificationState(dep_state_result.getVerificationState());
                throw new InternalErrorException();
            }

            // checks the receipt against the known receipt hashes
            verifyKnownReceiptHashes(r);

            // checks the time of receipt against the DEP's min and max time of receipt
            verifyTimeOfReceiptRange(r);

            // will generate hard fail if receipt is not in DEP phase
            verifyDepPhase(r);

            // checks signature device outages; may set the softFail flag
            verifySignatureDevice(r);

            // An absent receipt type maps to UNKNOWN. Any other value must be the exact name of a
            // TypeOfReceipt constant, since valueOf throws IllegalArgumentException otherwise and
            // only InternalErrorException is caught here.
            TypeOfReceipt type_receipt;
            if (Placeholder.NULL.name().equals(r.getInputData(VerificationInputOutput.TYPE_RECEIPT).getValue()))
                type_receipt = TypeOfReceipt.UNKNOWN;
            else
                type_receipt = TypeOfReceipt.valueOf(r.getInputData(VerificationInputOutput.TYPE_RECEIPT).getValue());

            // chaining and time order are only checked if there is a previous receipt
            if (type_receipt.equals(TypeOfReceipt.START_BELEG) == false
                            && r.getInputData(VerificationInputOutput.RECEIPT_PREV) != null
                            && Placeholder.NULL.name().equals(r.getInputData(VerificationInputOutput.RECEIPT_PREV).getValue()) == false) {
                // verifies the chaining value against the previous receipt
                {
                    // Runs only for a receipt that is not START_BELEG and has a RECEIPT_PREV value
                    // other than the NULL placeholder. For example, a START_BELEG skips both
                    // chaining and time order even when a previous receipt is present. The
                    // chaining value stored in the current receipt is checked against the previous
                    // receipt, together with the RK suite id.
                    VerificationResult d6 = new VerificationResult();
                    d6.addInput(r.getInputData(VerificationInputOutput.RK_SUITE_ID));
                    d6.addInput(VerificationInputOutput.CHAINING_VALUE_PREVIOUS_RECEIPT, getMachineCodeValue(receipt, MachineCodeValue.CHAINING_VALUE_PREVIOUS_RECEIPT));

                    // The previous receipt is converted to JWS compact form. If conversion fails,
                    // the fragment receives the NULL placeholder instead of an exception.
                    d6.addInput(VerificationInputOutput.CHAINING_INPUT, toJwsCompact(r.getInputData(VerificationInputOutput.RECEIPT_PREV)));

                    VerificationResult dep_chain_result = this.chainingValueModule.verifySingle(d6);
                    r.addVerificationResult(dep_chain_result);
                    checkStepResult(r, dep_chain_result);
                }

                // compares the time of receipt with the previous receipt's
                {
                    // Both times are extracted from the machine codes themselves rather than taken
                    // from the TIMEOFRECEIPT input, so the earlier time comes from RECEIPT_PREV.
                    VerificationResult d7 = new VerificationResult();
                    String cur = r.getInputData(VerificationInputOutput.RECEIPT).getValue();
                    String old = r.getInputData(VerificationInputOutput.RECEIPT_PREV).getValue();
                    d7.addInput(VerificationInputOutput.TIMEOFRECEIPT, getMachineCodeValue(cur, MachineCodeValue.RECEIPT_DATE_AND_TIME));
                    d7.addInput(VerificationInputOutput.TIMEOFRECEIPT_PREV, getMachineCodeValue(old, MachineCodeValue.RECEIPT_DATE_AND_TIME));
                    VerificationResult dep_time_result = this.timeOfReceiptModule.verifySingle(d7);
                    r.addVerificationResult(dep_time_result);
                    checkStepResult(r, dep_time_result);
                }
            }
        } catch (InternalErrorException e) {
            // r already carries FAIL and the failing step's message, or for a missing receipt the
            // state step's outcome, so it is returned without the OK message.
            return r;
        }   // if we reach here, we can safely set the ok_msg for DEP

        // Reached only when every executed step passed or soft-failed. The result is first marked
        // PASS and then downgraded below if any step raised SOFTFAIL.
        r.setDetailedMessage(I18nDetailedMessageID.DEP_OK);
        r.setVerificationState(VerificationState.PASS);

        // Example: if the signature device step soft-fails and all other steps pass,
        // propagateSoftFail has set SOFTFAIL to true, so the result ends as FAIL with DEP_SOFTFAIL
        // instead of PASS with DEP_OK.
        boolean softFail = Boolean.parseBoolean(r.getOutputData(VerificationInputOutput.SOFTFAIL).getValue());
        if (softFail) {
            r.setDetailedMessage(I18nDetailedMessageID.DEP_SOFTFAIL);
            r.setVerificationState(VerificationState.FAIL);
        }
        return r;
    }

    // Passes the current time of receipt, whether the receipt is signed, and the signature device
    // outage state: the marker, the reported flag and its time of receipt. Because this goes
    // through propagateSoftFail, a soft fail is only flagged and verification continues, while any
    // other non-PASS result still throws.
    protected void verifySignatureDevice(VerificationResult r) throws InternalErrorException {
        VerificationResult d1 = new VerificationResult();
        d1.addInput(r.getInputData(VerificationInputOutput.TIMEOFRECEIPT));
        d1.addInput(r.getInputData(VerificationInputOutput.RECEIPT_SIGNED));
        d1.addInput(r.getInputData(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_MARKER));
        d1.addInput(r.getInputData(VerificationInputOutput.STATE_SIGDEVICE_AUSFALL_REPORTED));
        d1.addInput(r.getInputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT));

        VerificationResult dep_sigdev_result = this.signatureDeviceModule.verifySingle(d1);
        r.addVerificationResult(dep_sigdev_result);
        propagateSoftFail(r, dep_sigdev_result);
    }

    // Any exception during conversion, including for a placeholder or malformed value, becomes the
    // NULL placeholder, so the chaining fragment decides how to treat it.
    private static String toJwsCompact(VerificationProperty property) {
        try {
            return CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(property.getValue());
        } catch (Exception e) {
            return Placeholder.NULL.name();
        }
    }

    // Checks the receipt time, taken from the TIMEOFRECEIPT input rather than from the receipt,
    // against the DEP's minimum and maximum time of receipt. It is a hard step: a non-PASS result
    // throws through checkStepResult.
    protected void verifyTimeOfReceiptRange(VerificationResult r) throws InternalErrorException {
        VerificationResult dep_time_range_result;
        VerificationResult d1 = new VerificationResult();
        d1.addInput(r.getInputData(VerificationInputOutput.TIMEOFRECEIPT));
        d1.addInput(r.getInputData(VerificationInputOutput.DEP_MIN_TIMEOFRECEIPT));
        d1.addInput(r.getInputData(VerificationInputOutput.DEP_MAX_TIMEOFRECEIPT));
        dep_time_range_result = this.timeOfReceiptRangeModule.verifySingle(d1);
        r.addVerificationResult(dep_time_range_result);
        checkStepResult(r, dep_time_range_result);
    }

    // Checks the receipt time against the DEP phase and its end date. It is a hard step, so a
    // non-PASS result stops verification.
    protected void verifyDepPhase(VerificationResult r) throws InternalErrorException {
        VerificationResult dep_phase_time_result;
        VerificationResult d1 = new VerificationResult();
        d1.addInput(r.getInputData(VerificationInputOutput.TIMEOFRECEIPT));
        d1.addInput(r.getInputData(VerificationInputOutput.DEP_PHASE));
        d1.addInput(r.getInputData(VerificationInputOutput.DEP_PHASE_END_DATE));

        dep_phase_time_result = this.phaseModule.verifySingle(d1);
        r.addVerificationResult(dep_phase_time_result);
        checkStepResult(r, dep_phase_time_result);
    }


    // Runs right after the missing-receipt check, so the fragment always gets a real receipt
    // value. It is a hard step.
    protected void verifyKnownReceiptHashes(VerificationResult r) throws InternalErrorException {
        VerificationResult dep_known_receipt_hashes_result;
        VerificationResult d1 = new VerificationResult();
        d1.addInput(r.getInputData(VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB));
        d1.addInput(r.getInputData(VerificationInputOutput.RECEIPT));
        dep_known_receipt_hashes_result = this.knownReceiptHashesModule.verifySingle(d1);
        r.addVerificationResult(dep_known_receipt_hashes_result);
        checkStepResult(r, dep_known_receipt_hashes_result);
    }

    // Swallows every exception and returns the NULL placeholder. For example, extracting any field
    // from the placeholder receipt yields the placeholder again instead of aborting doVerify.
    private static String getMachineCodeValue(String qr, MachineCodeValue cv) {

        try {
            return CashBoxUtils.getValueFromMachineCode(qr, cv);
        } catch (Exception e) {
            return Placeholder.NULL.name();
        }
    }

    // A SOFTFAIL of true on the step result wins over its state: the parent's SOFTFAIL becomes
    // true and nothing throws, even if the step's state is FAIL. Without that flag the step is
    // treated as hard and goes through checkStepResult.
    private void propagateSoftFail(VerificationResult r, VerificationResult res) throws InternalErrorException {
        boolean softFail = Boolean.parseBoolean(res.getOutputData(VerificationInputOutput.SOFTFAIL).getValue());
        if (softFail)
            r.addOutput(VerificationInputOutput.SOFTFAIL, Boolean.toString(true));
        else
            checkStepResult(r, res);
    }

    // Any state other than PASS counts as failure. The parent takes the step's message and
    // parameters, and SOFTFAIL is set to false to mark the failure as hard. The throw unwinds
    // straight to the catch in doVerify.
    private static void checkStepResult(VerificationResult r, VerificationResult res) throws InternalErrorException {
        if (res.getVerificationState() != VerificationState.PASS) {
            r.setVerificationState(VerificationState.FAIL);
            r.setDetailedMessage(res.getDetailedMsgID(), res.getDetailedMsgParams());
            r.addOutput(VerificationInputOutput.SOFTFAIL, Boolean.toString(false));
            throw new InternalErrorException();
        }
    }

}
