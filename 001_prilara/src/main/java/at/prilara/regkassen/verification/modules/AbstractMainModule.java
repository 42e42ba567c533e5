/*
 * Shared base for the main verification modules, supplying the steps a subclass chains to check
 * one receipt: hashing it, looking up a cached result, registering the process, running pre-DB
 * constraints, fetching and matching the SID, fetching cashbox and signing-device state, checking
 * that the cashbox exists, building and running the detailed verification, and activating the
 * cashbox. Every instance takes its database handle from a static slot that setDB must fill before
 * any subclass is constructed. Each step appends its sub-result to the overall result it is given.
 * Most failing steps log through logVerfication and then throw InternalErrorException or
 * CashBoxNotFoundException, so the caller's chain ends at the first failure. prepareEndResult
 * needs the results returned by getAesKeyAndStateFromDb and getCertOrPkAndStateFromDb. Log writing
 * is left to the subclass's logVerificationToDb.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.InternalErrorException;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.common.dbinterface.RegkassenDB;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;
import at.prilara.regkassen.verification.modules.receipttype.rules.ReceiptTypeHelper;
import at.prilara.regkassen.verification.modules.checks.AesKeyPresenceModule;
import at.prilara.regkassen.verification.modules.checks.CompanySidMatchModule;

import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

import org.bouncycastle.crypto.CryptoException;

public abstract class AbstractMainModule extends BaseVerificationModule {

    /**
     * The logger is named after BaseVerificationModule, not this class, so its output appears
     * under the base module's logger name.
     */
    private final static Logger LOG = Logger.getLogger(BaseVerificationModule.class.getName());

    /**
     * One slot shared by all instances. The constructor copies it into the final db field, so a
     * later setDB call affects only modules built after that call.
     */
    private static RegkassenDB staticDB = null;
    protected final RegkassenDB db;

    protected final AesKeyPresenceModule cashBoxExistsModule = new AesKeyPresenceModule();
    protected final CompanySidMatchModule matchCompanyModule = new CompanySidMatchModule();
    protected final ConstraintsPreDbModule preDbConstraintsModule = new ConstraintsPreDbModule();

    /**
     * Must run before the first subclass is constructed, or the constructor throws.
     */
    public static void setDB(RegkassenDB db) {
        staticDB = db;
    }

    /**
     * Fails fast with a NullPointerException carrying a hint when setDB has not been called,
     * rather than leaving db null for a later step to trip over.
     */
    protected AbstractMainModule() {
        if (staticDB == null) {

            throw new NullPointerException("NO DB MODULE SET!\n"
                    + "please invoke AbstractMainModule.setDB()");
        } else {
            this.db = AbstractMainModule.staticDB;
        }
    }

    /**
     * Acts only when all three conditions hold: canActivate parses as true (Boolean.parseBoolean
     * is case-insensitive and yields false for null or any other text), the overall state is
     * already PASS, and a TYPE_OF_RECEIPT sub-result is present that ReceiptTypeHelper judges a
     * start receipt. A failed activation sets the overall state to FAIL but throws nothing.
     */
    protected void activateCashboxIfNecessary(final VerificationResult overallResult, final VerificationProperty cashboxId,
            final VerificationProperty timeOfReceipt, final VerificationProperty timeOfVerification,
            final VerificationProperty sid,
            final VerificationProperty canActivate) {
        if (Boolean.parseBoolean(canActivate.getValue()) && overallResult.getVerificationState() == VerificationState.PASS) {

            final VerificationResult typeResult = overallResult.getSubResult(VerificationID.TYPE_OF_RECEIPT);
            if (typeResult != null && ReceiptTypeHelper.isStartReceipt(typeResult)) {

                // The database call receives the SID, cashbox id, time of receipt and time of
                // verification as its inputs.
                final VerificationResult activateBoxQuery = new VerificationResult().addInput(sid).addInput(cashboxId).addInput(timeOfReceipt).addInput(timeOfVerification);
                final VerificationResult activateBoxResult = this.db.activateCashbox(activateBoxQuery);

                overallResult.addVerificationResult(activateBoxResult);
                // Any state other than PASS from the activation call, not only FAIL, fails the
                // whole result.
                if (activateBoxResult.getVerificationState() != VerificationState.PASS) {
                    overallResult.setVerificationState(VerificationState.FAIL);
                }
            }
        }
    }

    /**
     * Builds the input for AbstractCryptoVerificationModule without modifying overallResult. It
     * takes the receipt from the overall inputs, the AES key and cashbox state from the cashbox
     * lookup result, the three signing-device times and the certificate or public key from the
     * signing-device lookup result, and adds the passed system type, suite id, time of receipt and
     * canActivate. It therefore needs the outputs of both database lookups.
     */
    protected VerificationResult prepareEndResult(final VerificationResult overallResult, final VerificationProperty systemType,
            final VerificationProperty rkSuiteId, final VerificationProperty timeOfReceipt, final VerificationResult callCashBoxResult,
            final VerificationResult callSignDeviceResult, final VerificationProperty canActivate) {
        final String aesKey = getAesKey(callCashBoxResult);

        final String cashBoxState = callCashBoxResult.getOutputData(VerificationInputOutput.STATE_CASHBOX)
                .getValue();

        final VerificationProperty certOrPubkey = callSignDeviceResult
                .getOutputData(VerificationInputOutput.CERIFICATE_OR_PUBKEY);

        final VerificationProperty signDeviceTimeOfReceipt = callSignDeviceResult
                .getOutputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT);

        final VerificationProperty signDeviceTimeOfVerification = callSignDeviceResult
                .getOutputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION);

        final VerificationProperty signDeviceTimeOfCashBoxActivation = callSignDeviceResult
                .getOutputData(VerificationInputOutput.STATE_SIGDEVICE_TIMEOFCASHBOXACTIVATION);

        // detail verifications
        final VerificationResult detailedVerification = BaseVerificationModule.prepareInput(new VerificationResult(), AbstractCryptoVerificationModule.class);

        // receipt
        detailedVerification.addInput(overallResult.getInputData(VerificationInputOutput.RECEIPT));

        // aesKey
        detailedVerification.addInput(new VerificationProperty(VerificationInputOutput.AESKEY, aesKey));

        // cashBoxState
        detailedVerification.addInput(new VerificationProperty(VerificationInputOutput.STATE_CASHBOX, cashBoxState));
        detailedVerification.addInput(signDeviceTimeOfReceipt);
        detailedVerification.addInput(signDeviceTimeOfVerification);
        detailedVerification.addInput(signDeviceTimeOfCashBoxActivation);
        detailedVerification.addInput(certOrPubkey);
        detailedVerification.addInput(systemType);
        detailedVerification.addInput(rkSuiteId);
        detailedVerification.addInput(timeOfReceipt);
        detailedVerification.addInput(canActivate);
        return detailedVerification;
    }

    /**
     * Reads the AESKEY output of the cashbox lookup; it is used both for the detailed input and
     * for the existence check.
     */
    private String getAesKey(VerificationResult callCashBoxResult) {
        return callCashBoxResult.getOutputData(VerificationInputOutput.AESKEY).getValue();
    }

    /**
     * On PASS it sets the overall state to PASS, overwriting whatever state earlier steps left. On
     * any other state it sets FAIL, logs and throws, so the caller never reaches the next step.
     */
    protected void callDetailVerification(AbstractCryptoVerificationModule detailVerificationModule, VerificationResult overallResult,
            VerificationProperty hash, VerificationProperty token, VerificationResult detailedVerification) throws InternalErrorException {
        final VerificationResult details = detailVerificationModule.verifySingle(detailedVerification);
        overallResult.addVerificationResult(details);
        if (details.getVerificationState() != VerificationState.PASS) {

            overallResult.setVerificationState(VerificationState.FAIL);

            // logging
            logVerfication(overallResult, hash, token, false);

            throw new InternalErrorException();
        }

        overallResult.setVerificationState(VerificationState.PASS);
    }

    /**
     * The inputs are gathered in a HashSet, so properties that compare equal collapse into one
     * entry. Only a FAIL state from the database aborts here; any other state continues to the key
     * check below.
     */
    protected VerificationResult getCertOrPkAndStateFromDb(final VerificationResult overallResult, final VerificationProperty hash, final VerificationProperty token,
            final VerificationProperty timeOfVerification, final VerificationProperty zdaId,
            final VerificationProperty certOrCompanyId, final VerificationProperty cashboxId,
            final VerificationProperty timeOfReceipt) throws InternalErrorException {
        // get pubkey and states (AH, CB, SD)
        final Collection<VerificationProperty> sigDeviceDbQueryInput = new HashSet<VerificationProperty>();
        sigDeviceDbQueryInput.add(zdaId);
        sigDeviceDbQueryInput.add(token);
        sigDeviceDbQueryInput.add(certOrCompanyId);
        sigDeviceDbQueryInput.add(timeOfReceipt);
        sigDeviceDbQueryInput.add(timeOfVerification);
        sigDeviceDbQueryInput.add(cashboxId);

        final VerificationResult sigDeviceDbQuery = BaseVerificationModule.prepareInput(sigDeviceDbQueryInput);
        final VerificationResult callSigDeviceInfo = db.getSigDeviceStatesAndKey(sigDeviceDbQuery);

        overallResult.addVerificationResult(callSigDeviceInfo);
        if (callSigDeviceInfo.getVerificationState() == VerificationState.FAIL) {
            overallResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
            //logging
            logVerfication(overallResult, hash, token, false);
            throw new InternalErrorException();
        }
        // A lookup can report success and still carry Placeholder.NULL as the key. That case is
        // treated as an internal failure. The sub-result was already appended, so setting its
        // state to FAIL afterwards also changes what overallResult holds.
        if (Placeholder.NULL.name().equals(callSigDeviceInfo.getOutputData(VerificationInputOutput.CERIFICATE_OR_PUBKEY).getValue())) {
            overallResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
            callSigDeviceInfo.setVerificationState(VerificationState.FAIL);
            //logging
            logVerfication(overallResult, hash, token, false);
            throw new InternalErrorException();
        }

        return callSigDeviceInfo;

    }

    /**
     * The SID is taken from the overall result's inputs, not from a parameter. Only a FAIL state
     * aborts here, and unlike the other lookups no detailed message is set before throwing.
     */
    protected VerificationResult getAesKeyAndStateFromDb(final VerificationResult overallResult, final VerificationProperty hash, final VerificationProperty token,
            final VerificationProperty timeOfVerification, final VerificationProperty cashboxId,
            final VerificationProperty timeOfReceipt) throws InternalErrorException {

        final Collection<VerificationProperty> cashboxDbQueryInput = new HashSet<VerificationProperty>();
        cashboxDbQueryInput.add(overallResult.getInputData(VerificationInputOutput.SID));
        cashboxDbQueryInput.add(token);
        cashboxDbQueryInput.add(timeOfReceipt);
        cashboxDbQueryInput.add(timeOfVerification);
        cashboxDbQueryInput.add(cashboxId);
        final VerificationResult cashboxDbQuery = BaseVerificationModule
                .prepareInput(cashboxDbQueryInput);

        // fetch aesKey and cashbox states
        final VerificationResult callCashBoxResult = db.getCashboxStatesAndKeys(cashboxDbQuery);
        overallResult.addVerificationResult(callCashBoxResult);
        if (callCashBoxResult.getVerificationState() == VerificationState.FAIL) {
            //logging
            logVerfication(overallResult, hash, token, false);
            throw new InternalErrorException();
        }
        return callCashBoxResult;
    }

    /**
     * Runs CompanySidMatchModule on the SID from the DB and the user's SID. Only FAIL aborts; other
     * states continue.
     */
    protected void verifyCompany(final VerificationResult overallResult, final VerificationProperty hash, final VerificationProperty token,
            final VerificationProperty sidFromDb, final VerificationProperty sidFromUser)
            throws InternalErrorException {

        //** do the companyName verification
        final Collection<VerificationProperty> companyNameMatchInputs = new HashSet<VerificationProperty>();
        companyNameMatchInputs.add(sidFromDb);
        companyNameMatchInputs.add(sidFromUser);
        // The two SIDs go through this module's prepareInput before CompanySidMatchModule sees
        // them.
        final VerificationResult inputCompanyMatch = this.prepareInput(companyNameMatchInputs);

        final VerificationResult compResult = matchCompanyModule.verifySingle(inputCompanyMatch);
        overallResult.addVerificationResult(compResult);
        // Only FAIL aborts, as the method comment says; any other state from the match still lets
        // the caller continue.
        if (compResult.getVerificationState() == VerificationState.FAIL) {

            // logging
            logVerfication(overallResult, hash, token, false);
            throw new InternalErrorException();
        }
    }

    /**
     * The query holds the ZDA id, token, certificate or company id and the receipt. The SID comes
     * back as an output of the returned result.
     */
    protected VerificationResult getSidFromDb(final VerificationResult overallResult, final VerificationProperty token, final VerificationProperty zdaId,
            final VerificationProperty certOrCompanyId, final VerificationProperty hash)
            throws InternalErrorException {

        final Collection<VerificationProperty> sidDbQueryInput = new HashSet<VerificationProperty>();
        sidDbQueryInput.add(zdaId);
        sidDbQueryInput.add(token);
        sidDbQueryInput.add(certOrCompanyId);
        sidDbQueryInput.add(overallResult.getInputData(VerificationInputOutput.RECEIPT));

        final VerificationResult sidDbResult = db.getSID(this.prepareInput(sidDbQueryInput));
        overallResult.addVerificationResult(sidDbResult);

        // The state is tested first, so the SID output is read only from a PASS result. A PASS
        // result whose SID value is null is still treated as a failure.
        if (sidDbResult.getVerificationState() != VerificationState.PASS || sidDbResult.getOutputData(VerificationInputOutput.SID).getValue() == null) {

            overallResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
            // logging
            logVerfication(overallResult, hash, token, false);
            throw new InternalErrorException();
        }
        return sidDbResult;
    }

    /**
     * Picks from the overall result the inputs ConstraintsPreDbModule declares and adds the time
     * of verification under DATE_LATEST. Any state other than PASS logs and throws, with no
     * detailed message set.
     */
    protected VerificationResult createPreDbChecksResult(VerificationResult overallResult, final VerificationProperty timeOfVerification,
            final VerificationProperty hash, final VerificationProperty token)
            throws InternalErrorException {

        /**
         * pre-verifications
         */
        final VerificationResult preConstraintsInput = BaseVerificationModule.prepareInput(overallResult, ConstraintsPreDbModule.class);

        // The time of verification is passed to the constraints module as DATE_LATEST.
        preConstraintsInput.addInput(new VerificationProperty(VerificationInputOutput.DATE_LATEST, timeOfVerification.getValue()));
        final VerificationResult preConstraintResults = preDbConstraintsModule.verifySingle(preConstraintsInput);
        overallResult.addVerificationResult(preConstraintResults);
        if (preConstraintResults.getVerificationState() != VerificationState.PASS) {
            logVerfication(overallResult, hash, token, false);
            throw new InternalErrorException();
        }

        return preConstraintResults;
    }

    /**
     * The database step receives the whole overall result. Unlike the other steps, a failure here
     * sets FAIL_INTERNAL and throws without calling logVerfication.
     */
    protected VerificationResult createRegisterVerificationProcess(final VerificationResult overallResult) throws InternalErrorException {
        final VerificationResult verificationIdDbResult = db.registerVerificationProcess(overallResult);
        overallResult.addVerificationResult(verificationIdDbResult);
        if (verificationIdDbResult.getVerificationState() != VerificationState.PASS) {
            overallResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
            throw new InternalErrorException();
        }

        return verificationIdDbResult;
    }

    /**
     * Cache lookup keyed on the SID input and the receipt hash. On a hit, the cached
     * sub-results are cleared, the input is set to PASS and the cached result is appended. On a
     * miss, the input is left unchanged.
     */
    protected boolean isResultCached(final VerificationResult inputResult, final VerificationProperty hash) {
        // The cache key is made of the SID input and the receipt hash.
        final VerificationResult resultFromCache = db.getCachedVerificationResult(new VerificationResult().addInput(inputResult.getInputData(VerificationInputOutput.SID)).addInput(hash));
        if (resultFromCache.getVerificationState() == VerificationState.PASS) {
            // Only the cached top-level result, without its sub-results, is attached under the
            // caller's result.
            resultFromCache.clearVerificationResults();
            inputResult.setVerificationState(VerificationState.PASS);
            // set as top level result
            inputResult.addVerificationResult(resultFromCache);
            return true;
        }
        return false;
    }

    /**
     * Hashes the receipt value exactly as it appears in the input. On a CryptoException it appends
     * a FAIL sub-result tagged DBCALL_CHECK_CACHED_RESULT, sets FAIL_INTERNAL and rethrows; the
     * top-level state itself is not changed here.
     */
    protected VerificationProperty calcHash(final VerificationResult topLevelResult) throws CryptoException {
        try {
            final String encryptedReceiptValue = topLevelResult.getInputData(VerificationInputOutput.RECEIPT).getValue();
            return new VerificationProperty(VerificationInputOutput.HASH, CryptoUtil.hashData(encryptedReceiptValue));
        } catch (CryptoException ex) {
            final VerificationResult failResult = new VerificationResult();
            failResult.setVerificationId(VerificationID.DBCALL_CHECK_CACHED_RESULT);
            failResult.setVerificationState(VerificationState.FAIL);

            topLevelResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
            topLevelResult.addVerificationResult(failResult);

            throw ex;
        }
    }

    /**
     * Collects the entries to log: receipt type, hash, token, the whole result serialised to JSON,
     * and the top-level state. These are handed, together with writeAll, to logVerificationToDb.
     */
    protected void logVerfication(VerificationResult result, VerificationProperty hash, VerificationProperty token, boolean writeAll) {

        final HashSet<VerificationProperty> logEntries = new HashSet<VerificationProperty>();

        // TYPE_RECEIPT
        final VerificationResult typeRes = result.getSubResult(VerificationID.TYPE_OF_RECEIPT);
        // Three cases: a PASS type sub-result logs its TYPE_RECEIPT output, a missing one logs
        // Placeholder.NULL, and a present but non-PASS one adds no type entry at all.
        if (typeRes != null) {
            if (typeRes.getVerificationState() == VerificationState.PASS) {
                final VerificationProperty typeOfReceipt = typeRes
                        .getOutputData(VerificationInputOutput.TYPE_RECEIPT);
                logEntries.add(typeOfReceipt);
            }
        } else {
            // could not verify receipt type
            logEntries.add(new VerificationProperty(VerificationInputOutput.TYPE_RECEIPT, Placeholder.NULL.name()));
        }

        logEntries.add(hash);

        logEntries.add(token);

        // FULL_RESULT
        final String jsonFull = RKObjectMapper.stringify(result);
        logEntries.add(new VerificationProperty(VerificationInputOutput.RESULT_FULL, jsonFull));

        // HIGH_LEVEL_VERIFICATION_RESULT
        logEntries.add(new VerificationProperty(VerificationInputOutput.VERFICATION_HIGH_LEVEL_STATE, result.getVerificationState()));

        logVerificationToDb(result, writeAll, logEntries);

    }

    /**
     * Subclasses decide where and how the collected entries are stored; writeAll is passed through
     * unchanged from the caller.
     */
    protected abstract void logVerificationToDb(VerificationResult result, boolean writeAll, final HashSet<VerificationProperty> logEntries);

    /**
     * Wraps the AES key from the cashbox lookup in a query, prepared through
     * AesKeyPresenceModule's own prepareInput. Any non-PASS state logs and throws
     * CashBoxNotFoundException instead of InternalErrorException.
     */
    protected void checkCashboxExists(VerificationResult overallResult,
            VerificationResult callCashBoxResult, VerificationProperty hash, VerificationProperty token)
            throws CashBoxNotFoundException {
        
        /**
         * cashbox existence verification
         */
        final String aesKey = getAesKey(callCashBoxResult);
        final VerificationResult checkCashBoxExistsQuery = new VerificationResult();
        checkCashBoxExistsQuery.addInput(new VerificationProperty(VerificationInputOutput.AESKEY, aesKey));
        final VerificationResult checkCashBoxExistsInput = cashBoxExistsModule.prepareInput(checkCashBoxExistsQuery);

        final VerificationResult cashboxExists = cashBoxExistsModule.verifySingle(checkCashBoxExistsInput);
        overallResult.addVerificationResult(cashboxExists);
        if (cashboxExists.getVerificationState() != VerificationState.PASS) {
            logVerfication(overallResult, hash, token, false);
            throw new CashBoxNotFoundException();
        }

    }

}
