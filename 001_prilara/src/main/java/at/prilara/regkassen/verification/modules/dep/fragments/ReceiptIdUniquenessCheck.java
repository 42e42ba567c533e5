/*
 * Keeps a running, underscore-joined list of receipt identifiers and fails when the current
 * identifier is already in it. KNOWN_RECEIPT_IDS is read, checked and written back as output on
 * every path, so each run hands the list to the next; the NULL placeholder on input means an empty
 * list. A NULL identifier passes and leaves the list as it is. A duplicate gives FAIL together
 * with a detailed message and a SOFTFAIL output of "true".
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import java.util.Arrays;
import java.util.List;

@VerificationModule(
        inputProperties = {VerificationInputOutput.KNOWN_RECEIPT_IDS, VerificationInputOutput.RECEIPT_IDENTIFIER},
        verificationID = VerificationID.DEP_UNIQUE_RECEIPT_ID,
        version = 1
)
public final class ReceiptIdUniquenessCheck extends BaseVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult verificationResult) {
        String knownIds = verificationResult.getInputData(VerificationInputOutput.KNOWN_RECEIPT_IDS).getValue();
        // Mapping the placeholder to "" keeps the text "NULL" from being split into the list and
        // matched as an identifier.
        if (Placeholder.NULL.name().equals(knownIds)) knownIds = "";

        //Actual Input
        String currentReceiptId = verificationResult.getInputData(VerificationInputOutput.RECEIPT_IDENTIFIER).getValue();

        //Compute Result and Pass/Fail Verification
        if (Placeholder.NULL.name().equals(currentReceiptId)) {
            // The list is still written out, as "" if it arrived as the placeholder.
            verificationResult.addOutput(VerificationInputOutput.KNOWN_RECEIPT_IDS, knownIds);
            verificationResult.setVerificationState(VerificationState.PASS);
        } else {
            // split keeps a leading empty element, so "_A_B" gives "", "A" and "B"; that empty
            // element can only match an empty identifier.
            List<String> idList = Arrays.asList(knownIds.split("_"));
            if (idList.contains(currentReceiptId)) {
                //duplicate found
                verificationResult.addOutput(VerificationInputOutput.KNOWN_RECEIPT_IDS, knownIds);
                // The duplicate identifier is handed to the detailed message, and the list goes on
                // unchanged.
                verificationResult.setDetailedMessage(I18nDetailedMessageID.DEP_FAIL_UNIQUE_RECEIPT_ID, currentReceiptId);
                verificationResult.addOutput(VerificationInputOutput.SOFTFAIL, Boolean.toString(true));
                verificationResult.setVerificationState(VerificationState.FAIL);
            } else {
                // Each append adds a leading underscore: from "" with ID "A" the list becomes
                // "_A", then "_A_B" after "B".
                knownIds += "_" + currentReceiptId;
                verificationResult.addOutput(VerificationInputOutput.KNOWN_RECEIPT_IDS, knownIds);
                verificationResult.setVerificationState(VerificationState.PASS);
            }
        }
        return verificationResult;
    }
}
