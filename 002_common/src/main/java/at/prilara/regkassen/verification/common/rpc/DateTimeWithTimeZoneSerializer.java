package at.prilara.regkassen.verification.common.rpc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a Date as a timestamp with milliseconds and time zone.
 */
public class DateTimeWithTimeZoneSerializer extends JsonSerializer<Date> {

	/**
	 * The same pattern as BaseVerificationModule.PATTERN_DATE_WITH_TIMEZONE.
	 */
	public static final String PATTERN_DATE_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	@Override
	public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		gen.writeString(new SimpleDateFormat(PATTERN_DATE_WITH_TIMEZONE).format(value));
	}
}
