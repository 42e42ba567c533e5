package at.prilara.regkassen.verification.modules.basic;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import java.util.Date;

/**
 * Verifies if a timestamp in a RKSV compliant receipt is within a specific
 * timeframe (earliest - latest parameter)
 */
@VerificationModule(verificationID = VerificationID.TIMEOFRECEIPT_WITHIN_PERIOD, version = 1, inputProperties = {
    VerificationInputOutput.RECEIPT_DATE_AND_TIME, VerificationInputOutput.DATE_EARLIEST,
    VerificationInputOutput.DATE_LATEST })
public class SemanticTimeofReceiptVerificationModule extends BaseVerificationModule
{

  @Override
  protected VerificationResult doVerify(VerificationResult par)
  {
    // FAIL is the default, so any path that does not reach a PASS, including a parse error, stays
    // failed.
    par.setVerificationState(VerificationState.FAIL);
    try
    {
      // The receipt time and the earliest bound use the receipt date format, DATE_LATEST (the time
      // of verification) carries milliseconds; one unparsable value fails the whole check.
      Date receiptDate = DATE_FORMAT_RECEIPT.parseDateTime(par.getInputData(VerificationInputOutput.RECEIPT_DATE_AND_TIME).getValue()).toDate();
      Date earliestAllowed = DATE_FORMAT_RECEIPT.parseDateTime(par.getInputData(VerificationInputOutput.DATE_EARLIEST).getValue()).toDate();
      Date latestAllowed = DATE_FORMAT.parseDateTime(par.getInputData(VerificationInputOutput.DATE_LATEST).getValue()).toDate();
      //check if within given interval
      if(earliestAllowed.equals(receiptDate) || latestAllowed.equals(receiptDate)) {
        par.setVerificationState(VerificationState.PASS);
        return par;
      }
      // before and after are strict, hence the equality check above. If earliest lies after
      // latest, only an exact match with a bound passes.
      if(earliestAllowed.before(receiptDate) && latestAllowed.after(receiptDate)) {
        par.setVerificationState(VerificationState.PASS);
      }
    }
    catch (IllegalArgumentException e)
    {
      par.setStackTrace(Throwables.getStackTraceAsString(e));
      par.setVerificationState(VerificationState.FAIL);
    }

    return par;
  }

}
