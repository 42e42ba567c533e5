/*
 * Verifies a single receipt against the cash register database in a fixed sequence, each step
 * appending its sub-result to the incoming result and returning early on failure. A cached PASS
 * for the same SID and receipt hash ends the run at once. Otherwise a verification process is
 * registered to get a token and time of verification, which feed the pre-database checks and every
 * later database query. Values extracted by those checks select the SID, the cashbox AES key and
 * state and the signature device key and state, which DetailVerificationModule uses for the
 * cryptographic check. A passed start receipt may activate the cashbox, and most exits write the
 * outcome through logVerfication.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.common.dbinterface.RegkassenDB;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;
import at.prilara.regkassen.verification.modules.semantic.SemanticMatchCompanyVerificationModule;

import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

import org.bouncycastle.crypto.CryptoException;

/**
 * Hauptmodul für die DB abfragen
 *
 */
@VerificationModule(
        verificationID= VerificationID.RKSVDB,
        inputProperties = {
        VerificationInputOutput.RECEIPT,
        VerificationInputOutput.SID,
        VerificationInputOutput.AUTH_LEVEL,
        VerificationInputOutput.AUTH_CODE},version = 1
)
public class RKSVDBModule extends BaseVerificationModule {
    private static final Logger LOG = Logger.getLogger(BaseVerificationModule.class.getName());
    private final RegkassenDB db ;
    // Shared by every instance created afterwards; the constructor copies the current value, so a
    // later setDB call does not change existing instances.
    private static RegkassenDB staticDB =null;
    /**
     * sets the db module
     * @param db
     */
    public static void setDB(RegkassenDB db){
        staticDB = db;
    }

