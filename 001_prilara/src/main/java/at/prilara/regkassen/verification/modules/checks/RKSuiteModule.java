/*
 * Validates the RK string input and derives the suite identifier, ZDA id and system type from it.
 * A FormatRKStringVerificationModule checks the format first. Its result is attached as a
 * sub-result, and a non-PASS state ends the check with FAIL before any parsing. Supported strings
 * are then split into outputs. Any Throwable raised while parsing becomes FAIL, with the stack
 * trace kept on the result.
 */
package at.prilara.regkassen.verification.modules.checks;

import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.SystemType;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.format.fragments.FormatRKStringVerificationModule;

import com.google.common.base.Throwables;

@VerificationModule(
        inputProperties =
                {
                        VerificationInputOutput.RK_STRING
                },

        verificationID = VerificationID.RKSUITE,
        version = 1
)
public final class RKSuiteModule extends BaseVerificationModule
{

    // Created once per module instance and reused for every call.
    final private FormatRKStringVerificationModule verifier;

    public RKSuiteModule()
    {
        verifier = new FormatRKStringVerificationModule();
    }

    @Override
    public final VerificationResult doVerify(VerificationResult in)
    {
        VerificationResult input = verifier.prepareInput( in );

        // the precheck has to pass before the RK string is parsed
        VerificationResult vr = verifier.verifySingle( input );
        in.addVerificationResult( vr );
        if( vr.getVerificationState() != VerificationState.PASS )
        {
            in.setVerificationState( VerificationState.FAIL );
            // Returning here skips the RKSUITE_INVALID message set at the end, so a format failure
            // carries only the checker's sub-result.
            return in;
        }

        String rkString = in.getInputData( VerificationInputOutput.RK_STRING ).getValue();

        try
        {
            if( RKSuiteIdentifier.isSupported( rkString ) )
            {
                // Everything from index 5 to the end is parsed as one integer. For "ABCDE1",
                // typeCode is "1" and systemType is 1. A non-numeric remainder throws and is
                // caught below as FAIL.
                String typeCode = rkString.substring( 5 );
                int systemType = new Integer( typeCode );

                // The ZDA id is everything from index 3 onward, so it includes the type code. For
                // "ABCDE1" it is "DE1".
                String zdaID = rkString.substring( 3 );

                in.setVerificationState( VerificationState.PASS );
                in.addOutput( new VerificationProperty( VerificationInputOutput.RK_SUITE_ID, RKSuiteIdentifier.fromRKString( rkString ) ) );
                in.addOutput( new VerificationProperty( VerificationInputOutput.ZDA_ID, zdaID ) );

                // Only 0 maps to CLOSED. Both 1 and any other number map to OPEN.
                switch( systemType )
                {
                    case 0:
                    {
                        in.addOutput( new VerificationProperty( VerificationInputOutput.SYSTEM_TYPE, SystemType.CLOSED ) );
                        break;
                    }
                    case 1:
                    default:
                    {
                        in.addOutput( new VerificationProperty( VerificationInputOutput.SYSTEM_TYPE, SystemType.OPEN ) );
                        break;
                    }
                }
            }
            else
            {
                in.setVerificationState( VerificationState.FAIL );
            }
        }
        catch( Throwable t )
        {
            // Catching Throwable turns errors from the identifier lookup or the parsing into FAIL
            // rather than letting them propagate.
            in.setVerificationState( VerificationState.FAIL );
            in.setStackTrace( Throwables.getStackTraceAsString( t ) );
        }

        if( in.getVerificationState() == VerificationState.FAIL )
            in.setDetailedMessage( I18nDetailedMessageID.RKSUITE_INVALID );

        return in;
    }

}
