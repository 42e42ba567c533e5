/*
 * Checks that the receipt's machine-code string splits on underscores into exactly 14 fields. The
 * result is recorded as PASS or FAIL on the passed result object, which is returned.
 */
package at.prilara.regkassen.verification.modules.basic;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

/**
 * Verifies the number of elements of a RKSV compliant Receipt
 */
@VerificationModule(verificationID = VerificationID.BASICCONSTRAINTS_NUMBER_OF_ELEMENTS, version = 1, inputProperties = { VerificationInputOutput.RECEIPT })
public class BaseNumberOfElementsVerificationModule extends BaseVerificationModule
{

  public BaseNumberOfElementsVerificationModule()
  {
    super();
  }

  @Override
  public VerificationResult doVerify(VerificationResult par)
  {
    VerificationProperty prop = par.getInputData(VerificationInputOutput.RECEIPT);
    String receipt = prop.getValue();

    String[] elements = null;
    try
    {
      // String.split drops trailing empty fields, so "A_B_" yields 2 elements, not 3. A leading
      // underscore still yields an empty first element.
      elements = receipt.split("_");
      // Any count other than exactly 14 fails. For example, 13 or 15 fields fail.
      if (elements.length != 14)
      {
        par.setVerificationState(VerificationState.FAIL);
      }
      else
      {
        par.setVerificationState(VerificationState.PASS);
      }

    }
    catch (Throwable t)
    {
      // A null receipt value throws a NullPointerException at the split and ends here as FAIL,
      // with the stack trace stored as text.
      par.setVerificationState(VerificationState.FAIL);
      par.setStackTrace(Throwables.getStackTraceAsString(t));
    }

    return par;
  }

}
