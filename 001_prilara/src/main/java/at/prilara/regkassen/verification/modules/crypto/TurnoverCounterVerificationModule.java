/*
 * Obtains the receipt's turnover counter. If the encrypted turnover field equals the TRA or STO
 * encoded value, it Base64-decodes that field and outputs the text. Otherwise it requires a known
 * suite and a provided AES key, and decrypts the field through CryptoUtil using the suite's hash
 * algorithm, the cashbox ID and the receipt identifier. The counter is output as a decimal string.
 * Each failure sets FAIL with a specific detailed message.
 */
package at.prilara.regkassen.verification.modules.crypto;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.TurnoverCounterType;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import java.io.UnsupportedEncodingException;

/**
 * Decrypts:
 * 
 * - the Base64 encoded turnover value of TRA and STO receipts
 * 
 * - encrypted turnover value
 */
@VerificationModule(inputProperties = { VerificationInputOutput.RECEIPT, 
    VerificationInputOutput.RK_SUITE_ID, VerificationInputOutput.AESKEY }, verificationID = VerificationID.CRYPTO_TURNOVER_COUNTER, version = 1)
public final class TurnoverCounterVerificationModule extends BaseVerificationModule
{

  @Override
  protected final VerificationResult doVerify(final VerificationResult par)
  {
    // Each return path below sets the state again explicitly.
    par.setVerificationState(VerificationState.PASS);
    
    VerificationProperty receiptInput = par.getInputData(VerificationInputOutput.RECEIPT);
    VerificationProperty aesKeyInput = par.getInputData(VerificationInputOutput.AESKEY);
    //get the encrypted turnover value
    String encryptedTurnoverValue = CashBoxUtils.getValueFromMachineCode(receiptInput.getValue(), MachineCodeValue.ENCRYPTED_TURN_OVER_VALUE);
    //TRA and STO receipts carry a Base64 encoded value instead of an encrypted one
    if (TurnoverCounterType.TRA.getEncodedValue().equals(encryptedTurnoverValue)
        || TurnoverCounterType.STO.getEncodedValue().equals(encryptedTurnoverValue))
    {
      try
      {
        // The value itself is the Base64 text, and its decoded bytes are output as UTF-8
        // text.
        byte[] value = CashBoxUtils.base64Decode(encryptedTurnoverValue, false);
        // This output is decoded text rather than a number, unlike the decryption path, which
        // outputs a long as decimal.
        par.addOutput(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE, new String(value, "UTF-8"));
        par.setVerificationState(VerificationState.PASS);
      }
      catch (UnsupportedEncodingException e)
      {
        // Only the charset failure is handled here, and it is reported as an undecodable counter.
        par.setVerificationState(VerificationState.FAIL);
        par.setDetailedMessage(I18nDetailedMessageID.TURNOVER_COUNTER_UNDECODABLE);
        par.setStackTrace(Throwables.getStackTraceAsString(e));
      }
      return par;
    }
    
    // The suite and key are read only after the TRA/STO branch, so those receipts pass even with
    // an unknown suite or a missing AES key.
    String rkSuiteValue = par.getInputData(VerificationInputOutput.RK_SUITE_ID).getValue();
    RKSuiteIdentifier rkSuite;
    try
    {
      // An unknown or null suite name throws and ends as RKSUITE_UNKNOWN.
      rkSuite = RKSuiteIdentifier.valueOf(rkSuiteValue);
    }
    catch (Exception e)
    {
      par.setDetailedMessage(I18nDetailedMessageID.RKSUITE_UNKNOWN);
      par.setVerificationState(VerificationState.FAIL);
      return par;
    }

    String value = aesKeyInput.getValue();
    // The missing-key check compares against the placeholder's name, not against Java null.
    if(Placeholder.NULL.name().equals(value)) {
      par.setVerificationState(VerificationState.FAIL);
      par.setDetailedMessage(I18nDetailedMessageID.AESKEY_NOT_PROVIDED);
      return par;
    }
    
    //decrypt the turnover counter with the AES key
    try
    {
      // The encrypted field is read from the receipt again, together with the cashbox ID and
      // receipt identifier, and all are passed with the key text to CryptoUtil.
      long turnOverCounter = CryptoUtil.decryptTurnOverCounter(CashBoxUtils.getValueFromMachineCode(receiptInput.getValue(), MachineCodeValue.ENCRYPTED_TURN_OVER_VALUE),
          rkSuite.getHashAlgorithmForPreviousSignatureValue(),
          CashBoxUtils.getValueFromMachineCode(receiptInput.getValue(), MachineCodeValue.CASHBOX_ID),
          CashBoxUtils.getValueFromMachineCode(receiptInput.getValue(), MachineCodeValue.RECEIPT_IDENTIFIER),
          value);

      // Long.toString gives plain decimal: 12345 becomes "12345", and a negative value keeps its
      // minus sign.
      par.addOutput(VerificationInputOutput.DECRYPTED_TURNOVER_VALUE, Long.toString(turnOverCounter));
      par.setVerificationState(VerificationState.PASS);
    }
    catch (Exception e)
    {
      // Any exception from extraction or decryption ends as FAIL with
      // TURNOVER_COUNTER_DECRYPTION_ERROR and the stack trace as text.
      par.setVerificationState(VerificationState.FAIL);
      par.setDetailedMessage(I18nDetailedMessageID.TURNOVER_COUNTER_DECRYPTION_ERROR);
      par.setStackTrace(Throwables.getStackTraceAsString(e));
    }
    return par;
  }

}
