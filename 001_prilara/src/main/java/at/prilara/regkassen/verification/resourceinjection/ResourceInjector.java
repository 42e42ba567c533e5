package at.prilara.regkassen.verification.resourceinjection;

import at.prilara.regkassen.verification.common.data.VerificationResult;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Fills the human readable texts of a result tree from the message bundles beside this class:
 * messages (one row per I18nDetailedMessageID, {0}... are its parameters) and descriptions (one row
 * per VerificationID). The bundles without a language suffix are German and serve every language
 * that has no bundle of its own; the _en bundles are English.
 */
public final class ResourceInjector {

	private static final String MESSAGES = "at.prilara.regkassen.verification.resourceinjection.messages";
	private static final String DESCRIPTIONS = "at.prilara.regkassen.verification.resourceinjection.descriptions";
	private static final ResourceBundle.Control NO_FALLBACK = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private ResourceInjector() {
	}

	/**
	 * Sets the detailed message from its ID and parameters and the textual description from the
	 * verification ID, on the given result and all its sub-results. A result without an ID keeps its
	 * text; an ID without a row gives the ID's name.
	 *
	 * @return the given result
	 */
	public static VerificationResult transform(VerificationResult result, Locale locale) {
		return transform(result, ResourceBundle.getBundle(MESSAGES, locale, NO_FALLBACK), ResourceBundle.getBundle(DESCRIPTIONS, locale, NO_FALLBACK));
	}

	private static VerificationResult transform(VerificationResult result, ResourceBundle messages, ResourceBundle descriptions) {
		if (result.getDetailedMsgID() != null) {
			Object[] params = result.getDetailedMsgParams() == null ? new Object[0] : result.getDetailedMsgParams();
			result.setVerificationResultDetailedMessage(MessageFormat.format(text(messages, result.getDetailedMsgID().name()), params));
		}
		if (result.getVerificationId() != null) {
			result.setVerificationTextualDescription(text(descriptions, result.getVerificationId().name()));
		}
		for (VerificationResult subResult : result.getVerificationResultList()) {
			transform(subResult, messages, descriptions);
		}
		return result;
	}

	private static String text(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
