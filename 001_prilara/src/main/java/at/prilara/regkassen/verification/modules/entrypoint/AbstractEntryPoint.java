/*
 * Base for verification entry points. doVerify delegates the whole check to a fresh RKSVDBModule
 * and relabels its result with the ID of the concrete subclass. transform reapplies metadata and
 * the subclass's afterVerify to an existing result without verifying again. The two static helpers
 * prune a result tree recursively.
 */
package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.RKSVDBModule;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class
        AbstractEntryPoint extends BaseVerificationModule
{
    protected static void removePassed( final VerificationResult in )
    {
        // The loop walks a copy, so removing children from in does not alter the list being
        // iterated.
        final List<VerificationResult> vrList = new LinkedList<>(in.getVerificationResultList());
        for(final VerificationResult vr : vrList)
        {
            if(vr.getVerificationState() == VerificationState.PASS)
            {
                in.removeSubResult(vr);
                // A removed PASS child is not descended into, so its whole subtree goes with it.
                // Non-PASS children are pruned recursively.
                continue;
            }
            removePassed(vr);
        }
    }

    protected static void removeSubResults( final VerificationResult in, final Set<VerificationID> idsToRemove )
    {
        final List<VerificationResult> vrList = new LinkedList<>();
        vrList.addAll( in.getVerificationResultList() );
        for( final VerificationResult vr : vrList )
        {
            if( idsToRemove.contains( vr.getVerificationId() ) )
            {
                in.removeSubResult( vr );
                continue;
            }
            // Children whose ID is listed are dropped together with their subtree. All other
            // children are searched at the next depth.
            removeSubResults( vr, idsToRemove );
        }
    }

    /**
     * Sets the metadata and post-processes the given result without running the verification.
     */
    public VerificationResult transform( VerificationResult in )
    {
        setMetadata( in );
        
        return afterVerify( in );
    }

    @Override
    protected
    VerificationResult doVerify( final VerificationResult in )
    {
        RKSVDBModule rvmodule = new RKSVDBModule();

        VerificationResult vi = prepareInput( in );

        VerificationResult rReturn = rvmodule.verifySingle( vi );

        // The delegate's own ID is replaced with the ID looked up for the concrete subclass.
        rReturn.setVerificationId( getVerificationID( this.getClass() ) );

        return rReturn;
    }
}
