/*
 * Guava predicate that keeps a database receipt-hash entry when its date lies inside an inclusive
 * date range. It filters the list in DEPKnownReceiptHashesVerificationModule.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import at.prilara.regkassen.verification.common.BaseVerificationModule;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.util.Date;

final class ReceiptHashDateRangeFilter implements Predicate<String> {
	
	private Date minDate = null;
	private Date maxDate = null;

	ReceiptHashDateRangeFilter(DEPKnownReceiptHashesVerificationModule mod, Date minDate, Date maxDate) {
		this.minDate = minDate;
		this.maxDate = maxDate;
	}

	@Override
	public final boolean apply(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return false;
        }
		// Parentheses are stripped and the text is split on commas. An entry without exactly three
		// parts is kept as a match; otherwise the middle part is parsed with DATE_FORMAT_RECEIPT.
		String cleanedHashDateSig = value.replace("(", "").replace(")", "");
		String[] parts = cleanedHashDateSig.split(",");
		if (parts.length != 3) {
			return true;
		}
		Date newDate = BaseVerificationModule.DATE_FORMAT_RECEIPT.parseDateTime(parts[1]).toDate();
		boolean outsideRange = newDate.before(minDate) || newDate.after(maxDate);
		return !outsideRange;		
	}
}
