package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for whitelisting {@link VerificationInputOutput} properties.
 * This class provides methods to filter verification results based on input and output whitelists.
 */
abstract public class WhitelistHelper {

    /**
     * Filters the given {@link VerificationResult} to retain only the properties specified in the whitelists.
     *
     * @param verificationResult the verification result to filter
     * @param inputWhitelist     set of allowed input properties
     * @param outputWhitelist    set of allowed output properties
     * @return the filtered verification result
     */
    public static VerificationResult whitelist(VerificationResult verificationResult, Set<VerificationInputOutput> inputWhitelist,
            Set<VerificationInputOutput> outputWhitelist) {

        Set<String> inputNames = new HashSet<>();
        for (VerificationInputOutput i : inputWhitelist) {
            inputNames.add(i.name());
        }

        Set<String> outputNames = new HashSet<>();
        for (VerificationInputOutput i : outputWhitelist) {
            outputNames.add(i.name());
        }

        // Removing from the key set removes the corresponding map entries.
        verificationResult.getInput().keySet().retainAll(inputNames);
        verificationResult.getOutput().keySet().retainAll(outputNames);

        for (VerificationResult i : verificationResult.getVerificationResultList()) {
            whitelist(i, inputWhitelist, outputWhitelist);
        }

        return verificationResult;
    }
}
