/*
 * Provides one shared, preconfigured Jackson mapper through static helpers that turn objects into
 * JSON text and read JSON back into typed objects. The single instance is built once when the
 * class loads.
 */
package at.prilara.regkassen.verification.common.rpc;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class RKObjectMapper extends ObjectMapper {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every static helper and set up only in the static block below.
	 */
	private static RKObjectMapper MAPPER;

	static {
		JsonFactory jsonFactory = new JsonFactory();
		// Lets parsed JSON contain comments, which strict JSON forbids.
		jsonFactory.enable(JsonParser.Feature.ALLOW_COMMENTS);

		MAPPER = new RKObjectMapper(jsonFactory);
		// Unknown JSON properties are skipped instead of failing the read, so input with extra
		// fields still loads.
		MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public RKObjectMapper() {
		super();
	}

	public RKObjectMapper(JsonFactory jf) {
		super(jf);
	}

	public static String stringify(Object r) {
		try {
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(r);
		} catch (JsonProcessingException e) {
			// Errors are not thrown: the caller receives the exception message in place of JSON.
			return e.getMessage();
		} 
	}
	/**
	 * JSON without pretty printing
	 */
	public static String stringifyPlain(Object r) {
		try {
			return MAPPER.writeValueAsString(r);
		} catch (JsonProcessingException e) {
			return e.getMessage();
		}
	}

	/**
	 * loads serialized json (String) objects
	 * @return the deserialized objects of type <T>
	 * @throws IOException
	 */
	public static <T> T load(String value, Class<T> valueType) throws IOException {
		// Unlike the writers, read failures propagate as IOException.
		return MAPPER.readValue(value, valueType);
	}

	/**
	 * loads serialized json (InputStream) objects
	 * @return the deserialized objects of type <T>
	 * @throws IOException
	 */
	public static <T> T load(InputStream src, Class<T> valueType) throws IOException {
		return MAPPER.readValue(src, valueType);
	}

}
