/*
 * Verifies a single receipt against data held in the database. It hashes the receipt and registers
 * a verification process to get a token and a time of verification. It then runs the pre-database
 * checks and looks up the SID, the AES key with cashbox state, and the certificate or public key,
 * building the crypto end result from them. The detail module checks that result, a start receipt
 * must already be cached, and the run is logged. Each step reads outputs of earlier ones, so the
 * calls must stay in this order.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import java.util.HashSet;

@VerificationModule(
        inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.AUTH_LEVEL},
        verificationID = VerificationID.AUTHORITY_DEP_SUB,
        version = 1)
public class ReceiptVerificationModule extends AbstractMainModule {

    // Gets the assembled crypto result through callDetailVerification.
    private final TypeOfReceiptCheckModule detailModule = new TypeOfReceiptCheckModule();

    @Override
    protected VerificationResult doVerify(final VerificationResult verificationResult) {

        // The state starts at FAIL, and any throwable caught below sets it to FAIL again, so a step
        // that throws never hands back an earlier PASS.
        verificationResult.setVerificationState(VerificationState.FAIL);

        try {

            // The hash and the token below go to most later database steps and to logging.
            VerificationProperty hash = calcHash(verificationResult);

            VerificationResult resultRegisterApi = createRegisterVerificationProcess(verificationResult);
            VerificationProperty token = resultRegisterApi.getOutputData(VerificationInputOutput.TOKEN);
            VerificationProperty timeOfVerificationProperty = resultRegisterApi.getOutputData(VerificationInputOutput.TIMEOFVERIFICATION);

            VerificationResult preDbResult = createPreDbChecksResult(verificationResult, timeOfVerificationProperty, hash, token);

            // ZDA id, system type and suite id are all read from the RKSUITE sub result of the
            // pre-database checks.
            VerificationProperty zdaPropertyFromReceipt = preDbResult.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.ZDA_ID);
            VerificationProperty systemTypeProperty = preDbResult.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.SYSTEM_TYPE);
            VerificationProperty rkSuiteIdProperty = preDbResult.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.RK_SUITE_ID);

            // The certificate serial or company and key id, and the cashbox id, are outputs of the
            // pre-database result itself, not of a sub result.
            VerificationProperty certificateOrCompanyIdProperty = preDbResult.getOutputData(VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID);
            VerificationProperty cashBoxIdProperty = preDbResult.getOutputData(VerificationInputOutput.CASHBOX_ID);

            VerificationProperty receiptTimeStampProperty = preDbResult.getSubResult(VerificationID.FORMAT_CHECK_TIMEANDDATE).getOutputData(VerificationInputOutput.TIMEOFRECEIPT);

            VerificationResult sidDbResult = getSidFromDb(verificationResult, token, zdaPropertyFromReceipt, certificateOrCompanyIdProperty, hash);

            // A SID missing in the database is replaced by a marker value for the user-supplied SID
            VerificationProperty sidFromDb = sidDbResult.getOutputData(VerificationInputOutput.SID);
            // The database SID is kept as an input of the result in addition to the user SID built
            // below.
            verificationResult.addInput(sidFromDb);
            String sidValue = sidFromDb.getValue();
            // Placeholder.NULL.name() is "NULL", so a database SID with that value gives the user
            // SID the fixed marker, while any other value is used for both.
            if (sidValue.equals(Placeholder.NULL.name())) {
                sidValue = "SID-SHOULD-NOT-BE-NULL";
            }
            VerificationProperty sidFromUser = new VerificationProperty(VerificationInputOutput.SID_FROM_USER, sidValue);

            verifyCompany(verificationResult, hash, token, sidFromDb, sidFromUser);

            // The AES key lookup needs the cashbox id and the receipt time from the pre-database
            // checks; its result is reused by checkCashboxExists and for CAN_ACTIVATE.
            VerificationResult aesKeyAndStateFromDb = getAesKeyAndStateFromDb(verificationResult, hash, token, timeOfVerificationProperty, cashBoxIdProperty, receiptTimeStampProperty);

            checkCashboxExists(verificationResult, aesKeyAndStateFromDb, hash, token);

            // The certificate or key lookup runs inline as an argument, so it happens after
            // checkCashboxExists.
            VerificationResult untrustedCryptoResult = prepareEndResult(verificationResult, systemTypeProperty, rkSuiteIdProperty, receiptTimeStampProperty, aesKeyAndStateFromDb, getCertOrPkAndStateFromDb(verificationResult, hash, token, timeOfVerificationProperty, zdaPropertyFromReceipt, certificateOrCompanyIdProperty, cashBoxIdProperty, receiptTimeStampProperty), aesKeyAndStateFromDb.getOutputData(VerificationInputOutput.CAN_ACTIVATE));

            callDetailVerification(detailModule, verificationResult, hash, token, untrustedCryptoResult);

            // A start receipt has to be cached already, otherwise the verification fails
            VerificationResult typeOfReceiptResult = untrustedCryptoResult.getSubResult(VerificationID.TYPE_OF_RECEIPT);
            // The start receipt rule applies only when the crypto result has a type-of-receipt sub
            // result.
            if (typeOfReceiptResult != null) {
                VerificationProperty typeOfReceiptProperty = typeOfReceiptResult.getOutputData(VerificationInputOutput.TYPE_RECEIPT);
                if (typeOfReceiptProperty.getValue().equals(TypeOfReceipt.START_BELEG.name())) {
                    // calcHash is called again on the same result here rather than reusing hash.
                    boolean startReceiptCached = isResultCached(verificationResult, calcHash(verificationResult));
                    if (!startReceiptCached) {
                        // A FAIL sub result under AUTHORITY_CACHED_STARTRECEIPT records why, and
                        // the whole result is set to FAIL.
                        VerificationResult cachedStartReceiptResult = new VerificationResult();
                        cachedStartReceiptResult.setVerificationId(VerificationID.AUTHORITY_CACHED_STARTRECEIPT);
                        cachedStartReceiptResult.setVerificationState(VerificationState.FAIL);
                        verificationResult.addVerificationResult(cachedStartReceiptResult);
                        verificationResult.setVerificationState(VerificationState.FAIL);
                    }
                }
            }
            // Logging happens only on this path; a throwable in any step above skips it.
            logVerfication(verificationResult, hash, token, false);
            return verificationResult;
        } catch (Throwable th) {
            // Any throwable, including errors, is caught and returned as FAIL without a detailed
            // message.
            verificationResult.setVerificationState(VerificationState.FAIL);
            return verificationResult;
        }
    }

    /**
     * A failed write to the log turns the whole verification into FAIL with an internal message. A
     * successful log result is attached only when writeAll is set.
     */
    @Override
    protected void logVerificationToDb(final VerificationResult verificationResult, final boolean writeAll, final HashSet<VerificationProperty> logEntries) {
        final VerificationResult loggingResult = db.logVerificationResult(prepareInput(logEntries));
        if (loggingResult.getVerificationState() != VerificationState.PASS) {
            verificationResult.setVerificationState(VerificationState.FAIL);
            verificationResult.addVerificationResult(loggingResult);
            verificationResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
        } else {
            if (writeAll) {
                verificationResult.addVerificationResult(loggingResult);
            }
        }
    }
}