    // Throws NullPointerException when setDB has not been called yet, so no instance exists
    // without a database.
    public RKSVDBModule(){
        if (staticDB==null)
            throw new NullPointerException("NO DB MODULE SET!\nplease invoke RKSVDBModule.setDB()");
        this.db = staticDB;
    }
    @Override
    protected VerificationResult doVerify(VerificationResult originalResult) {
        // Preset to FAIL so each early return reports failure unless the cache hit or the end of
        // the chain sets PASS.
        originalResult.setVerificationState(VerificationState.FAIL);
        VerificationProperty hash;
        {
            String receipt = originalResult.getInputData(VerificationInputOutput.RECEIPT).getValue();
            try {
                // The receipt hash is the cache key together with the SID and is also written into
                // the log entry.
                hash= new VerificationProperty(
                        VerificationInputOutput.HASH,
                        CryptoUtil.hashData(receipt));
                {
                    VerificationResult input = new VerificationResult()
                            .addInput(originalResult.getInputData(VerificationInputOutput.SID))
                            .addInput(hash);
                    // A cached PASS is attached with its own sub-results cleared, so only its
                    // top-level outcome is shown; any other cached state falls through to a full
                    // verification.
                    VerificationResult result = db.getCachedVerificationResult(input);
					if (result.getVerificationState() == VerificationState.PASS){
						result.clearVerificationResults();
                        originalResult.setVerificationState(VerificationState.PASS);
						originalResult.addVerificationResult(result);
                        return originalResult;
                    }
				}
			} catch (CryptoException e) {
				// Hashing failed, so a DBCALL_CHECK_CACHED_RESULT failure is attached and nothing
				// is logged, since there is no hash to log.
				VerificationResult failResult = new VerificationResult();
                failResult.setVerificationId(VerificationID.DBCALL_CHECK_CACHED_RESULT);
                failResult.setVerificationState(VerificationState.FAIL);
                originalResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
                originalResult.addVerificationResult(failResult);
                return originalResult;
            }
        }

		// Registration returns the token and time of verification that tie all later database
		// calls and the log entry to this run.
		VerificationResult result = db.registerVerificationProcess(originalResult);

		{
			originalResult.addVerificationResult(result);
			if (result.getVerificationState() != VerificationState.PASS) {
                originalResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
				return originalResult;
			}
		}

		VerificationProperty timeOfVerification = result.getOutputData(VerificationInputOutput.TIMEOFVERIFICATION);
		VerificationProperty token = result.getOutputData(VerificationInputOutput.TOKEN);

        // Inputs for PreDbConstraintsCheckModule come from the original result, with the
        // registered time of verification added as DATE_LATEST, the upper bound of the receipt
        // time check.
        VerificationResult input = prepareInput(originalResult, PreDbConstraintsCheckModule.class);
        input.addInput(new VerificationProperty(VerificationInputOutput.DATE_LATEST,
                timeOfVerification.getValue()));
        BaseVerificationModule preDbConstraintsCheck = new PreDbConstraintsCheckModule();
        result = preDbConstraintsCheck.verifySingle(input);
        {
			originalResult.addVerificationResult(result);
			if (result.getVerificationState() != VerificationState.PASS) {
				// From here on failures are logged with loggedWithDB false, so the log result is
				// attached only if the write itself fails.
				logVerfication(originalResult,hash,token,false);
				return originalResult;
			}
		}

		//receipt verified - now lets interact with the db

		VerificationProperty zdaId;
		VerificationProperty systemType;
		VerificationProperty rkSuiteId;
		VerificationProperty certOrCompanyId;
		VerificationProperty cashboxId;
		VerificationProperty timeOfReceipt;
		{//read the values determined by the pre-db checks
			
			// ZDA id, system type and RK suite id come from the RKSUITE sub-result, the time of
			// receipt from FORMAT_CHECK_TIMEANDDATE, and the other two from the top-level outputs
			// of the pre-database check.
			zdaId = result.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.ZDA_ID);
			systemType = result.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.SYSTEM_TYPE);
			rkSuiteId = result.getSubResult(VerificationID.RKSUITE).getOutputData(VerificationInputOutput.RK_SUITE_ID);
			certOrCompanyId = result.getOutputData(VerificationInputOutput.CERTIFICATE_SERIAL_NUMBER_OR_COMPANYID_AND_KEYID);
			cashboxId = result.getOutputData(VerificationInputOutput.CASHBOX_ID);
			timeOfReceipt = result.getSubResult(VerificationID.FORMAT_CHECK_TIMEANDDATE).getOutputData(VerificationInputOutput.TIMEOFRECEIPT);
		}


		VerificationResult sidResult;
		{
			//SID zuweisen
			HashSet<VerificationProperty> separatedProps = new HashSet<VerificationProperty>();
			separatedProps.add(zdaId);
			separatedProps.add(token);
			separatedProps.add(certOrCompanyId);
			separatedProps.add(originalResult.getInputData(VerificationInputOutput.RECEIPT));
			// The database resolves the SID from the ZDA id, the certificate or company id and the
			// receipt, within this run's token.
			sidResult = db.getSID(prepareInput(separatedProps));
			originalResult.addVerificationResult(sidResult);
			if (sidResult.getVerificationState() != VerificationState.PASS) {
				originalResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
				logVerfication(originalResult,hash,token,false);
				return originalResult;
			}
		}

		//check that the SID from the db matches the SID given by the user
		VerificationProperty sid, userSid;
		{
			// The database SID and the caller's SID are compared by
			// SemanticMatchCompanyVerificationModule; only FAIL stops here, so any other state
			// continues.
			sid= sidResult.getOutputData(VerificationInputOutput.SID);
			{
				userSid= new VerificationProperty(VerificationInputOutput.SID_FROM_USER,
                        originalResult.getInputData(VerificationInputOutput.SID).getValue());
			}
			{

				HashSet<VerificationProperty> separatedProps = new HashSet<VerificationProperty>();
				separatedProps.add(sid);
				separatedProps.add(userSid);
				result = new SemanticMatchCompanyVerificationModule().verifySingle(prepareInput(separatedProps));
				originalResult.addVerificationResult(result);
				if (result.getVerificationState() == VerificationState.FAIL){
					logVerfication(originalResult,hash,token,false);
					return originalResult;
				}
			}
		}

		VerificationResult cashboxStates;
		{
			//aesKeys and state
			HashSet<VerificationProperty> separatedProps = new HashSet<>();
			separatedProps.add(originalResult.getInputData(VerificationInputOutput.SID));
			separatedProps.add(token);
			separatedProps.add(timeOfReceipt);
			separatedProps.add(timeOfVerification);
			separatedProps.add(cashboxId);
			// Loads the AES keys and cashbox states at both the time of receipt and the time of
			// verification for the caller's SID, plus the CAN_ACTIVATE flag read below.
			cashboxStates = db.getCashboxStatesAndKeys(prepareInput(separatedProps));
			originalResult.addVerificationResult(cashboxStates);
			if (cashboxStates.getVerificationState() == VerificationState.FAIL) {
				logVerfication(originalResult,hash,token,false);
				return originalResult;
			}
		}
		BaseVerificationModule  detailVerifier;
		{
			HashSet<VerificationProperty> separatedProps = new HashSet<VerificationProperty>();
			//signature device key and state
			separatedProps.add(zdaId);
			separatedProps.add(token);
			separatedProps.add(certOrCompanyId);
			separatedProps.add(timeOfReceipt);
			separatedProps.add(timeOfVerification);
			// Loads the certificate or public key and the signature device states at both times,
			// selected by ZDA id and certificate or company id.
			result = db.getSigDeviceStatesAndKey(prepareInput(separatedProps));
			originalResult.addVerificationResult(result);
			if (result.getVerificationState() == VerificationState.FAIL){
                originalResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
				logVerfication(originalResult,hash,token,false);
				return originalResult;
			}
			// A stored key equal to the NULL placeholder name leaves nothing to check the
			// signature with, so the run ends with an internal error.
			if (Placeholder.NULL.name().equals(result.getOutputData(VerificationInputOutput.CERIFICATE_OR_PUBKEY).getValue())){
                originalResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
                result.setVerificationState(VerificationState.FAIL);
                return originalResult;
			}
			detailVerifier=new DetailVerificationModule();
		}
		//prepare data for detaildata lookup
		VerificationProperty usingCashboxKeyFromTov;
		VerificationProperty state;
		String aesKey;
		VerificationProperty  certOrPubKey,stateSigDeviceTOR,stateSigDeviceTOV;

		{
			// Starts from the SID result's inputs prepared for DetailVerificationModule, then adds
			// the receipt and the keys and states collected above.
			input = prepareInput(sidResult,DetailVerificationModule.class);
			input.addInput(originalResult.getInputData(VerificationInputOutput.RECEIPT));

			usingCashboxKeyFromTov = cashboxStates.getOutputData(
					VerificationInputOutput.CAN_ACTIVATE
			);

			// Example: CAN_ACTIVATE "true" (or "TRUE", since parseBoolean ignores case) picks
			// AESKEY_STATE_TIMEOFVERIFICATION and STATE_CASHBOX_TIMEOFVERIFICATION; any other
			// value, null included, picks the time-of-receipt pair.
			boolean usingKeyFromToV = Boolean.parseBoolean(usingCashboxKeyFromTov.getValue());

			aesKey = cashboxStates.getOutputData(
					usingKeyFromToV ? VerificationInputOutput.AESKEY_STATE_TIMEOFVERIFICATION : VerificationInputOutput.AESKEY_TIMEOFRECEIPT
			).getValue();

			state = cashboxStates.getOutputData(
					usingKeyFromToV ? VerificationInputOutput.STATE_CASHBOX_TIMEOFVERIFICATION : VerificationInputOutput.STATE_CASHBOX_TIMEOFRECEIPT
			);

			certOrPubKey= result.getOutputData(
					VerificationInputOutput.CERIFICATE_OR_PUBKEY
			);
			stateSigDeviceTOR = result.getOutputData(
					VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT
			);
			stateSigDeviceTOV = result.getOutputData(
					VerificationInputOutput.STATE_SIGDEVICE_TIMEOFVERIFICATION
			);

			input.addInput(new VerificationProperty(VerificationInputOutput.AESKEY, aesKey));
			// Both cashbox state inputs carry the one selected state, whichever time it was taken
			// from.
			input.addInput(new VerificationProperty(VerificationInputOutput.STATE_CASHBOX_TIMEOFRECEIPT, state.getValue()));
			input.addInput(new VerificationProperty(VerificationInputOutput.STATE_CASHBOX_TIMEOFVERIFICATION, state.getValue()));
			input.addInput(new VerificationProperty(VerificationInputOutput.USING_CASHBOX_KEY_FROM_TIMEOFVERIFICATION, Boolean.toString(usingKeyFromToV)));
			input.addInput(stateSigDeviceTOR);
			input.addInput(stateSigDeviceTOV);
			input.addInput(certOrPubKey);
			input.addInput(systemType);
			input.addInput(rkSuiteId);
			input.addInput(timeOfReceipt);
			input.addInput(usingCashboxKeyFromTov);

			result = detailVerifier.verifySingle(input);
			originalResult.addVerificationResult(result);
			if (result.getVerificationState() != VerificationState.PASS) {
				originalResult.setVerificationState(VerificationState.FAIL);
				logVerfication(originalResult,hash,token,false);
				return originalResult;
			}
		}
		// PASS is set before activation so the activation condition and the final log see a
		// passing result; a failed activation turns it back to FAIL.
		originalResult.setVerificationState(VerificationState.PASS);
		{
			VerificationResult startResult = null;
			// Activation runs only when the time-of-verification key was used and a
			// TYPE_OF_RECEIPT_START sub-result exists and passed.
			if ( Boolean.parseBoolean(usingCashboxKeyFromTov.getValue()) == true && originalResult.getVerificationState() == VerificationState.PASS
					&& (startResult = originalResult.getSubResult(VerificationID.TYPE_OF_RECEIPT_START)) != null
					&& startResult.getVerificationState() == VerificationState.PASS){

				input = new VerificationResult();
				input .addInput(sid)
						.addInput(cashboxId)
						.addInput(timeOfReceipt);
				result = db.activateCashbox(input);
				originalResult.addVerificationResult(result);
				if (result.getVerificationState() != VerificationState.PASS)
					originalResult.setVerificationState(VerificationState.FAIL);

			}
		}

		// The success path logs with loggedWithDB true, so the log result is attached to the
		// output.
		logVerfication(originalResult,hash,token,true);
		return originalResult;

	}

	public RegkassenDB getDb() {
		return db;
	}

    // Writes one log entry per run with the receipt type, hash, token, the serialised result and
    // its top-level state. The receipt type is the NULL placeholder when there is no
    // TYPE_OF_RECEIPT sub-result and is left out when that sub-result did not pass. A failed write
    // forces FAIL with an internal error whatever loggedWithDB says.
    private void logVerfication(VerificationResult mainResult, VerificationProperty hash, VerificationProperty token, boolean loggedWithDB) {
		HashSet<VerificationProperty> separatedProps = new HashSet<VerificationProperty>();
		VerificationResult typeOfReceiptRes;
		if ((typeOfReceiptRes = mainResult.getSubResult(VerificationID.TYPE_OF_RECEIPT)) != null){
			if (typeOfReceiptRes.getVerificationState() == VerificationState.PASS)
				separatedProps.add(typeOfReceiptRes.getOutputData(VerificationInputOutput.TYPE_RECEIPT));
		}
		else {
			separatedProps.add(new VerificationProperty(VerificationInputOutput.TYPE_RECEIPT, Placeholder.NULL.name()));
		}
		separatedProps.add(hash);
		separatedProps.add(token);
		// Serialised before the write, so the stored result never contains the log step's own
		// outcome.
		separatedProps.add(new VerificationProperty(VerificationInputOutput.RESULT_FULL, RKObjectMapper.stringify(mainResult)));
		separatedProps.add(new VerificationProperty(VerificationInputOutput.VERFICATION_HIGH_LEVEL_STATE,
         mainResult.getVerificationState()));
		VerificationResult result = db.logVerificationResult(prepareInput(separatedProps));
		if (result.getVerificationState() != VerificationState.PASS){
			mainResult.setVerificationState(VerificationState.FAIL);
			mainResult.addVerificationResult(result);
                        mainResult.setDetailedMessage(I18nDetailedMessageID.FAIL_INTERNAL);
			return;
		}
		if (loggedWithDB)
			mainResult.addVerificationResult(result);
	}
	
}
