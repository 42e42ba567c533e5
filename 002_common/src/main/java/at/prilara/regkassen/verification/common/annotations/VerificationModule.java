package at.prilara.regkassen.verification.common.annotations;

import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a verification module: its ID, the inputs it requires (present and not empty) and its version.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VerificationModule {
	VerificationID verificationID();

	VerificationInputOutput[] inputProperties();

	int version();
}
