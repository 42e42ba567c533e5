package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationInput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.RKSVDBModule;

import java.util.LinkedList;
import java.util.List;

public abstract class
        AbstractEntryPoint extends BaseVerificationModule
{
    /**
     * Recursively drops every sub-result in state PASS. Non-passing ones are kept and their own
     * children are pruned. It iterates over a copy so that removal does not affect the loop.
     */
    protected static void removePassed( final VerificationResult in )
    {
        final List<VerificationResult> vrList = new LinkedList<>(in.getVerificationResultList());
        for(final VerificationResult vr : vrList)
        {
            if(vr.getVerificationState() == VerificationState.PASS)
            {
                in.removeSubResult(vr);
                continue;
            }
            removePassed(vr);
        }
    }

    /**
     * Sets the metadata and post-processes the given result without running the verification.
     */
    public VerificationResult transform( VerificationResult in )
    {
        setMedatada( in );
        
        return afterVerify( in );
    }

    @Override
    protected
    VerificationResult doVerify( final VerificationResult in )
    {
        // The whole check runs in a fresh RKSVDBModule. Its result, not the input, is returned,
        // relabelled with this entry point's ID.
        RKSVDBModule rvmodule = new RKSVDBModule();

        VerificationInput vi = prepareInput( in );

        VerificationResult rReturn = rvmodule.verifySingle( vi );

        rReturn.setVerificationId( getVerificationID( this.getClass() ) );

        return rReturn;
    }
}
