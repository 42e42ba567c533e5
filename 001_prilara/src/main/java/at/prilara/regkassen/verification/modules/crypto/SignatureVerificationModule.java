/*
 * Verifies the receipt's JWS signature. It first resolves the suite, requires a certificate or
 * public key input, and resolves the system type, returning FAIL with a detailed message on any
 * problem. It then extracts the JWS compact form from the QR machine code and treats the fixed
 * failed-device marker as an unsigned receipt that passes. Otherwise it converts the signature to
 * DER and verifies header.payload against an X.509 certificate (OPEN) or an X.509-encoded public
 * key (CLOSED).
 */
package at.prilara.regkassen.verification.modules.crypto;

import at.prilara.regkassen.common.RKSuiteIdentifier;
import at.prilara.regkassen.common.SystemType;
import at.prilara.regkassen.common.util.CashBoxUtils;
import at.prilara.regkassen.common.util.CryptoUtil;
import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.Placeholder;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Verifies a signature of a RKSV compliant receipt
 */
@VerificationModule(verificationID = VerificationID.CRYPTO_SIGNATURE, version = 1, inputProperties = {
    VerificationInputOutput.RECEIPT, VerificationInputOutput.SYSTEM_TYPE, VerificationInputOutput.RK_SUITE_ID, VerificationInputOutput.CERIFICATE_OR_PUBKEY })
public final class SignatureVerificationModule extends BaseVerificationModule
{
  // Security.addProvider ignores a provider whose name is already installed, so loading this class
  // again adds no duplicate.
  static
  {
    // the "BC" provider named below must be registered
    Security.addProvider(new BouncyCastleProvider());
  }

  @Override
  protected final VerificationResult doVerify(final VerificationResult par)
  {    
    //get the parameters for signature verification
    RKSuiteIdentifier rkSuite;
    try
    {
      // valueOf throws for an unknown name and for null, and both cases are caught as an unknown
      // suite.
      rkSuite = RKSuiteIdentifier.valueOf(par.getInputData(VerificationInputOutput.RK_SUITE_ID).getValue());
    }
    catch (Exception e)
    {
      par.setDetailedMessage(I18nDetailedMessageID.RKSUITE_UNKNOWN);
      par.setVerificationState(VerificationState.FAIL);
      return par;
    }
    // The missing-key check compares against the placeholder's textual name, not against a Java
    // null reference.
    String value = par.getInputData(VerificationInputOutput.CERIFICATE_OR_PUBKEY).getValue();
    //a certificate or public key is required for the verification
    if(Placeholder.NULL.name().equals(value)) {
      par.setVerificationState(VerificationState.FAIL);
      par.setDetailedMessage(I18nDetailedMessageID.CERT_NOT_PROVIDED);
      return par;
    }
    //get the system type
    SystemType type;
    try
    {
      type = SystemType.valueOf(par.getInputData(VerificationInputOutput.SYSTEM_TYPE).getValue());
    }
    catch (IllegalArgumentException e)
    {
      type = null;
    }
    // type can only be null here through the catch above.
    if(type == null) {
      par.setDetailedMessage(I18nDetailedMessageID.SYSTEMTYPE_UNKNOWN);
      par.setVerificationState(VerificationState.FAIL);
      return par;
    }
    boolean receiptNonSignable = false;
    byte[] sig = null;
    String data = null;
    try
    {
      String jwsCompactRep = CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(par.getInputData(VerificationInputOutput.RECEIPT).getValue());
      // The dot is escaped because split takes a regex. A value with fewer than three parts throws
      // on indexing and is caught below as FAIL.
      String[] encodedParts = jwsCompactRep.split("\\.");
      String encoded_header = encodedParts[0];
      String encoded_payload = encodedParts[1];
      String encoded_signature = encodedParts[2];
      //check if receipt is non-signable due to defect signature creation unit
      byte[] decodedSig = CashBoxUtils.base64Decode(encoded_signature, true);
      // Decoding uses the platform default charset, and the result is only compared against the
      // fixed marker text.
      String decodedString = new String(decodedSig);
      if("Sicherheitseinrichtung ausgefallen".equals(decodedString)) {
        receiptNonSignable = true;
      }
      // A marker receipt passes without any cryptographic check and outputs RECEIPT_SIGNED=false.
      if(receiptNonSignable) {
        par.setDetailedMessage(I18nDetailedMessageID.SIGDEVICE_NON_OPERATIONAL);
        par.setVerificationState(VerificationState.PASS);
        par.addOutput(new VerificationProperty(VerificationInputOutput.RECEIPT_SIGNED, Boolean.toString(false)));
        return par;
      } else par.addOutput(new VerificationProperty(VerificationInputOutput.RECEIPT_SIGNED, Boolean.toString(true)));
      sig = CashBoxUtils.base64Decode(encoded_signature, true);
      // JWS carries the ECDSA signature as concatenated R and S values, while Java's
      // Signature.verify expects DER encoding.
      sig = CryptoUtil.convertJWSConcatenatedToDEREncodedSignature(sig);
      // The signed input is the still-encoded header and payload joined by a dot, exactly as in
      // the compact form.
      data = encoded_header + "." + encoded_payload;
    }
    catch (Throwable t)
    {
      par.setVerificationState(VerificationState.FAIL);
      par.setStackTrace(Throwables.getStackTraceAsString(t));
      return par;
    }
    boolean verifyResult = false;
    try
    {
      byte[] jwsData = data.getBytes("US-ASCII");
      // The algorithm name comes from the suite, and the provider is chosen by the default lookup,
      // not forced to BC.
      Signature ver = Signature.getInstance(rkSuite.getJavaSignatureAlgorithm());
      switch(type) {
        case OPEN:
          //decode the Base64 encoded certificate
          CertificateFactory fact = CertificateFactory.getInstance("X.509", "BC");
          InputStream certStream = new ByteArrayInputStream(CashBoxUtils.base64Decode(value, false));
          X509Certificate cert = (X509Certificate) fact.generateCertificate(certStream);
          ver.initVerify(cert);
          break;
        case CLOSED:
          //process public key from a verificator in Base64 encoded representation
          KeySpec ks = new X509EncodedKeySpec(CashBoxUtils.base64Decode(value, false));
          // The key algorithm name is also taken from the suite.
          KeyFactory kf = KeyFactory.getInstance(rkSuite.getJavaPublicKeySpec(), "BC");
          PublicKey pub = kf.generatePublic(ks);
          ver.initVerify(pub);
          break;
      }
      ver.update(jwsData);
      verifyResult = ver.verify(sig);
    }
    catch (Exception e)
    {
      // Any failure only stores the stack trace; verifyResult stays false, so the finally block
      // reports an invalid signature.
      par.setStackTrace(Throwables.getStackTraceAsString(e));
    }
    finally
    {
      // A normal false return from verify and a caught exception both end as FAIL with
      // SIGNATURE_INVALID.
      if(!verifyResult) {par.setVerificationState(VerificationState.FAIL); 
      par.setDetailedMessage(I18nDetailedMessageID.SIGNATURE_INVALID);
      }
      else {
        par.setVerificationState(VerificationState.PASS);
      }
    }
    return par;
  }
    
}
