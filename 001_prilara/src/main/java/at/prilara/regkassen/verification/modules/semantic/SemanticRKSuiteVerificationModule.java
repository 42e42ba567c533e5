/*
 * Validates an RK suite string and, when it is valid, publishes the suite identifier, the ZDA id
 * and a system type as outputs. The string first goes through the format fragment module, whose
 * result is attached as a sub-result. The support check and parsing run only if that format check
 * passes. Any failure, whether bad format, an unsupported suite or an exception while parsing,
 * ends in FAIL with the RKSUITE_INVALID detail message.
 */
package at.prilara.regkassen.verification.modules.semantic;

import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.SystemType;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.modules.format.fragments.FormatRKStringVerificationModule;

import com.google.common.base.Throwables;

/**
 * Verifies that the RKSuite string is well-formed and that it is using a supported RKSuite version. Identifies the system type and parses the ZDA id.
 *
 */
@VerificationModule(verificationID = VerificationID.RKSUITE, inputProperties = VerificationInputOutput.RK_STRING, version = 1)
public class SemanticRKSuiteVerificationModule extends BaseVerificationModule {

    @Override
    public VerificationResult doVerify(VerificationResult result) {
        FormatRKStringVerificationModule formatRKStringModule = new FormatRKStringVerificationModule();
        // The fragment module builds its own input from this result and is verified separately, so
        // its verdict is read from res, not from result.
        VerificationResult res = formatRKStringModule.verifySingle(formatRKStringModule.prepareInput(result));

        result.addVerificationResult(res);
        if (res.getVerificationState() == VerificationState.PASS) {
            String rkString = result.getInputData(VerificationInputOutput.RK_STRING).getValue();
            try {
                // The format check guards only the shape of the string; isSupported decides
                // acceptance, and an unsupported string fails without adding any outputs.
                if (RKSuiteIdentifier.isSupported(rkString)) {
                    // Everything from index 5 to the end must parse as a decimal integer;
                    // otherwise the NumberFormatException is handled by the catch below.
                    String typeCode = rkString.substring(5);
                    int typeCodeAsInteger = new Integer(typeCode);
                    String zdaId = rkString.substring(3);
                    result.setVerificationState(VerificationState.PASS);
                    result.addOutput(new VerificationProperty(VerificationInputOutput.RK_SUITE_ID, RKSuiteIdentifier.fromRKString(rkString)));
                    result.addOutput(new VerificationProperty(VerificationInputOutput.ZDA_ID, zdaId));
                    // A type code of 0 gives CLOSED; any other integer, for example 1 or 7, gives
                    // OPEN.
                    switch (typeCodeAsInteger) {
                        case 0:
                            result.addOutput(new VerificationProperty(VerificationInputOutput.SYSTEM_TYPE, SystemType.CLOSED));
                            break;
                        default:
                            result.addOutput(new VerificationProperty(VerificationInputOutput.SYSTEM_TYPE, SystemType.OPEN));
                    }
                } else {
                    result.setVerificationState(VerificationState.FAIL);
                }
            } catch (Throwable t) {
                // PASS may already be set above when a later call throws, so it is overwritten
                // here and the stack trace is kept on the result.
                result.setVerificationState(VerificationState.FAIL);
                result.setStackTrace(Throwables.getStackTraceAsString(t));
            }
        } else {
            result.setVerificationState(VerificationState.FAIL);
        }
        // This single check attaches the detail message, so all three failure paths report it.
        if (result.getVerificationState() == VerificationState.FAIL) {
            result.setDetailedMessage(I18nDetailedMessageID.RKSUITE_INVALID);
        }
        return result;
    }
}
