/*
 * Compares the company SID supplied by the user with the registered SID. Both are read from the
 * inputs of the passed result, which gets PASS only when they are equal and is then returned.
 */
package at.prilara.regkassen.verification.modules.checks;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties =
                {
                        VerificationInputOutput.SID_FROM_USER,
                        VerificationInputOutput.SID
                },
        verificationID = VerificationID.MATCH_COMPANY,
        version = 1)
public final
class CompanySidMatchModule extends BaseVerificationModule
{
    @Override
    protected final VerificationResult doVerify(VerificationResult in )
    {
        final String sidRegistered = in.getInputData( VerificationInputOutput.SID).getValue();
        final String sidExternal = in.getInputData( VerificationInputOutput.SID_FROM_USER).getValue();
        // A null value on either side fails the check instead of throwing, so a missing input is
        // reported the same way as a mismatch.
        if( sidRegistered != null && sidExternal != null )
        {
            // The comparison is exact String equality, so case or whitespace differences fail. For
            // example, "ABC1" against "abc1" gives FAIL.
            if( sidRegistered.equals( sidExternal ) )
            {
                in.setVerificationState( VerificationState.PASS );
            }
            else
            {
                in.setVerificationState( VerificationState.FAIL );
            }
        }
        else
        {
            in.setVerificationState( VerificationState.FAIL );
        }
        return in;
    }

}
