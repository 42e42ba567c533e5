/*
 * Lists the hashes of all receipts stored through addHashedReceipt, joined by "_". The call passes
 * only when the DEP phase input equals "something", the literal that CashboxDepPhaseModule writes.
 * An empty list is reported as the name of the NULL placeholder.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

@VerificationModule(
        inputProperties = {VerificationInputOutput.DEP_PHASE},
        verificationID = VerificationID.DBCALL_ALL_CACHED_RECEIPTS,
        version = 1)
class KnownReceiptHashesModule extends BaseVerificationModule {
    final MockDBModule mockDBModule;

    KnownReceiptHashesModule(MockDBModule mockDBModule) {
        this.mockDBModule = mockDBModule;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult prepared) {
        if(!prepared.getInputData(VerificationInputOutput.DEP_PHASE).getValue().equals("something")) {
            prepared.setVerificationState(VerificationState.FAIL);
            return prepared;
        }

        // The order follows HashMap iteration, not insertion: keys "a" and "b" give "a_b" or
        // "b_a". skipNulls drops a null key.
        String hashes = Joiner.on("_").skipNulls().join(mockDBModule.hashedReceiptResults.keySet());

        if(Strings.isNullOrEmpty(hashes)) {
            // The placeholder's name string is stored, because the output here is text.
            hashes = Placeholder.NULL.name();
        }

        // Consumers must split on "_", so a hash containing "_" would not survive the round trip.
        prepared.addOutput(VerificationInputOutput.KNOWN_RECEIPT_HASHES_DB, hashes);
        prepared.setVerificationState(VerificationState.PASS);
        return prepared;
    }
}
