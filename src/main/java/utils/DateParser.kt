/*
 * Turns the app's ISO-8601 strings into Date values for the model parsers, mapping every parse
 * failure to null.
 */
package utils

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Date

object DateParser {
    /**
     * Reads ISO-8601 as the Flutter side writes it: "2024-05-01T10:15:30.123Z" is UTC, and text
     * without "Z" is local time. Fraction digits are optional. Null, blank or unparsable text
     * gives null.
     */
    fun parse(value: String?): Date? {
        if (value.isNullOrBlank()) return null
        return try {
            // Text with an offset such as +02:00 does not end in Z, so it goes to
            // LocalDateTime.parse, which rejects it and yields null.
            if (value.endsWith("Z")) {
                Date.from(Instant.parse(value))
            } else {
                Date.from(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant())
            }
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
