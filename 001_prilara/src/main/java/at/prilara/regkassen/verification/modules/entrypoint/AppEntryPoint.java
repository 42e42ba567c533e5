/*
 * Turns the finished result of an app-side verification into one detailed message. afterVerify
 * handles PASS first, separating cached, start and ordinary receipts. It then walks the failed
 * sub-results in a fixed order and stops at the first one that explains the failure. Every branch
 * ends in clean.
 */
package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import java.util.HashSet;

@VerificationModule(
        verificationID  = VerificationID.VERIFICATION_FROM_APP,
        version         = 1,
        inputProperties = {
                VerificationInputOutput.RECEIPT,
                VerificationInputOutput.SID,
                VerificationInputOutput.AUTH_CODE,
                VerificationInputOutput.AUTH_LEVEL
        }
)
public
class AppEntryPoint extends AbstractEntryPoint
{
  @Override
  public VerificationResult afterVerify( VerificationResult in )
  {
    if( in.getVerificationState() == VerificationState.PASS )
    {
      // A present cached-result sub-result is tested before the start-receipt case, so a cached
      // start receipt gets the previously-verified message.
      if( in.getSubResult( VerificationID.DBCALL_CHECK_CACHED_RESULT ) != null )
      {
        in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_PREVIOUSLY_VERIFIED_OK );
        return clean( in );
      }
      // This sub-result is dereferenced without a null test, so a passed result must contain it.
      if( in.getSubResult( VerificationID.TYPE_OF_RECEIPT_START ).getVerificationState() == VerificationState.PASS )
      {
        in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_START_OK );
        return clean( in );
      }
      in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_OK );
      return clean( in );
    }

    VerificationResult vr;

    // A failed cache lookup is reported as internal, whatever the later sub-results say.
    if( ( vr = in.getSubResult( VerificationID.DBCALL_CHECK_CACHED_RESULT ) ) != null )
    {
      if( vr.getVerificationState() == VerificationState.FAIL )
      {
        return failInternal( in );
      }
    }

    // Specific reasons are examined only when the registration lookup exists and did not fail.
    // Otherwise, including when it is absent, the result ends in FAIL_INTERNAL.
    if( ( vr = in.getSubResult( VerificationID.DBCALL_VERIFICATION_REGISTERED ) ) != null )
    {
      if( vr.getVerificationState() != VerificationState.FAIL )
      {
        if( ( vr = in.getSubResult( VerificationID.TIMEOFRECEIPT_WITHIN_PERIOD ) ) != null )
        {
          if( vr.getVerificationState() == VerificationState.FAIL )
          {
            in.setDetailedMessage( I18nDetailedMessageID.TIME_OUT_OF_RANGE );
            return clean( in );
          }
        }
        // From here the order decides which message wins: constraints, SID lookup, company match,
        // cash box and device lookups, logging, then consolidated state. The unguarded sub-results
        // must be present once registration passed.
        vr = in.getSubResult( VerificationID.CONSTRAINTS_PRE_DB );
        if( vr.getVerificationState() == VerificationState.FAIL )
        {
          in.setDetailedMessage( I18nDetailedMessageID.FAIL_GENERIC );
          return clean( in );
        }
        vr = in.getSubResult( VerificationID.DBCALL_SID );
        if( vr.getVerificationState() == VerificationState.FAIL )
        {
          return failInternal( in );
        }
        vr = in.getSubResult( VerificationID.MATCH_COMPANY );
        if( vr.getVerificationState() == VerificationState.FAIL )
        {
          in.setDetailedMessage( I18nDetailedMessageID.MISMATCH_COMPANY );
          return clean( in );
        }
        vr = in.getSubResult( VerificationID.DBCALL_CASHBOX );
        if( vr.getVerificationState() == VerificationState.FAIL )
        {
          return failInternal( in );
        }
        vr = in.getSubResult( VerificationID.DBCALL_SIGDEVICE );
        if( vr.getVerificationState() == VerificationState.FAIL )
        {
          return failInternal( in );
        }
        if( ( vr = in.getSubResult( VerificationID.DBCALL_LOG_VERIFICATION_RESULT ) ) != null )
        {
          if( vr.getVerificationState() == VerificationState.FAIL )
          {
            return failInternal( in );
          }
        }
        if( ( vr = in.getSubResult( VerificationID.STATE_CONSOLIDATED ) ) != null )
        {
          if( vr.getVerificationState() == VerificationState.FAIL )
          {
            // A consolidated state failure gets its own message only for start receipts. Other
            // receipts fall through to FAIL_GENERIC.
            if( in.getSubResult( VerificationID.TYPE_OF_RECEIPT_START ).getVerificationState() == VerificationState.PASS )
            {
              in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_START_STATE_FAIL );
              return clean( in );
            }
          }
        }
        in.setDetailedMessage( I18nDetailedMessageID.FAIL_GENERIC );
        return clean( in );
      }
    }
    return failInternal( in );
  }

  private
  VerificationResult failInternal( VerificationResult in )
  {
    in.setDetailedMessage( I18nDetailedMessageID.FAIL_INTERNAL );
    return clean( in );
  }

  private
  VerificationResult clean( VerificationResult in )
  {
    // Sub-results are cleared before whitelisting, so the returned result carries no sub-results.
    in.clearVerificationResults();
    Whitelist.whitelist( in, new HashSet<>(), new HashSet<>() );
    return in;
  }
}
