/*
 * Runs the receipt check through ReceiptVerificationModule, then prunes and translates the result
 * tree for display. doVerify stamps the result with this entry point's ID and carries LANGUAGE
 * over. afterVerify prunes passed sub-results, derives a locale from LANGUAGE and passes the tree
 * and locale to ResourceInjector.transform. It then sets the root's detailed message to a
 * de-duplicated, newline-joined list of the detailed messages gathered from the whole tree.
 */
package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.ReceiptVerificationModule;
import at.prilara.regkassen.verification.resourceinjection.ResourceInjector;

import com.google.common.base.Strings;

import java.util.Locale;

/**
 * LANGUAGE is optional (German without it), so it is not a declared input.
 */
@VerificationModule(
        inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.AUTH_LEVEL},
        verificationID = VerificationID.VERIFICATION_LOCALIZED,
        version = 1)
public final class LocalizedEntryPoint extends SingleReceiptEntryPoint {

    @Override
    protected final VerificationResult doVerify(VerificationResult input) {

        // Uses ReceiptVerificationModule here, whereas the inherited doVerify uses
        // SingleReceiptMainModule.
        VerificationResult verificationResult = (new ReceiptVerificationModule()).verifySingle(prepareInput(input));
        verificationResult.setVerificationId(getVerificationID(this.getClass()));
        // the optional LANGUAGE is not copied by prepareInput, but afterVerify reads it
        verificationResult.addInput(input.getInputData(VerificationInputOutput.LANGUAGE));

        return verificationResult;
    }

    @Override
    public final VerificationResult afterVerify(VerificationResult result) {

        // removePassed walks the tree depth-first, dropping each PASS child with everything under
        // it and recursing into the others.
        if (result.getVerificationState() == VerificationState.PASS) {
            // delete all sub results if overall result is pass
            result.clearVerificationResults();
        } else {
            // delete pass results and pass subresults if overall result is not pass
            removePassed(result);
        }

        // translate
        Locale locale;
        VerificationProperty language = result.getInputData(VerificationInputOutput.LANGUAGE);
        if (language != null && !Strings.isNullOrEmpty(language.getValue())) {
            String localeString = language.getValue();

            // Only the language part is kept: "de_AT" splits into ["de", "AT"] and gives
            // Locale("de").
            if (localeString.contains("_")) {
                String[] splittedLocale = localeString.split("_");
                locale = new Locale(splittedLocale[0]);
            } else {
                locale = new Locale(localeString);
            }
        } else {
            locale = new Locale("de");
        }

        ResourceInjector.transform(result, locale);

        // Runs after transform, so it joins the messages as transform left them.
        result.setVerificationResultDetailedMessage(collectDetailedMessages(result, ""));

        return result;
    }

    // Pre-order depth-first walk that threads the text gathered so far through each recursive call
    // and returns it extended.
    private String collectDetailedMessages(final VerificationResult result, String collected) {

        boolean needsAppending = false;

        String resultDetailedMessage = result.getVerificationResultDetailedMessage();
        if (!Strings.isNullOrEmpty(resultDetailedMessage)) {
            // Only the text before the first colon is tested: with collected = "E1: bad sig", a
            // later "E1: bad chain" is skipped, while "E2: bad chain" is appended after a newline.
            if (resultDetailedMessage.contains(": ")) {
                // check substring
                String firstTokenOfcurrentSubMessage = resultDetailedMessage.substring(0, resultDetailedMessage.indexOf(":"));
                if (!collected.contains(firstTokenOfcurrentSubMessage)) {
                    needsAppending = true;
                }
            } else if (!collected.contains(resultDetailedMessage)) {
                needsAppending = true;
            }
        }

        if (needsAppending) {
            // The first message goes in without a leading newline.
            collected += ((collected.isEmpty() ? "" : "\n") + resultDetailedMessage);
        }

        for (final VerificationResult r : result.getVerificationResultList()) {
            collected = collectDetailedMessages(r, collected);
        }

        return collected;
    }
}
