/*
 * Converts Instant values to and from JSON strings for kotlinx.serialization. deserialize reads
 * the string and passes it to parse, which strips any fractional-second part, parses the rest with
 * OffsetDateTime and then adds the fraction back as nanoseconds. serialize always writes through
 * the fixed UTC formatter, so a decoded value with sub-millisecond digits is written back out cut
 * to milliseconds.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Reads ISO-8601 date-times with an offset and any number of fraction digits: the
// fraction is cut out of the string before parsing and added back as nanoseconds
// (padded to 9 digits, digits past 9 dropped), so
// "2026-07-02T20:29:45.4261673Z" becomes 2026-07-02T20:29:45.426167300Z.
// Writes UTC with millisecond precision and a trailing "Z".
object InstantSerializer : KSerializer<Instant> {
    /**
     * The literal 'Z' together with withZone(UTC) is what lets an Instant be formatted at all; the
     * three S always give exactly three fraction digits, as in ".400Z".
     */
    private val format =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Instant {
        val s = decoder.decodeString()
        // Wrap parse failures so the original wire value shows up in the error.
        return try {
            parse(s)
        } catch (e: DateTimeParseException) {
            throw SerializationException("Unreadable date: $s", e)
        }
    }

    fun parse(s: String): Instant {
        // Without a fraction the whole string goes straight to OffsetDateTime, which needs an
        // offset and otherwise throws DateTimeParseException.
        val match = fraction.find(s) ?: return OffsetDateTime.parse(s).toInstant()
        // The fraction as nanoseconds: digits past 9 are dropped, shorter ones padded with zeros.
        val micros = match.groupValues[1].take(9).padEnd(9, '0').toLong()
        return OffsetDateTime.parse(s.removeRange(match.range))
            .toInstant()
            .plusNanos(micros)
    }

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(format.format(value))
    }

    // A "." followed by digits, wherever.
    private val fraction = Regex("""\.(\d+)""")
}
