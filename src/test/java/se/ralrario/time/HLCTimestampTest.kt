/*
 * Checks HLCTimestamp as a nonnegative count of microseconds: construction, Duration arithmetic,
 * ordering, its JSON and string form, and millisecond rounding when converting to java.time, plus
 * the real physical clock.
 */
package se.ralrario.time

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HLCTimestampTest {
  @Test
  fun `timestamps reject negatives, add, subtract and order`() {
    assertThrows<IllegalArgumentException> { HLCTimestamp(-1) }
    assertNull(HLCTimestamp.optional(-1))
    assertEquals(HLCTimestamp(0), HLCTimestamp.initial)
    // 2999 ns is 2.999 µs and is cut down to 2, so 10 + 2 gives 12.
    assertEquals(HLCTimestamp(12), HLCTimestamp(10) + 2999.nanoseconds)
    // Adding past Long.MAX_VALUE throws instead of wrapping around.
    assertThrows<ArithmeticException> { HLCTimestamp(Long.MAX_VALUE) + 1.microseconds }
    // Subtraction gives a signed Duration, here 10 - 15 = -5 µs.
    assertEquals((-5).microseconds, HLCTimestamp(10) - HLCTimestamp(15))
    assertTrue(HLCTimestamp(9) < HLCTimestamp(10))
    assertEquals("42", HLCTimestamp(42).toString())
  }

  @Test
  fun `a timestamp serializes as its plain number`() {
    assertEquals("42", Json.encodeToString(HLCTimestamp(42)))
    assertEquals(HLCTimestamp(42), Json.decodeFromString<HLCTimestamp>("42"))
  }

  @Test
  fun `conversions round to the nearest millisecond`() {
    // 1499 µs is 1.499 ms and rounds down to 1, while 1500 µs rounds up to 2.
    assertEquals(Instant.ofEpochMilli(1), HLCTimestamp(1499).toInstant())
    assertEquals(Instant.ofEpochMilli(2), HLCTimestamp(1500).toInstant())
    // The same 2 ms, shown at +01:00, is 01:00:00.002 local time.
    assertEquals(LocalDateTime.of(1970, 1, 1, 1, 0, 0, 2_000_000), HLCTimestamp(1500).toLocalDateTime(ZoneId.of("+01:00")))
  }

  @Test
  fun `the real physical clock gives now in microseconds`() {
    val before = Instant.now().toEpochMilli() * 1000
    val micros = RealPhysicalClock().microsSinceEpoch()
    // The upper bound adds a millisecond because both Instant readings are truncated to whole
    // milliseconds.
    assertTrue(micros in before..(Instant.now().toEpochMilli() + 1) * 1000)
  }
}
