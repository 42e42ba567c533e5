/*
 * Parses a JSON string back into a Date with the serializer's own pattern, so the milliseconds and
 * the zone offset survive the round trip.
 */
package at.prilara.regkassen.verification.common.rpc;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a Date written by {@link DateTimeWithTimeZoneSerializer}.
 */
public class DateTimeWithTimeZoneDeserializer extends JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		try {
			// A new SimpleDateFormat is made on each call because that class is not thread-safe.
			return new SimpleDateFormat(DateTimeWithTimeZoneSerializer.PATTERN_DATE_WITH_TIMEZONE).parse(p.getText());
		} catch (ParseException e) {
			// A text that doesn't match the pattern comes out as an IOException that wraps the
			// ParseException.
			throw new IOException(e);
		}
	}
}
