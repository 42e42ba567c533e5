/*
 * Answers the cashbox lookup with a fixed date window, the cashbox's AES key from testDB, the
 * configured cashbox state and whether the cashbox can be activated. canActivateForFirstCall works
 * as a one-shot: the first call that sees it reports activation as allowed and then clears it on
 * the shared mock. Later calls see only canActivate.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import static at.prilara.regkassen.verification.common.data.VerificationInputOutput.*;

@VerificationModule(
        inputProperties = {VerificationInputOutput.TOKEN, VerificationInputOutput.TIMEOFRECEIPT,
                VerificationInputOutput.TIMEOFVERIFICATION, VerificationInputOutput.CASHBOX_ID},
        verificationID = VerificationID.DBCALL_CASHBOX,
        version = 1)
class DBCallForStateAndAesKeyModule extends BaseVerificationModule {
    final MockDBModule mockDBModule;

    DBCallForStateAndAesKeyModule(MockDBModule mockDBModule) {
        this.mockDBModule = mockDBModule;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult prepared) {
        // Written before the failCashbox check, so the fixed window also appears on a FAIL result.
        prepared.addOutput(DATE_EARLIEST, "2016-01-01T00:00:00");
        prepared.addOutput(DATE_LATEST, "2017-01-01T00:00:00");

        VerificationProperty cashboxId = prepared.getInputData(CASHBOX_ID);
        // The key lookup also runs before the failCashbox check.
        String aesKey = mockDBModule.testDB.getAesKey(cashboxId.getValue());

        if (mockDBModule.failCashbox) {
            prepared.setVerificationState(VerificationState.FAIL);
            return prepared;
        }

        // With setKeyForState1 off, the key is reported as the NULL placeholder even when testDB
        // has one.
        if (mockDBModule.setKeyForState1) {
            prepared.addOutput(AESKEY, aesKey);
        } else {
            prepared.addOutput(AESKEY, Placeholder.NULL);
        }

        // A missing key in testDB adds the NULL placeholder for AESKEY after either branch above.
        if (aesKey == null) {
            prepared.addOutput(AESKEY, Placeholder.NULL);
        }

        prepared.addOutput(STATE_CASHBOX, mockDBModule.cashboxState);
        prepared.addOutput(CAN_ACTIVATE, Boolean.toString(mockDBModule.canActivate));

        // Writes CAN_ACTIVATE as "true" after the canActivate value and clears the flag on the
        // shared mock, so only the first call after setCanActivateForFirstCall(true) gets this.
        if(mockDBModule.canActivateForFirstCall) {
            prepared.addOutput(CAN_ACTIVATE, Boolean.toString(mockDBModule.canActivateForFirstCall));
            mockDBModule.canActivateForFirstCall = false;
        }

        prepared.setVerificationState(VerificationState.PASS);
        return prepared;
    }
}
