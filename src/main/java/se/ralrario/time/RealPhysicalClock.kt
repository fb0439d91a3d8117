/*
 * Reads the system clock as microseconds since the Unix epoch, throwing on overflow.
 */
package se.ralrario.time

import java.time.Instant

class RealPhysicalClock : PhysicalClock {
  override fun microsSinceEpoch(): Long {
    val now = Instant.now()
    return Math.multiplyExact(now.epochSecond, 1_000_000L)
      .let { Math.addExact(it, (now.nano / 1_000).toLong()) }
  }
}
