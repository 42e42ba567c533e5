/*
 * Answers the SID lookup with a SID derived from the certificate serial input or the company id
 * and key id input. Two flags on the mock change that result. zdaUnknown passes with no SID at
 * all. failSidCall passes with SID set to the NULL placeholder.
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
        inputProperties = {TOKEN, ZDA_ID, CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID},
        verificationID = VerificationID.DBCALL_SID,
        version = 1)
class DBCallForSIDModule extends BaseVerificationModule {
    final MockDBModule mockDBModule;

    DBCallForSIDModule(MockDBModule mockDBModule) {
        this.mockDBModule = mockDBModule;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult prepared) {
        // zdaUnknown is checked first, so it wins over failSidCall; this path adds no SID output
        // at all.
        if (mockDBModule.zdaUnknown) {
            prepared.setVerificationState(VerificationState.PASS);
            return prepared;
        }

        if (mockDBModule.failSidCall) {
            // Unlike the zdaUnknown path, a SID output is present here, but its value is the NULL
            // placeholder.
            prepared.addOutput(new VerificationProperty(VerificationInputOutput.SID, Placeholder.NULL));
            prepared.setVerificationState(VerificationState.PASS);
            return prepared;
        }

        VerificationProperty certSerial = prepared.getInputData(CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID);
        // The SID is a pure function of the serial string, so the same serial always yields the
        // same SID, which CacheModule compares.
        prepared.addOutput(SID, MockDBModule.genSIDfromSerial(certSerial.getValue()));
        prepared.setVerificationState(VerificationState.PASS);
        return prepared;
    }
}
