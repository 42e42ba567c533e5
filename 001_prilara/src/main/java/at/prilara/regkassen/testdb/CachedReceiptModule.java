/*
 * Returns the stored full result for one receipt hash, taken from the receipts that were
 * registered with addHashedReceipt on the shared mock. It also marks that result as coming from
 * the cashbox app. A hit also needs the DEP phase input to equal the literal "something", which is
 * the value CashboxDepPhaseModule always writes. Those two modules must agree on that string.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.KnownReceiptOrigin;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {VerificationInputOutput.HASH, VerificationInputOutput.DEP_PHASE},
        verificationID = VerificationID.DBCALL_SINGLE_CACHED_RECEIPT,
        version = 1)
class CachedReceiptModule extends BaseVerificationModule {
    final MockDBModule mockDBModule;

    CachedReceiptModule(MockDBModule mockDBModule) {
        this.mockDBModule = mockDBModule;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult prepared) {
        // The map is a HashMap, so a null hash value is a valid key and only hits if a null hash
        // was stored.
        String hash = prepared.getInputData(VerificationInputOutput.HASH).getValue();

        if(mockDBModule.hashedReceiptResults.containsKey(hash) &&
               prepared.getInputData(VerificationInputOutput.DEP_PHASE).getValue().equals("something")) {
            String result = mockDBModule.hashedReceiptResults.get(hash);
            prepared.addOutput(VerificationInputOutput.RESULT_FULL, result);
            // The origin is written as the enum constant's name string, not as the enum itself.
            prepared.addOutput(VerificationInputOutput.KNOWN_RECEIPT_ORIGIN, KnownReceiptOrigin.CASHBOXAPP.name());
            prepared.setVerificationState(VerificationState.PASS);
        } else {
            // A miss or any other DEP phase gives FAIL with no outputs.
            prepared.setVerificationState(VerificationState.FAIL);
        }

        return prepared;
    }
}
