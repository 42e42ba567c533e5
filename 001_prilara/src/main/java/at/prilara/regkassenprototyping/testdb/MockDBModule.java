/*
 * Implements RegkassenDB in memory with configurable outcomes. Each interface call wraps a fresh
 * inner verification module, prepares its input with BaseVerificationModule.prepareInput, and
 * returns what verifySingle gives back. The inner modules are non-static, so they read the outer
 * flags, states and testDB at the moment of the call, and setters called between calls change
 * later answers. Keys and certificates come from TestDB lookups, and the flags decide everything
 * else. Logging and cache lookup share one concurrent map keyed by hash, so a cache hit needs an
 * earlier logVerificationResult with caching on.
 */
package at.prilara.regkassenprototyping.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.CashBoxState;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.SigDeviceState;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.common.dbinterface.RegkassenDB;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A mock database implementation that can be configured with different responses.
 */
public class MockDBModule implements RegkassenDB {

    /**
     * Source of the AES keys and of the public keys or certificates. A null answer is reported as
     * NULL or NICHT_REGISTRIERT by the cashbox and signature-device modules.
     */
    TestDB testDB;

    /**
     * Holds results stored by LogResultModule under their HASH input value, which CacheModule
     * reads. A ConcurrentHashMap lets calls from several threads share it.
     */
    final Map<String,VerificationResult> cache = new ConcurrentHashMap<>();

    /**
     * These two flags choose whether the looked-up first and second AES keys are reported or
     * replaced by Placeholder.NULL. By default only the first is reported.
     */
    boolean setKeyForState1 = true;
    boolean setKeyForState2 = false;
    /**
     * When true, the SID lookup passes without adding any SID output.
     */
    boolean zdaUnknown = false;
    /**
     * Each fail flag makes its matching module return FAIL. failLog also keeps results out of the
     * cache.
     */
    boolean failRegistration = false;
    boolean failActivation = false;
    boolean failCashbox = false;
    boolean failLog = false;
    boolean sigDeviceFail=false;
    /**
     * Reported only as the text "true" or "false" in the CAN_ACTIVATE output.
     * CashboxActivationModule does not read it.
     */
    boolean canActivate = false;
    /**
     * Turns on both storing in LogResultModule and lookup in CacheModule. When false, every cache
     * lookup reports FAIL.
     */
    boolean doCache = false;

    /**
     * States reported by the cashbox and signature-device modules; all four start as IN_BETRIEB.
     */
    CashBoxState cashboxState1 = CashBoxState.IN_BETRIEB;
    CashBoxState cashboxState2 = CashBoxState.IN_BETRIEB;
    SigDeviceState sigDevStateAtVerificationTime = SigDeviceState.IN_BETRIEB;
    SigDeviceState sigDevStateAtReceiptTime= SigDeviceState.IN_BETRIEB;

    {
        // Runs before any constructor body, so each new instance starts on the TestDatabase
        // singleton until setGeneratedTestDB swaps in another TestDB.
        testDB=TestDatabase.getInstance();
    }

    public MockDBModule(){}

    /**
     * Modules read testDB on every call, so the new source applies from the next call on.
     */
    public void setGeneratedTestDB(TestDB db){
        this.testDB=db;
    }

    public void setFailRegistration(boolean failRegistration) {
        this.failRegistration = failRegistration;
    }

    public void setFailLog(boolean failLog) {
        this.failLog = failLog;
    }

    public void setFailActivation(boolean failActivation) {
        this.failActivation = failActivation;
    }

    public void setCanActivate(boolean canActivate) {
        this.canActivate = canActivate;
    }

    public void setDoCache(boolean doCache) { this.doCache = doCache; }

    public void setFailCashBox(boolean fail) {
        this.failCashbox = fail;
    }

    public void setFailSigDevice(boolean fail) {
        this.sigDeviceFail = fail;
    }

    public void setKeyForState1(boolean keyForState1) {
        this.setKeyForState1 = keyForState1;
    }

    public void setKeyForState2(boolean keyForState2) {
        this.setKeyForState2 = keyForState2;
    }

    public void setZdaUnknown(boolean unknown) {
        this.zdaUnknown = unknown;
    }

    public void setCashboxState1(CashBoxState cashboxState1) {
        this.cashboxState1 = cashboxState1;
    }

    public void setCashboxState2(CashBoxState cashboxState2) {
        this.cashboxState2 = cashboxState2;
    }

    public void setSigDevStateAtVerificationTime(SigDeviceState sigDeviceState) {this.sigDevStateAtVerificationTime=sigDeviceState;}

