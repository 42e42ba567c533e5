/*
 * Makes a compact JWS for DemoCashBox. The header names the suite's JWS algorithm; header and
 * machine code are base64url encoded and joined by a dot; and that text is signed by the set
 * signature module unless the device is flagged as damaged. setOpenSystemSignatureModule must be
 * called before signing, since every path reads the module for the header.
 */
package at.prilara.regkassen.core.modules.signature.jws;

import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.SignatureModule;

import java.nio.charset.StandardCharsets;

/**
 * Builds the JWS by hand: base64url header and payload, joined by a dot, and the raw R||S signature
 * over that text.
 */
public class ManualJWSModule implements JWSModule {

    /**
     * Its UTF-8 bytes take the place of the signature for a damaged device, so no key is used in
     * that case.
     */
    private static final String SIGNATURE_DEVICE_DAMAGED = "Sicherheitseinrichtung ausgefallen";

    private SignatureModule signatureModule;

    @Override
    public void setOpenSystemSignatureModule(SignatureModule signatureModule) {
        this.signatureModule = signatureModule;
    }

    @Override
    public SignatureModule getSignatureModule() {
        return signatureModule;
    }

    @Override
    public String signMachineCodeRepFromDEP(String machineCodeRepresentation, boolean signatureDeviceIsDamaged) {
        String header = "{\"alg\":\"" + signatureModule.getRKSuite().getJwsSignatureAlgorithm() + "\"}";
        String signingInput = CashBoxUtils.base64Encode(header.getBytes(StandardCharsets.UTF_8), true) + "."
                + CashBoxUtils.base64Encode(machineCodeRepresentation.getBytes(StandardCharsets.UTF_8), true);
        byte[] signature;
        if (signatureDeviceIsDamaged) {
            signature = SIGNATURE_DEVICE_DAMAGED.getBytes(StandardCharsets.UTF_8);
        } else {
            // The signing input consists only of base64url characters and a dot, so US-ASCII
            // encodes it exactly.
            signature = signatureModule.signData(signingInput.getBytes(StandardCharsets.US_ASCII));
        }
        return signingInput + "." + CashBoxUtils.base64Encode(signature, true);
    }
}
