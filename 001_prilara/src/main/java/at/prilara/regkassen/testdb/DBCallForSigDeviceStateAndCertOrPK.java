/*
 * Answers the signature device lookup. It fetches the public key or certificate for the serial
 * from testDB, then reports the device state at cashbox activation, at receipt time and at
 * verification time from the mock's configured values. An unknown device still passes, with both
 * state outputs set to NICHT_REGISTRIERT. The sigDeviceFail flag is checked only after the lookup.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.SigDeviceState;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import static at.prilara.regkassen.verification.common.data.VerificationInputOutput.*;

@VerificationModule(
        inputProperties = {ZDA_ID, CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID, TOKEN, TIMEOFRECEIPT, TIMEOFVERIFICATION,
        CASHBOX_ID},
        verificationID = VerificationID.DBCALL_SIGDEVICE,
        version = 1)
class DBCallForSigDeviceStateAndCertOrPK extends BaseVerificationModule {
    final MockDBModule mockDBModule;

    DBCallForSigDeviceStateAndCertOrPK(MockDBModule mockDBModule) {
        this.mockDBModule = mockDBModule;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult prepared) {
        VerificationProperty certSerial = prepared.getInputData(CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID);
        String pubkeyOrCert;

        // Any exception from the lookup is treated the same as a null return, that is, as an
        // unregistered device.
        try {
            pubkeyOrCert = mockDBModule.testDB.getPubKeyOrCert(certSerial.getValue());
        } catch (Exception e) {
            pubkeyOrCert = null;
        }

        // Tested after the lookup, so the lookup runs even when the call is forced to FAIL; this
        // path adds no outputs.
        if (mockDBModule.sigDeviceFail) {
            prepared.setVerificationState(VerificationState.FAIL);
            return prepared;
        }

        // An unknown device is a PASS, not a FAIL. No activation-time state is output on this
        // path, and the key is the NULL placeholder.
        if (pubkeyOrCert == null) {
            prepared.setVerificationState(VerificationState.PASS);
            prepared.addOutput(STATE_SIGDEVICE_TIMEOFRECEIPT, SigDeviceState.NICHT_REGISTRIERT);
            prepared.addOutput(CERIFICATE_OR_PUBKEY, Placeholder.NULL);
            prepared.addOutput(STATE_SIGDEVICE_TIMEOFVERIFICATION, SigDeviceState.NICHT_REGISTRIERT);
            return prepared;
        }

        VerificationProperty receiptTimeProperty = prepared.getInputData(TIMEOFRECEIPT);
        String receiptTime = receiptTimeProperty.getValue();
        // Defaults to Placeholder.NULL unless a state was set through
        // setSigDevStateAtCashboxActivation.
        prepared.addOutput(STATE_SIGDEVICE_TIMEOFCASHBOXACTIVATION, mockDBModule.sigDevStateAtCashboxActivation);

        // An override is matched on the exact TIMEOFRECEIPT string. A receipt whose time was given
        // to the two-argument setter gets that state, and any other receipt gets the general
        // sigDevStateAtReceiptTime.
        if (mockDBModule.sigDevStatePerReceiptTime.containsKey(receiptTime)) {
            prepared.addOutput(STATE_SIGDEVICE_TIMEOFRECEIPT, mockDBModule.sigDevStatePerReceiptTime.get(receiptTime));
        } else {
            prepared.addOutput(STATE_SIGDEVICE_TIMEOFRECEIPT, mockDBModule.sigDevStateAtReceiptTime);
        }

        prepared.addOutput(CERIFICATE_OR_PUBKEY, pubkeyOrCert);
        // The verification-time state comes from the mock alone; the TIMEOFVERIFICATION input is
        // not consulted.
        prepared.addOutput(STATE_SIGDEVICE_TIMEOFVERIFICATION, mockDBModule.sigDevStateAtVerificationTime);
        prepared.setVerificationState(VerificationState.PASS);
        return prepared;
    }
}
