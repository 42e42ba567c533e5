/*
 * Checks that the receipt's machine-code string is between 100 and 1000 characters long. The
 * verdict is set on the passed result, which is returned. There is no exception handling, so a
 * null value throws out of doVerify.
 */
package at.prilara.regkassen.verification.modules.basic;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

/**
 * Verifies length of the machine code representation of a RKSV compliant Receipt
 */
@VerificationModule(inputProperties = {VerificationInputOutput.RECEIPT }, verificationID = VerificationID.BASICCONSTRAINTS_RECEIPT_LENGTH, version = 1)
public class BaseReceiptLengthVerificationModule extends BaseVerificationModule
{

  @Override
  protected VerificationResult doVerify(VerificationResult par)
  {
    VerificationProperty property = par.getInputData(VerificationInputOutput.RECEIPT);
    String qrCodeRepresentation = property.getValue();
    // Both bounds are inclusive: lengths 100 and 1000 pass, 99 and 1001 fail. The length counts
    // UTF-16 code units, not bytes.
    if(qrCodeRepresentation.length() < 100 || qrCodeRepresentation.length() > 1000) {
      par.setVerificationState(VerificationState.FAIL);
    } else {
      par.setVerificationState(VerificationState.PASS);
    }
    return par;
  }

}