    public void setSigDevStateAtReceiptTime(SigDeviceState sigDeviceState) {this.sigDevStateAtReceiptTime=sigDeviceState;}

    @VerificationModule(
            inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.SID, VerificationInputOutput.AUTH_CODE, VerificationInputOutput.AUTH_LEVEL},
            verificationID = VerificationID.DBCALL_VERIFICATION_REGISTERED,
            version = 1)
    class RegistrationModule extends BaseVerificationModule {

        // On failure it returns FAIL with no outputs. Otherwise it keeps a given verification
        // time, or uses the current time formatted with the inherited DATE_FORMAT when the input
        // has no value, and then adds a random token.
        @Override
        protected VerificationResult doVerify(VerificationResult result) {
            if (failRegistration) {
                result.setVerificationState(VerificationState.FAIL);
                return result;
            }
            VerificationProperty timeOfVer = result.getInputData(VerificationInputOutput.TIMEOFVERIFICATION);
            result.addOutput(timeOfVer.getValue()==null?new VerificationProperty(VerificationInputOutput.TIMEOFVERIFICATION, DATE_FORMAT.print(System.currentTimeMillis())):timeOfVer);
            // The token is a random int in [0, 5000000) written in base 26 (digits 0-9, then a-p),
            // which gives one to five characters. For example, 27 becomes "11".
            result.addOutput(new VerificationProperty(VerificationInputOutput.TOKEN, Integer.toString((int) (5000000 * Math.random()), 26)));
            result.setVerificationState(VerificationState.PASS);
            return result;
        }

    }


    @VerificationModule(
            inputProperties = {VerificationInputOutput.TOKEN, VerificationInputOutput.ZDA_ID, VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID},
            verificationID = VerificationID.DBCALL_SID,
            version = 1)
    class DBCallForSIDModule extends BaseVerificationModule {

        // The SID is the hex form of String.hashCode of the certificate value, so the same value
        // always gives the same SID. For example, "abc" hashes to 96354, which is output as
        // "17862".
        protected VerificationResult doVerify(VerificationResult result) {
            // An unknown ZDA still passes, but it leaves no SID output for later steps.
            if (zdaUnknown) {
                result.setVerificationState(VerificationState.PASS);
                return result;
            }
            VerificationProperty cert = result.getInputData(VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID);
            String val = cert.getValue();
            result.addOutput(new VerificationProperty(VerificationInputOutput.SID, Integer.toHexString(val.hashCode())));
            result.setVerificationState(VerificationState.PASS);
            return result;
        }

    }


    @VerificationModule(
            inputProperties = {VerificationInputOutput.SID, VerificationInputOutput.TOKEN, VerificationInputOutput.TIMEOFRECEIPT, VerificationInputOutput.TIMEOFVERIFICATION, VerificationInputOutput.CASHBOX_ID},
            verificationID = VerificationID.DBCALL_CASHBOX,
            version = 1)
    class DBCallForStateAndAesKeyModule extends BaseVerificationModule {

        // Reports a fixed date window from 2016-01-01 to 2017-01-01, then the keys and states for
        // the cash box.
        protected VerificationResult doVerify(VerificationResult result) {

            result.addOutput(new VerificationProperty(VerificationInputOutput.DATE_EARLIEST, "2016-01-01T00:00:00"));
            result.addOutput(new VerificationProperty(VerificationInputOutput.DATE_LATEST, "2017-01-01T00:00:00"));

            // Both keys are looked up before the failure check, so the TestDB is queried even when
            // failCashbox ends the call with FAIL.
            String cashboxId = result.getInputData(VerificationInputOutput.CASHBOX_ID).getValue();
            String aesKey1 = testDB.getAesKey1(cashboxId);
            String aesKey2 = testDB.getAesKey2(cashboxId);

            if (failCashbox) {
                result.setVerificationState(VerificationState.FAIL);
                return result;
            }
            // The flags decide only whether a found key is shown. A null first key with the flag
            // on is covered by the NULL output further below.
            if (setKeyForState1){
                result.addOutput(VerificationInputOutput.AESKEY_TIMEOFRECEIPT, aesKey1);
            } else {
                result.addOutput(new VerificationProperty(VerificationInputOutput.AESKEY_TIMEOFRECEIPT, Placeholder.NULL));
            }
            if (setKeyForState2){
                result.addOutput(VerificationInputOutput.AESKEY_STATE_TIMEOFVERIFICATION, aesKey2);
            }else{
                result.addOutput(new VerificationProperty(VerificationInputOutput.AESKEY_STATE_TIMEOFVERIFICATION, Placeholder.NULL));
            }
            // A missing first key is reported as NULL even when setKeyForState1 is true. This
            // output is added after the earlier one for the same property.
            if (aesKey1 == null) {
                result.addOutput(new VerificationProperty(VerificationInputOutput.AESKEY_TIMEOFRECEIPT, Placeholder.NULL));
            }
            if (aesKey2 == null) {
                // The configured cashboxState2 is reported only for a cash box with a second key.
                result.addOutput(new VerificationProperty(VerificationInputOutput.STATE_CASHBOX_TIMEOFVERIFICATION, CashBoxState.NICHT_REGISTRIERT));
            }

            // Example with default settings, aesKey1 "k1" and aesKey2 null: AESKEY_TIMEOFRECEIPT
            // is k1, AESKEY_STATE_TIMEOFVERIFICATION is NULL, the receipt state is IN_BETRIEB, the
            // verification state is NICHT_REGISTRIERT and CAN_ACTIVATE is "false".
            result.addOutput(new VerificationProperty(VerificationInputOutput.STATE_CASHBOX_TIMEOFRECEIPT, cashboxState1));
            if (aesKey2 != null) {
                result.addOutput(new VerificationProperty(VerificationInputOutput.STATE_CASHBOX_TIMEOFVERIFICATION, cashboxState2));
            }
            result.addOutput(new VerificationProperty(VerificationInputOutput.CAN_ACTIVATE, Boolean.toString(canActivate)));

            result.setVerificationState(VerificationState.PASS);
            return result;
        }

    }

    @VerificationModule(
            inputProperties = {VerificationInputOutput.ZDA_ID, VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID, VerificationInputOutput.TOKEN, VerificationInputOutput.TIMEOFRECEIPT, VerificationInputOutput.TIMEOFVERIFICATION},
            verificationID = VerificationID.DBCALL_SIGDEVICE,
            version = 1)
    class DBCallForSigDeviceStateAndCertOrPK extends BaseVerificationModule {

        protected VerificationResult doVerify(VerificationResult result) {

            String cert = result.getInputData(VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID).getValue();
            // Lookup happens before the sigDeviceFail check, as in the cashbox module.
            String pubkeyOrCert = testDB.getPubKeyOrCert(cert);

            if (sigDeviceFail) {
                result.setVerificationState(VerificationState.FAIL);
                return result;
            }
            // An unknown key or certificate still passes. Both states are NICHT_REGISTRIERT and
            // the certificate output is NULL, so the configured device states go unused.
            if (pubkeyOrCert == null) {
                result.setVerificationState(VerificationState.PASS);
                result.addOutput(new VerificationProperty(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT, SigDeviceState.NICHT_REGISTRIERT));
                result.addOutput(new VerificationProperty(VerificationInputOutput.CERIFICATE_OR_PUBKEY, Placeholder.NULL));
                result.addOutput(new VerificationProperty(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION, SigDeviceState.NICHT_REGISTRIERT));
                return result;
            }

            // For a known device, the configured receipt-time and verification-time states are
            // reported next to the looked-up key or certificate.
            result.addOutput(new VerificationProperty(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT, sigDevStateAtReceiptTime));
            result.addOutput(new VerificationProperty(VerificationInputOutput.CERIFICATE_OR_PUBKEY,pubkeyOrCert));
            result.addOutput(new VerificationProperty(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION,sigDevStateAtVerificationTime));
            result.setVerificationState(VerificationState.PASS);
            return result;
        }

    }


    @VerificationModule(
            inputProperties = { VerificationInputOutput.SID },
            verificationID = VerificationID.DBCALL_ACTIVATE_CASHBOX,
            version = 1)
    class CashboxActivationModule extends BaseVerificationModule {

        @Override
        protected VerificationResult doVerify(VerificationResult result) {
            // Only failActivation matters here; canActivate and the SID input are not read.
            if (failActivation) {
                result.setVerificationState(VerificationState.FAIL);
                return result;
            }
            result.setVerificationState(VerificationState.PASS);
            return result;
        }

    }


    @VerificationModule(
            inputProperties = { VerificationInputOutput.RESULT_FULL, VerificationInputOutput.VERFICATION_HIGH_LEVEL_STATE, VerificationInputOutput.HASH, VerificationInputOutput.TOKEN },
            verificationID = VerificationID.DBCALL_LOG_VERIFICATION_RESULT,
            version = 1)
    class LogResultModule extends BaseVerificationModule {

        @Override
        protected VerificationResult doVerify(VerificationResult result) {

            // Caches only when logging succeeds and caching is on. The full result text is parsed
            // back into a VerificationResult and stored under the HASH value, replacing any
            // earlier entry with the same hash.
            if(!failLog && doCache) {
                try {
                    cache.put(result.getInputData(VerificationInputOutput.HASH).getValue(), RKObjectMapper.load(result.getInputData(VerificationInputOutput.RESULT_FULL).getValue(), VerificationResult.class));
                } catch (IOException e) {
                    // A parse error ends with FAIL and leaves the cache unchanged.
                    result.setVerificationState(VerificationState.FAIL);
                    return result;
                }
            }
            // With caching off, the outcome depends on failLog alone.
            result.setVerificationState(failLog?VerificationState.FAIL:VerificationState.PASS);
            return result;
        }

    }


    @VerificationModule(
            inputProperties = { VerificationInputOutput.SID, VerificationInputOutput.HASH },
            verificationID = VerificationID.DBCALL_CHECK_CACHED_RESULT,
            version = 1)
    class CacheModule extends BaseVerificationModule {

        @Override
        protected VerificationResult doVerify(VerificationResult result) {

            // The hash property may be absent, so it is null-checked before the map is used.
            VerificationProperty hash = result.getInputData(VerificationInputOutput.HASH);

            // the cache is keyed by the hash value, as stored by LogResultModule; only a result that
            // passed for the same SID is a hit
            if(doCache && hash != null && hash.getValue() != null && cache.containsKey(hash.getValue())
                    && cache.get(hash.getValue()).getVerificationState() == VerificationState.PASS
                    && result.getInputData(VerificationInputOutput.SID).getValue().equals(cache.get(hash.getValue()).getInputData(VerificationInputOutput.SID).getValue())) {
                // On a hit, the verification time from the registration sub-result of the cached
                // result is reused as this call's output.
                result.addOutput(cache.get(hash.getValue()).getSubResult(VerificationID.DBCALL_VERIFICATION_REGISTERED).getOutputData(VerificationInputOutput.TIMEOFVERIFICATION));
                result.setVerificationState(VerificationState.PASS);

                return result;
            }
            // A miss is reported as FAIL with no outputs added.
            result.setVerificationState(VerificationState.FAIL);
            return result;
        }

    }


    @Override
    public VerificationResult registerVerificationProcess(VerificationResult result) {
        // Each call builds a new module instance, so only the outer fields and the cache carry
        // over from one call to the next.
        return new RegistrationModule().verifySingle(BaseVerificationModule.prepareInput(result, RegistrationModule.class));
    }

    @Override
    public VerificationResult getSID(VerificationResult result) {
        return new DBCallForSIDModule().verifySingle(BaseVerificationModule.prepareInput(result, DBCallForSIDModule.class));
    }

    @Override
    public VerificationResult getCashboxStatesAndKeys(VerificationResult result) {
        return new DBCallForStateAndAesKeyModule().verifySingle(BaseVerificationModule.prepareInput(result, DBCallForStateAndAesKeyModule.class));
    }

    @Override
    public VerificationResult getSigDeviceStatesAndKey(VerificationResult result) {
        return new DBCallForSigDeviceStateAndCertOrPK().verifySingle(BaseVerificationModule.prepareInput(result, DBCallForSigDeviceStateAndCertOrPK.class));
    }

    @Override
    public VerificationResult activateCashbox(VerificationResult result) {
        return new CashboxActivationModule().verifySingle(BaseVerificationModule.prepareInput(result, CashboxActivationModule.class));
    }

    @Override
    public VerificationResult logVerificationResult(VerificationResult result) {
        return new LogResultModule().verifySingle(BaseVerificationModule.prepareInput(result, LogResultModule.class));
    }

    @Override
    public VerificationResult getCachedVerificationResult(VerificationResult result) {
        return new CacheModule().verifySingle(BaseVerificationModule.prepareInput(result, CacheModule.class));
    }

    // This stand-in keeps no DEP data, so the three DEP-only calls fail.
    @Override
    public VerificationResult getCachedReceipt(VerificationResult result) {
        return noDepData(VerificationID.DBCALL_SINGLE_CACHED_RECEIPT);
    }

    @Override
    public VerificationResult getCashboxDepPhase(VerificationResult result) {
        return noDepData(VerificationID.DBCALL_DEP_PHASE);
    }

    @Override
    public VerificationResult getAllCachedReceipts(VerificationResult result) {
        return noDepData(VerificationID.DBCALL_ALL_CACHED_RECEIPTS);
    }

    /**
     * Builds a new result instead of reusing the caller's, so none of its inputs or outputs carry
     * over. Only the id and the FAIL state are set.
     */
    private static VerificationResult noDepData(VerificationID id) {
        VerificationResult result = new VerificationResult();
        result.setVerificationId(id);
        result.setVerificationState(VerificationState.FAIL);
        return result;
    }

}
