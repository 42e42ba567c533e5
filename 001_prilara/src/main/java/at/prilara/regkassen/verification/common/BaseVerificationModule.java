package at.prilara.regkassen.verification.common;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class is the base class for all verification modules. Concrete subclasses need a {@link VerificationModule} annotation.
 * 
 * Each verification module implements the abstract doVerify method, which is driven by {@link #verify(List)} and
 * {@link #verifySingle(VerificationResult)}. In addition there are static methods in order to use it as a utility module.
 * 
 */
public abstract class BaseVerificationModule {

	private static final Logger LOGGER = Logger.getLogger("VerificationModule");

	/**
	 * debug flag (default: off)
	 */
	private static boolean debug;

	/**
	 * Timestamp pattern with time zone
	 */
	public static final String PATTERN_DATE_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * Timestamp pattern
	 */
	public static final String PATTERN_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	/**
	 * date formatter for generating timestamps
	 */
	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern(PATTERN_DATE);

	/**
	 * Receipt timestamps have no milliseconds and no zone. Joda parsing rejects out-of-range
	 * fields such as month 13.
	 */
	public static final DateTimeFormatter DATE_FORMAT_RECEIPT;

	static {
		DATE_FORMAT_RECEIPT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
	}

	/**
	 * This constructor checks if the subclass implements the {@link VerificationModule} annotation. For abstract classes, the constructor does nothing, as those
	 * classes should not be used in reflection.
	 * 
	 * An exception is thrown if the annotation is missing.
	 */
	public BaseVerificationModule() {
		if (Modifier.isAbstract(this.getClass().getModifiers())) {
			if (debug) {
				debug("Verification module " + this.getClass().getCanonicalName() + " is abstract");
			}
			return;
		}
		// check for annotation
		VerificationModule annotation = this.getClass().getAnnotation(VerificationModule.class);
		if (annotation == null) {
			// Every concrete module must carry the annotation; the getAnnotation calls below read
			// it without a null check.
			throw new RuntimeException("Class " + this.getClass().getCanonicalName() + " does not have annotation " + VerificationModule.class.getCanonicalName());
		} else {
			debug("Verification module " + this.getClass().getCanonicalName() + " has the following properties set:\n" + " VerificationID: "
					+ annotation.verificationID() + "\n" + "Input Properties: " + Arrays.toString(annotation.inputProperties()) + "\n" + "Version: "
					+ annotation.version());
		}

	}

	private static void debug(String message) {
		if (debug) {
			LOGGER.info(message);
		}
	}

	/**
	 * returns the input properties of the given verification module
	 */
	public static <M extends BaseVerificationModule> VerificationInputOutput[] getInputProperties(Class<M> module) {
		// The class passed in must carry VerificationModule, or this call throws.
		return module.getAnnotation(VerificationModule.class).inputProperties();
	}

	/**
	 * returns the input properties
	 */
	private static <M extends BaseVerificationModule> VerificationInputOutput[] getInputProperties(M module) {
		return module.getClass().getAnnotation(VerificationModule.class).inputProperties();
	}

	/**
	 * returns the verification id of the given verification module
	 */
	public final <M extends BaseVerificationModule> VerificationID getVerificationID(Class<M> module) {
		// Reads the annotation of the class passed in, not of this instance.
		return module.getAnnotation(VerificationModule.class).verificationID();
	}

	/**
	 * returns true, if the given module has input for all given inputs. In the case, that there is no input or some input is missing, false is returned and the verification result is
	 * hinted to be in the FAIL state.
	 * 
	 * @param moduleResult
	 *            the verification result to check
	 * @param input
	 *            the input required for the module which should be checked
	 * @return true, if all inputs are present and not empty
	 */
	protected static boolean hasInput(VerificationResult moduleResult, VerificationInputOutput... input) {
		// Fails if any requested key is absent from the returned map. With no inputs requested it
		// returns true.
		Map<VerificationInputOutput, VerificationProperty> inputData = moduleResult.getInputData(input);
		if (!inputData.keySet().containsAll(Arrays.asList(input))) {
			moduleResult.setVerificationState(VerificationState.FAIL);
			moduleResult.setDetailedMessage(I18nDetailedMessageID.INPUT_INCOMPLETE, Arrays.asList(input).toString());
			return false;
		}
		// check if one of the values is null
		for (VerificationProperty v : inputData.values()) {
			// A null or "" value fails the check. The message lists all values, not only the empty
			// one.
			if (v.getValue() == null || "".equals(v.getValue())) {
				moduleResult.setVerificationState(VerificationState.FAIL);
				moduleResult.setDetailedMessage(I18nDetailedMessageID.INPUT_INCOMPLETE_EMPTY_VALUE, inputData.values().toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * returns the input data related to this module upon the result data
	 * 
	 * @param result
	 *            verification result
	 * @return input data
	 */
	protected Map<VerificationInputOutput, VerificationProperty> getInputData(VerificationResult result) {
		return result.getInputData(getInputProperties(this));
	}

	/**
	 * prepares verification result for a specific module
	 * 
	 * @param result
	 *            source verification result
	 * @return verification result with the required input
	 */
	public VerificationResult prepareInput(VerificationResult result) {
		return prepareInput(result, this.getClass());
	}

	/**
	 * prepares verification result for a specific module
	 * 
	 * @param result
	 *            source verification result
	 * @return verification result with the required input
	 */
	public static <M extends BaseVerificationModule> VerificationResult prepareInput(VerificationResult result, Class<M> module) {
		Set<VerificationProperty> properties = new HashSet<VerificationProperty>();
		properties.retainAll(result.getOutputData());
		// The prepared input holds only the module's declared input properties found in the
		// result.
		properties.addAll(result.getInputData(getInputProperties(module)).values());
		return prepareInput(properties);
	}

	/**
	 * 
	 * prepares verification input for a module
	 * 
	 * @return verification input for the module
	 */
	public static VerificationResult prepareInput(Collection<VerificationProperty> inputData) {
		VerificationResult input = new VerificationResult();
		// convert input data
		Map<String, String> convertedInput = new HashMap<String, String>();
		for (VerificationProperty p : inputData) {
			// Keyed by enum name; if two properties share a key, the last one wins.
			convertedInput.put(p.getKey().name(), p.getValue());
		}
		// set an empty result list and the converted input
		input.setVerificationResultList(new LinkedList<VerificationResult>());
		input.setInput(convertedInput);
		return input;
	}

	/**
	 * prepares verification input for a module
	 * 
	 * @return verification input for the module
	 */
	public static VerificationResult prepareInput(VerificationProperty... inputData) {
		return prepareInput(Arrays.asList(inputData));
	}

	/**
	 * @param source
	 *            input value to verify
	 * @return the verificationModuleResult with corresponding values set, to be used in doVerify()
	 */
	protected VerificationResult beforeVerify(VerificationResult source) {
		VerificationResult result = source;
		// A null input is verified as an empty result, so the input check below marks it FAIL.
		if (source == null) {
			debug("beforeVerify::" + this.getClass().getName() + " got an empty VerificationInput");
			result = new VerificationResult();
		}
		// set metadata
		debug("beforeVerify::" + this.getClass().getName() + " setting VerificationID, Version, Timestamp and other Metadata");
		// Metadata is set before the input check, so results that fail on missing input still
		// carry ID and version.
		setMetadata(result);
		// Stays NOT_EXECUTED only if doVerify returns without setting a state.
		result.setVerificationState(VerificationState.NOT_EXECUTED); // default state, until doVerify
		result.setVerificationTimestamp(Calendar.getInstance().getTime());
		return result;
	}

	/**
	 * sets the result metadata fields of the given result
	 * 
	 * @param result
	 *            result to set metadata
	 */
	protected void setMetadata(VerificationResult result) {
		result.setVerificationId(this.getClass().getAnnotation(VerificationModule.class).verificationID());
		result.setVersion(this.getClass().getAnnotation(VerificationModule.class).version());
	}

	/**
	 * called after {@link BaseVerificationModule#doVerify(VerificationResult)}.
	 * 
	 * @param moduleResult
	 *            result from doVerify.
	 * @return moduleResult
	 */
	protected VerificationResult afterVerify(VerificationResult moduleResult) {
		debug("afterVerify::" + this.getClass().getName() + "\n" + moduleResult);
		return moduleResult;
	}

	/**
	 * Executes the {@link VerificationModule} for the given input.
	 * 
	 * @param verificationResult
	 *            an object that represents the content of the verification result to be processed.
	 * @return this returns the result of verification. For most cases this is only the input with some added metadata and the verification state
	 */
	public final VerificationResult verifySingle(VerificationResult verificationResult) {
		return verifySingle(this, verificationResult);
	}

	/**
	 * Executes the {@link VerificationModule} for the given input.
	 * 
	 * @param verificationResult
	 *            an object that represents the content of the verification result to be processed.
	 * @return this returns the result of verification. For most cases this is only the input with some added metadata and the verification state
	 */
	private static final <M extends BaseVerificationModule> VerificationResult verifySingle(M module, VerificationResult verificationResult) {
		// preprocessing
		VerificationResult before = module.beforeVerify(verificationResult);
		debug("beforeVerify::" + module.getClass().getName() + "\n" + before);

		// check that all input properties required by the module are present and not empty
		if (!hasInput(before, getInputProperties(module))) {
			// doVerify is skipped when input is missing, but afterVerify still runs so every
			// result goes through post-processing.
			return module.afterVerify(before);
		} else {
			debug("doVerify::" + module.getClass().getName() + " all required input properties set");
		}

		// do processing of module implementation
		VerificationResult result = before;
		try {
			// doVerify may return a different object. If it throws, result is still the pre-call
			// object and gets the stack trace.
			result = module.doVerify(before);
		} catch (Exception e) {
			// Exceptions from doVerify do not reach the caller; they become FAIL with
			// INVALID_INPUT.
			result.setStackTrace(Throwables.getStackTraceAsString(e));
			result.setVerificationState(VerificationState.FAIL);
			result.setDetailedMessage(I18nDetailedMessageID.INVALID_INPUT);
		}

		// postprocessing
		return module.afterVerify(result);
	}

	/**
	 * Executes the {@link VerificationModule} for the given input.
	 * 
	 * @param verificationInputList
	 *            an object that represents the content of the verification result to be processed.
	 * @return this returns the result of verification.
	 */
	public final List<VerificationResult> verify(List<VerificationResult> verificationInputList) {
		LinkedList<VerificationResult> verificationResults = new LinkedList<VerificationResult>();
		// A null list gives an empty list. Otherwise there is one result per input, in input
		// order.
		if (verificationInputList == null) {
			return verificationResults;
		}
		for (VerificationResult verificationInput : verificationInputList) {
			VerificationResult result = this.verifySingle(verificationInput);
			verificationResults.add(result);
		}
		return verificationResults;
	}

	// ########## Abstract methods ##########

	protected abstract VerificationResult doVerify(VerificationResult moduleResult);

	/**
	 * sets the debug state
	 * 
	 * @param debug
	 *            true to enable debug logging
	 */
	public static void setDebug(boolean debug) {
		// Static, so this switches debug logging for all modules at once.
		BaseVerificationModule.debug = debug;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		// Concrete modules also list their declared input properties.
		if (!Modifier.isAbstract(this.getClass().getModifiers())) {
			builder.append(" ").append(Arrays.toString(getInputProperties(this)));
		}
		return builder.toString();
	}

}
