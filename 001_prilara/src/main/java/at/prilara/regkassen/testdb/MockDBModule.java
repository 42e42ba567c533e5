/*
 * Implements RegkassenDB without a database. Each interface call creates a fresh module of the
 * matching kind and hands it this instance. The input is prepared with
 * BaseVerificationModule.prepareInput against that module class, and verifySingle runs on it. All
 * answers come from the package-private flags, states, maps and testDB below, which tests set
 * through the setters before calling. The fields persist across calls: a result logged with
 * caching on can be found by a later cached lookup, and a cashbox call clears
 * canActivateForFirstCall.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.CashBoxState;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.SigDeviceState;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.dbinterface.RegkassenDB;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

public class MockDBModule implements RegkassenDB {

    /**
     * Source of public keys or certificates and of AES keys for the cashbox and signature device
     * lookups; setGeneratedTestDB replaces it.
     */
    TestDB testDB = TestDatabase.getInstance();

    /**
     * Receipt hash value to logged full result, written by LogResultModule when doCache is set and
     * read by CacheModule.
     */
    final Map<String, VerificationResult> cache = new ConcurrentHashMap<>();
    /**
     * Receipt hash to full result text, filled by addHashedReceipt and read by both cached-receipt
     * lookups.
     */
    Map<String, String> hashedReceiptResults = new HashMap<>();

    /**
     * Defaults to true, so the cashbox lookup reports the AES key unless this is turned off.
     */
    boolean setKeyForState1 = true;
    /**
     * Makes the SID lookup pass with no SID output; checked before failSidCall.
     */
    boolean zdaUnknown = false;
    boolean failSidCall = false;
    boolean failRegistration = false;
    boolean failActivation = false;
    boolean failCashbox = false;
    boolean failLog = false;
    boolean sigDeviceFail = false;
    boolean canActivate = false;
    /**
     * One-shot: the first cashbox lookup that sees it reports activation as allowed and then sets
     * it back to false.
     */
    boolean canActivateForFirstCall = false;
    /**
     * Enables both writing results into the cache and reading them back.
     */
    boolean doCache = false;
    /**
     * Makes every cached-result lookup pass without consulting the cache.
     */
    boolean alwaysCached = false;

    /**
     * Reported as STATE_CASHBOX on every cashbox lookup, whatever the receipt time.
     */
    CashBoxState cashboxState = CashBoxState.IN_BETRIEB;
    SigDeviceState sigDevStateAtVerificationTime = SigDeviceState.IN_BETRIEB;
    SigDeviceState sigDevStateAtReceiptTime = SigDeviceState.IN_BETRIEB;
    DateTime depPhaseEndTime = null;
    /**
     * Per-receipt-time device states keyed by the exact TIMEOFRECEIPT string; they take precedence
     * over sigDevStateAtReceiptTime.
     */
    Map<String, SigDeviceState> sigDevStatePerReceiptTime = new HashMap<>();
    /**
     * Typed as Enum so it can hold either a SigDeviceState or the NULL placeholder, which is the
     * default.
     */
    Enum sigDevStateAtCashboxActivation = Placeholder.NULL;

    public MockDBModule() {
    }

    public void setGeneratedTestDB(TestDB testDB) {
        this.testDB = testDB;
    }

    public void setFailRegistration(boolean value) {
        failRegistration = value;
    }

    public void setFailLog(boolean failLog) {
        this.failLog = failLog;
    }

    public void setFailActivation(boolean value) {
        failActivation = value;
    }

    public void setCanActivate(boolean canActivate) {
        this.canActivate = canActivate;
    }

    public void setCanActivateForFirstCall(boolean canActivateForFirstCall) {
        this.canActivateForFirstCall = canActivateForFirstCall;
    }

    public void setDoCache(boolean doCache) {
        this.doCache = doCache;
    }

    public void setFailCashBox(boolean value) {
        failCashbox = value;
    }

    public void setFailSigDevice(boolean value) {
        sigDeviceFail = value;
    }

    public void setKeyForState1(boolean value) {
        setKeyForState1 = value;
    }

    public void setZdaUnknown(boolean value) {
        zdaUnknown = value;
    }

    public void setFailSidCall(boolean value) {
        failSidCall = value;
    }

    /**
     * The value is returned for every receipt time, not just one.
     */
    public void setCashboxStateAtReceiptTime(CashBoxState cashboxState) {
        this.cashboxState = cashboxState;
    }

    public void setSigDevStateAtVerificationTime(SigDeviceState state) {
        sigDevStateAtVerificationTime = state;
    }

    public void setSigDevStateAtReceiptTime(SigDeviceState state) {
        sigDevStateAtReceiptTime = state;
    }

    /**
     * Adds or replaces the override for a single receipt time; other receipts keep the general
     * state.
     */
    public void setSigDevStateAtReceiptTime(String timeOfReceipt, SigDeviceState state) {
        sigDevStatePerReceiptTime.put(timeOfReceipt, state);
    }

    public void setSigDevStateAtCashboxActivation(Enum state) {
        sigDevStateAtCashboxActivation = state;
    }

    public void setDepPhaseEndTime(DateTime time) {
        depPhaseEndTime = time;
    }

    public void addHashedReceipt(String receiptHash, String result) {
        hashedReceiptResults.put(receiptHash, result);
    }

    @Override
    public VerificationResult registerVerificationProcess(VerificationResult verificationResult) {
        // Besides the inputs selected by prepareInput, the TIMEOFVERIFICATION input of the
        // incoming result is copied onto the prepared one.
        VerificationResult prepared = BaseVerificationModule.prepareInput(verificationResult, RegistrationModule.class);
        prepared.addInput(verificationResult.getInputData(VerificationInputOutput.TIMEOFVERIFICATION));

        // A new module per call; all state it uses lives in this instance.
        RegistrationModule m = new RegistrationModule(this);
        return m.verifySingle(prepared);
    }

    @Override
    public VerificationResult getSID(VerificationResult verificationResult) {
        DBCallForSIDModule m = new DBCallForSIDModule(this);
        return m.verifySingle(BaseVerificationModule.prepareInput(verificationResult, DBCallForSIDModule.class));
    }

    @Override
    public VerificationResult getCashboxStatesAndKeys(VerificationResult verificationResult) {
        DBCallForStateAndAesKeyModule m = new DBCallForStateAndAesKeyModule(this);
        return m.verifySingle(BaseVerificationModule.prepareInput(verificationResult, DBCallForStateAndAesKeyModule.class));
    }

    @Override
    public VerificationResult getSigDeviceStatesAndKey(VerificationResult verificationResult) {
        DBCallForSigDeviceStateAndCertOrPK m = new DBCallForSigDeviceStateAndCertOrPK(this);
        return m.verifySingle(BaseVerificationModule.prepareInput(verificationResult, DBCallForSigDeviceStateAndCertOrPK.class));
    }

    @Override
    public VerificationResult activateCashbox(VerificationResult verificationResult) {
        CashboxActivationModule m = new CashboxActivationModule(this);
        return m.verifySingle(BaseVerificationModule.prepareInput(verificationResult, CashboxActivationModule.class));
    }

    @Override
    public VerificationResult logVerificationResult(VerificationResult verificationResult) {
        LogResultModule m = new LogResultModule(this);
        return m.verifySingle(BaseVerificationModule.prepareInput(verificationResult, LogResultModule.class));
    }

    @Override
    public VerificationResult getCachedVerificationResult(VerificationResult verificationResult) {
        CacheModule m = new CacheModule(this);
        return m.verifySingle(BaseVerificationModule.prepareInput(verificationResult, CacheModule.class));
    }

    /**
     * Hex text of String.hashCode: "abc" hashes to 96354, which gives "17862". A negative hash
     * gives eight hex digits of its two's complement. The serial must not be null.
     */
    public static String genSIDfromSerial(String certSerial) {
        return Integer.toHexString(certSerial.hashCode());
    }

    public VerificationResult getCashboxDepPhase(VerificationResult verificationResult) {
        CashboxDepPhaseModule m = new CashboxDepPhaseModule(this);
        return m.verifySingle(BaseVerificationModule.prepareInput(verificationResult, CashboxDepPhaseModule.class));
    }

    public VerificationResult getAllCachedReceipts(VerificationResult verificationResult) {
        KnownReceiptHashesModule m = new KnownReceiptHashesModule(this);
        return m.verifySingle(BaseVerificationModule.prepareInput(verificationResult, KnownReceiptHashesModule.class));
    }

    public VerificationResult getCachedReceipt(VerificationResult verificationResult) {
        CachedReceiptModule m = new CachedReceiptModule(this);
        return m.verifySingle(BaseVerificationModule.prepareInput(verificationResult, CachedReceiptModule.class));
    }

    /**
     * When set, cached-result lookups pass regardless of doCache and the cache content.
     */
    public void setAlwaysCached(boolean alwaysCached) {
        this.alwaysCached = alwaysCached;
    }
}
