/*
 * Interprets a cash-box-side verification with cash-box message IDs and a finer breakdown of state
 * failures by cash box and signature device state. afterVerify picks one detailed message and
 * hands the result to clean, which whitelists it and then calls postprocess. postprocess depends
 * on removeResultsWithStatePass. With the flag set, a passed result loses all sub-results, and in
 * a failed one passed branches are dropped. The database-call sub-results are then removed from
 * whatever remains.
 */
package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.CashBoxState;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.SigDeviceState;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import java.util.HashSet;
import java.util.Set;

@VerificationModule(
        verificationID  = VerificationID.VERIFICATION_FROM_CASHBOX,
        version         = 1,
        inputProperties = {
                VerificationInputOutput.RECEIPT,
                VerificationInputOutput.SID,
                VerificationInputOutput.AUTH_CODE,
                VerificationInputOutput.AUTH_LEVEL
        }
)
public
class CashBoxEntryPoint extends AbstractEntryPoint
{

  // Defaults to true. When false, postprocess keeps passed sub-results and strips only the
  // database-call ones.
  protected boolean removeResultsWithStatePass = true;

  public boolean isRemoveResultsWithStatePass()
  {
    return removeResultsWithStatePass;
  }

  public void setRemoveResultsWithStatePass( boolean removeResultsWithStatePass )
  {
    this.removeResultsWithStatePass = removeResultsWithStatePass;
  }

