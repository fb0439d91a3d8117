/*
 * Wraps a non-negative Long as a comparable, serializable timestamp whose arithmetic treats the
 * value as microseconds; exact math makes overflow throw ArithmeticException.
 */
package se.ralrario.time

import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@JvmInline
@Serializable
value class HLCTimestamp(val time: Long) : Comparable<HLCTimestamp> {
    init {
        // A negative value throws IllegalArgumentException; optional returns null instead.
        require(time >= 0) { "logical time cannot be negative" }
    }

    /**
     * HLCTimestamp(1000) plus 2 milliseconds gives 3000, and a result below zero fails the init
     * check.
     */
    operator fun plus(duration: Duration): HLCTimestamp = HLCTimestamp(Math.addExact(time, duration.inWholeMicroseconds))
    operator fun minus(timestamp: HLCTimestamp): Duration = Math.subtractExact(time, timestamp.time).toDuration(DurationUnit.MICROSECONDS)

    override fun toString(): String = time.toString()

    override fun compareTo(other: HLCTimestamp): Int = time.compareTo(other.time)

    companion object {
        val initial = HLCTimestamp(0L)
        // Only non-negative input yields a timestamp.
        fun optional(time: Long) = if (time >= 0) HLCTimestamp(time) else null
    }
}
