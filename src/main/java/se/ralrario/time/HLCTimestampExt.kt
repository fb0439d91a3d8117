package se.ralrario.time

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

// time is in microseconds; rounded to the nearest millisecond
fun HLCTimestamp.toInstant(): Instant = Instant.ofEpochMilli((time + 500) / 1000)

/**
 * Inherits the millisecond rounding of toInstant, so sub-millisecond precision is lost.
 */
fun HLCTimestamp.toLocalDateTime(zoneId: ZoneId = ZoneId.systemDefault()): LocalDateTime = toInstant().atZone(zoneId).toLocalDateTime()
