package at.prilara.regkassen.core.modules.signature.jws;

import at.prilara.regkassen.core.modules.signature.rawsignatureprovider.SignatureModule;

/**
 * A signature device of the cash box: makes the JWS compact representation of a receipt.
 */
public interface JWSModule {

    void setOpenSystemSignatureModule(SignatureModule signatureModule);

    SignatureModule getSignatureModule();

    /**
     * @param machineCodeRepresentation the receipt in machine code form without its signature part
     * @param signatureDeviceIsDamaged  if true, the signature is the failed-device marker
     */
    String signMachineCodeRepFromDEP(String machineCodeRepresentation, boolean signatureDeviceIsDamaged);
}
