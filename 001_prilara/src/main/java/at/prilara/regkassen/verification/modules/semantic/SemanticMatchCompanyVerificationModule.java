/*
 * Compares the company SID read from the receipt with the SID the user supplied, and passes only
 * on an exact match; any other case fails.
 */
package at.prilara.regkassen.verification.modules.semantic;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * checks the SID of the receipt against the SID given by the user
 */
@VerificationModule(verificationID = VerificationID.MATCH_COMPANY, inputProperties = {
    VerificationInputOutput.SID_FROM_USER, VerificationInputOutput.SID }, version = 1)
public class SemanticMatchCompanyVerificationModule extends BaseVerificationModule{

    @Override
    protected VerificationResult doVerify(VerificationResult result) {
        String sid = result.getInputData(VerificationInputOutput.SID).getValue();
        String sid_user = result.getInputData(VerificationInputOutput.SID_FROM_USER).getValue();
        
        // A missing value on either side fails the check directly, which also keeps equals below
        // from being called on null.
        if(sid == null || sid_user == null){
            result.setVerificationState(VerificationState.FAIL);
            return result;
        }
        
        // The comparison is exact and case-sensitive, so "ab" against "AB", or against "ab " with
        // a trailing space, fails.
        if(sid.equals(sid_user)){
            result.setVerificationState(VerificationState.PASS);
        }else{
            result.setVerificationState(VerificationState.FAIL);
        }
        return result;
    }

    
}