  @Override
  public VerificationResult afterVerify( VerificationResult in )
  {
    if( in.getVerificationState() == VerificationState.PASS )
    {
      if( in.getSubResult( VerificationID.DBCALL_CHECK_CACHED_RESULT ) != null )
      {
        in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_PREVIOUSLY_VERIFIED_OK_CASHBOX );
        return clean( in );
      }
      if( in.getSubResult( VerificationID.TYPE_OF_RECEIPT_START ).getVerificationState() == VerificationState.PASS )
      {
        in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_START_OK_CASHBOX );
        return clean( in );
      }
      in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_OK_CASHBOX );
      return clean( in );
    }
    VerificationResult vr;
    if( ( vr = in.getSubResult( VerificationID.DBCALL_CHECK_CACHED_RESULT ) ) != null )
    {
      if( vr.getVerificationState() == VerificationState.FAIL )
      {
        return failInternal( in );
      }
    }
    // If the registration lookup is absent or failed, the result ends in FAIL_INTERNAL_CASHBOX,
    // just like a failed lookup call.
    if( ( vr = in.getSubResult( VerificationID.DBCALL_VERIFICATION_REGISTERED ) ) != null )
    {
      if( vr.getVerificationState() != VerificationState.FAIL )
      {
        if( ( vr = in.getSubResult( VerificationID.TIMEOFRECEIPT_WITHIN_PERIOD ) ) != null )
        {
          if( vr.getVerificationState() == VerificationState.FAIL )
          {
            in.setDetailedMessage( I18nDetailedMessageID.TIME_OUT_OF_RANGE_CASHBOX );
            return clean( in );
          }
        }
        vr = in.getSubResult( VerificationID.CONSTRAINTS_PRE_DB );
        if( vr.getVerificationState() == VerificationState.FAIL )
        {
          // Unlike the app entry point, a failed constraint check gets
          // FAIL_CONTRAINTS_CASHBOX_VENDOR instead of the generic message.
          in.setDetailedMessage( I18nDetailedMessageID.FAIL_CONTRAINTS_CASHBOX_VENDOR );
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
          in.setDetailedMessage( I18nDetailedMessageID.MISMATCH_COMPANY_CASHBOX );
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
        // Both state sub-results are fetched up front and dereferenced below without null tests.
        // They must therefore exist whenever STATE_CONSOLIDATED failed.
        VerificationResult sigDeviceStateResult = in.getSubResult( VerificationID.STATE_SIGDEVICE );
        VerificationResult cashboxStateResult = in.getSubResult( VerificationID.STATE_CASHBOX );
        if( ( vr = in.getSubResult( VerificationID.STATE_CONSOLIDATED ) ) != null )
        {
          if( vr.getVerificationState() == VerificationState.FAIL )
          {
            if( in.getSubResult( VerificationID.TYPE_OF_RECEIPT_START ).getVerificationState() == VerificationState.PASS )
            {
              // For start receipts, both states failing gives DOUBLE_FAIL. A failure of only the
              // cash box is split by its data. Otherwise the signature device message is used.
              if( cashboxStateResult.getVerificationState() == VerificationState.FAIL && sigDeviceStateResult.getVerificationState() == VerificationState.FAIL )
              {
                in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_START_CASHBOX_DOUBLE_FAIL );
                return clean( in );
              }
              if( cashboxStateResult.getVerificationState() == VerificationState.FAIL )
              {
                // If CASHBOX_STATE_OK is true on a failed cash box check, the message is
                // STATE_FAIL. Otherwise a false CAN_ACTIVATE gives CYCLE_FAIL. When CAN_ACTIVATE
                // is true, no message is set here, and the result keeps whatever detailed message
                // it already had.
                if( Boolean.parseBoolean( cashboxStateResult.getOutputData( VerificationInputOutput.CASHBOX_STATE_OK ).getValue() ) )
                {
                  in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_START_CASHBOX_STATE_FAIL );
                  return clean( in );
                }
                if( !Boolean.parseBoolean( cashboxStateResult.getInputData( VerificationInputOutput.CAN_ACTIVATE ).getValue() ) )
                {
                  in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_START_CASHBOX_CYCLE_FAIL );
                }
              }
              else
              {
                in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_START_SIDGEV_STATE_FAIL );
              }
              // Every start-receipt path returns here and never reaches FAIL_GENERIC_CASHBOX.
              return clean( in );
            }

            // These states are read only for receipts that are not start receipts. valueOf throws
            // IllegalArgumentException when the stored string is not a constant name, and nothing
            // here catches it.
            SigDeviceState sigDeviceState = SigDeviceState.valueOf( sigDeviceStateResult.getInputData( VerificationInputOutput.STATE_SIGDEVICE_TIMEOFRECEIPT).getValue() );
            boolean mandatorySigned = Boolean.parseBoolean( sigDeviceStateResult.getInputData( VerificationInputOutput.RECEIPT_SIGNED ).getValue() );
            CashBoxState cashboxState = CashBoxState.valueOf( cashboxStateResult.getInputData( VerificationInputOutput.STATE_CASHBOX_TIMEOFRECEIPT ).getValue() );

            // Cash box failure takes precedence over device state. For example, a failed cash box
            // in AKTIVIERT gives RECEIPT_GENERIC_CASHBOX_STATE_AKT whatever the device state is.
            if( cashboxStateResult.getVerificationState() == VerificationState.FAIL )
            {
              switch( cashboxState )
              {
                case NICHT_REGISTRIERT:
                  in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_GENERIC_CASHBOX_STATE_NR );
                  break;
                case AUSSER_BETRIEB_GENOMMEN:
                  in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_GENERIC_CASHBOX_STATE_AB );
                  break;
                case REGISTRIERT:
                  in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_GENERIC_CASHBOX_STATE_REG );
                  break;
                case AKTIVIERT:
                  in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_GENERIC_CASHBOX_STATE_AKT );
                  break;
                case AUSGEFALLEN:
                  in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_GENERIC_CASHBOX_STATE_AUS );
                  break;
                default:
                  break;
              }
              return clean( in );
            }
            else
            {
              // Only three device states set a message here. Any other state leaves the current
              // message unchanged.
              switch( sigDeviceState )
              {
                case NICHT_REGISTRIERT:
                  in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_GENERIC_SIDGEV_STATE_NR );
                  break;
                case AUSSER_BETRIEB_GENOMMEN:
                  in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_GENERIC_SIDGEV_STATE_AB );
                  break;
                case AUSGEFALLEN:
                  if( mandatorySigned )
                  {
                    in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_GENERIC_SIDGEV_STATE_AUS_SIGNED );
                  }
                  else
                  {
                    in.setDetailedMessage( I18nDetailedMessageID.RECEIPT_GENERIC_SIDGEV_STATE_AUS );
                  }
                  break;
                default:
                  break;

              }
              // The device message is kept only when TYPE_OF_RECEIPT_NULL passed and the receipt
              // was signed. For example, AUSGEFALLEN with RECEIPT_SIGNED true returns AUS_SIGNED.
              // The same case with RECEIPT_SIGNED false is overwritten below with
              // FAIL_GENERIC_CASHBOX.
              if( in.getSubResult( VerificationID.TYPE_OF_RECEIPT_NULL ).getVerificationState() == VerificationState.PASS )
              {
                if( mandatorySigned )
                {
                  return clean( in );
                }
              }
            }
          }
        }
        // Reached when registration passed but no check above produced a returned message.
        in.setDetailedMessage( I18nDetailedMessageID.FAIL_GENERIC_CASHBOX );
        return clean( in );
      }
    }
    return failInternal( in );
  }

  public
  VerificationResult postprocess( final VerificationResult in )
  {
    // A passed result with pruning on keeps only its top-level fields.
    if(in.getVerificationState() == VerificationState.PASS && removeResultsWithStatePass )
    {
      in.clearVerificationResults();
      return in;
    }

    if(removeResultsWithStatePass)
    {
      removePassed(in);
    }

    // These IDs are stripped at any depth, even when removeResultsWithStatePass is false.
    Set<VerificationID> removeIds = new HashSet<>();
    removeIds.add(VerificationID.DBCALL_ACTIVATE_CASHBOX);
    removeIds.add(VerificationID.DBCALL_CASHBOX);
    removeIds.add(VerificationID.DBCALL_CHECK_CACHED_RESULT);
    removeIds.add(VerificationID.DBCALL_LOG_VERIFICATION_RESULT);
    removeIds.add(VerificationID.DBCALL_SID);
    removeIds.add(VerificationID.DBCALL_SIGDEVICE);
    removeIds.add(VerificationID.DBCALL_VERIFICATION_REGISTERED);

    removeSubResults(in, removeIds);

    return in;
  }


  private
  VerificationResult failInternal( VerificationResult in )
  {
    in.setDetailedMessage( I18nDetailedMessageID.FAIL_INTERNAL_CASHBOX );
    return clean( in );
  }

  private
  VerificationResult clean(VerificationResult in)
  {
    // Unlike the app entry point, sub-results are not cleared here. Whitelisting runs first, and
    // postprocess then decides what to prune.
    Whitelist.whitelist( in, new HashSet<>(), new HashSet<>() );
    return postprocess( in );
  }
}
