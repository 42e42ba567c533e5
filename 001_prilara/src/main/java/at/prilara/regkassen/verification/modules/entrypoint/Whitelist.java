/*
 * Strips input and output properties from every node of a VerificationResult tree in place,
 * recursing through sub-results: whitelist keeps only keys named by the given enum sets, and
 * vacuum removes them all. Both return the root they were given.
 */
package at.prilara.regkassen.verification.modules.entrypoint;

import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationResult;

import java.util.HashSet;
import java.util.Set;

abstract public class Whitelist {
    public static VerificationResult whitelist(VerificationResult verificationResult,
                                                        Set<VerificationInputOutput> inputWhitelist,
                                                        Set<VerificationInputOutput> outputWhitelist) {

        // Keys are compared as strings against each constant's name(), so an empty set empties
        // that map on every node.
        Set<String> inputNames = new HashSet<>();
        for (VerificationInputOutput i : inputWhitelist) {
            inputNames.add(i.name());
        }

        Set<String> outputNames = new HashSet<>();
        for (VerificationInputOutput i : outputWhitelist) {
            outputNames.add(i.name());
        }

        // Removing through keySet() drops the map entries themselves; the name sets are rebuilt at
        // each node because the recursion passes the enum sets down.
        verificationResult.getInput().keySet().retainAll(inputNames);
        verificationResult.getOutput().keySet().retainAll(outputNames);

        for (VerificationResult i : verificationResult.getVerificationResultList()) {
            whitelist(i, inputWhitelist, outputWhitelist);
        }

        return verificationResult;
    }

    public static VerificationResult vacuum(VerificationResult verificationResult) {
        // Remove all
        verificationResult.getInput().clear();
        verificationResult.getOutput().clear();

        for (VerificationResult i : verificationResult.getVerificationResultList()) {
            vacuum(i);
        }

        return verificationResult;
    }
}
