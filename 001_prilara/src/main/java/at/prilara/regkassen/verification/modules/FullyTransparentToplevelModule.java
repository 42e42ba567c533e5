/*
 * Entry point for a verification request. It picks an entry-point module from the AUTH_LEVEL
 * input, reduces the LANGUAGE input to a language-only locale, runs the chosen module on the input
 * and lets ResourceInjector translate the result for that locale. For the APP level the textual
 * description is removed after translation.
 */
package at.prilara.regkassen.verification.modules;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.AuthLevel;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.modules.entrypoint.AbstractEntryPoint;
import at.prilara.regkassen.verification.modules.entrypoint.AppEntryPoint;
import at.prilara.regkassen.verification.modules.entrypoint.CashBoxEntryPoint;
import at.prilara.regkassen.verification.modules.entrypoint.NonTransformingEntryPoint;
import at.prilara.regkassen.verification.resourceinjection.ResourceInjector;

import java.util.Locale;

/**
 * Handles the entry point to the verification process.
 * Transforms, if necessary, the results into a human readable message
 * according to the provided authentication level.
 */
@VerificationModule(
    inputProperties = {VerificationInputOutput.RECEIPT, VerificationInputOutput.AUTH_LEVEL,
            VerificationInputOutput.AUTH_CODE, VerificationInputOutput.SID, VerificationInputOutput.LANGUAGE},
    verificationID = VerificationID.TRANSPARENT_TOPLEVEL,
    version = 1
)
public class FullyTransparentToplevelModule extends BaseVerificationModule {

    @Override
    protected VerificationResult doVerify(VerificationResult input) {

        // just fetch AUTH_LEVEL
        final AuthLevel authLevel = AuthLevel.valueOf(input.getInputData(VerificationInputOutput.AUTH_LEVEL).getValue());

        // select submodule based on auth level
        AbstractEntryPoint entryPointModule = null;
        // APP, CASHBOX and FULL each map to their own entry point. FULL uses
        // NonTransformingEntryPoint; any other level leaves the variable null.
        switch (authLevel) {
            case APP:
                entryPointModule = new AppEntryPoint();
                break;
            case CASHBOX:
                entryPointModule = new CashBoxEntryPoint();
                break;
            case FULL:
                entryPointModule = new NonTransformingEntryPoint();
                break;
            default:
                break;
        }

        // read received language, only the part before '_' is used
        final String languageString = input.getInputData(VerificationInputOutput.LANGUAGE).getValue();
        Locale language;
        // Only the language part is kept, for example "de_AT" gives Locale("de") while "en" stays
        // Locale("en").
        if (languageString.contains("_")) {
            final String[] supportedLanguageCode = languageString.split("_");
            language = new Locale(supportedLanguageCode[0]);
        } else {
            language = new Locale(languageString);
        }

        // perform verification for authLevel
        final VerificationResult selectedResult = entryPointModule.verifySingle(entryPointModule.prepareInput(input));
        ResourceInjector.transform(selectedResult,language);
        
        // nullify textual description for AUTH_LEVEL.APP
        if (authLevel == AuthLevel.APP) {
            selectedResult.setVerificationTextualDescription(null);
        }

        return selectedResult;
    }
}
