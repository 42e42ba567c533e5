package at.prilara.regkassen.verification.modules.receipttype.rules;

import at.prilara.regkassen.common.MachineCodeValue;
import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.TurnoverCounterType;
import at.prilara.regkassen.common.TypeOfReceipt;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to check typical pre-conditions for helping to determine the receipt type/s of an input receipt.
 *
 */
public final class ReceiptTypeHelper {
	/**
	 * The five tax-rate sums; a receipt with all of them zero counts as having no turnover.
	 */
	private static final MachineCodeValue[] sumTaxSets = {
			MachineCodeValue.SUM_TAX_SET_NORMAL,
			MachineCodeValue.SUM_TAX_SET_ERMAESSIGT1, 
			MachineCodeValue.SUM_TAX_SET_ERMAESSIGT2, 
			MachineCodeValue.SUM_TAX_SET_BESONDERS, 
			MachineCodeValue.SUM_TAX_SET_NULL
	}; 
	
	/**
	 * Maps each sub-module id to its receipt type; ids not in the map give null from
	 * getReceiptType.
	 */
	private static final Map<VerificationID, TypeOfReceipt> receiptTypes = new HashMap<>();
	
	static {
		receiptTypes.put(VerificationID.TYPE_OF_RECEIPT_NULL, TypeOfReceipt.NULL_BELEG);
		receiptTypes.put(VerificationID.TYPE_OF_RECEIPT_STANDARD, TypeOfReceipt.STANDARD_BELEG);
		receiptTypes.put(VerificationID.TYPE_OF_RECEIPT_START, TypeOfReceipt.START_BELEG);
		receiptTypes.put(VerificationID.TYPE_OF_RECEIPT_STO, TypeOfReceipt.STORNO_BELEG);
		receiptTypes.put(VerificationID.TYPE_OF_RECEIPT_TRA, TypeOfReceipt.TRAINING_BELEG);
	}
	
	
	public static TypeOfReceipt getReceiptType(VerificationID key) {
		return receiptTypes.get(key);
	}
	
	/**
	 * Counts how many NON-ZERO sum tax sets are part of the given receipt.
	 */
	static int countNonZeroTaxSets(String receipt) {
		int cnt = 0;
		for (MachineCodeValue curTaxSet : sumTaxSets) {
			String value = CashBoxUtils.getValueFromMachineCode(receipt, curTaxSet);
			// Only the exact strings "0.00" and "0,00" count as zero; "0", "0.0" or "-0.00" count
			// as non-zero. Example: sums "0,00", "12.50", "0.00", "0.00", "0.00" give 1.
			if (!"0.00".equals(value) && !"0,00".equals(value)) {
				cnt++;
			}
		}

		return cnt;
	}
	
	/**
	 * Fails the result when the decoded counter equals the training counter value.
	 */
	static void checkTrainingTurnover(String turnoverCounterDecrypted, VerificationResult verificationResult, boolean positiveMatch) {
		checkTurnoverCounter(turnoverCounterDecrypted, verificationResult, TurnoverCounterType.TRA, false);
	}
	
	/**
	 * Fails the result when the decoded counter equals the storno counter value.
	 */
	static void checkStornoTurnover(String turnoverCounterDecrypted, VerificationResult verificationResult, boolean positiveMatch) {
		checkTurnoverCounter(turnoverCounterDecrypted, verificationResult, TurnoverCounterType.STO, false);
	}
	
	/**
	 * Fails when equality with the decoded value of counterType differs from positiveMatch. With
	 * true, a differing counter fails with the NEQ message; with false, an equal counter fails
	 * with the EQ message. It never sets PASS, and the comparison is exact string equality.
	 */
	static void checkTurnoverCounter(String turnoverCounterDecrypted, VerificationResult verificationResult, TurnoverCounterType counterType, boolean positiveMatch) {
		boolean isOK = counterType.getDecodedValue().equals(turnoverCounterDecrypted);
		if (isOK != positiveMatch) {
			verificationResult.setVerificationState(VerificationState.FAIL);
			if (positiveMatch) {
				verificationResult.setDetailedMessage(I18nDetailedMessageID.TURNOVER_COUNTER_NEQ, counterType.getDecodedValue());
			}
			else {
				verificationResult.setDetailedMessage(I18nDetailedMessageID.TURNOVER_COUNTER_EQ, counterType.getDecodedValue());
			}		
		}
	}
	
	/**
	 * Checks the chaining-value of the previous receipt against the one computed from the cashbox-id and the RK suite.
	 * @param positiveMatch If true, then match between the chaining-value and chaining-value of previous receipt. 
	 */
	static void checkChainingValue(String receipt, VerificationResult verificationResult, RKSuiteIdentifier rkSuite,boolean positiveMatch) {
		try {
			String chainingValueComputed = CryptoUtil.computeChainingValue(CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CASHBOX_ID), rkSuite);
			
			String chainingValue = CashBoxUtils.getValueFromMachineCode(receipt, MachineCodeValue.CHAINING_VALUE_PREVIOUS_RECEIPT);
			
			// Equality means the receipt carries the chaining value of a start receipt.
			boolean isMarkedAsStartBeleg = chainingValue.equals(chainingValueComputed);
			if (isMarkedAsStartBeleg != positiveMatch) {
				verificationResult.setVerificationState(VerificationState.FAIL);
				if (!positiveMatch) {
					verificationResult.setDetailedMessage(I18nDetailedMessageID.CHAINING_VALUE_COUNTER_EQ);
				}
				else {				
					verificationResult.setDetailedMessage(I18nDetailedMessageID.CHAINING_VALUE_COUNTER_NEQ);
				}
			}
		} catch(NoSuchAlgorithmException e) {
			// An unavailable hash algorithm fails the check and keeps the stack trace for the
			// report.
			verificationResult.setStackTrace(Throwables.getStackTraceAsString(e));
			verificationResult.setVerificationState(VerificationState.FAIL);
			verificationResult.setDetailedMessage(I18nDetailedMessageID.CHAINING_VALUE_ERROR);
		}
	}
		
	public static boolean isStartReceipt(VerificationResult verificationResult) {
		return hasReceiptType(verificationResult, TypeOfReceipt.START_BELEG);
	}

	/**
	 * Compares the enum name with the text of the TYPE_RECEIPT output.
	 */
	public static boolean hasReceiptType(VerificationResult verificationResult, TypeOfReceipt typeOfReceipt) {
		String outputDataTypeOfReceipt = verificationResult.getOutputData(VerificationInputOutput.TYPE_RECEIPT).getValue();
		return typeOfReceipt.name().equals(outputDataTypeOfReceipt);
	}	

}
