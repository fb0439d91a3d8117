/*
 * Supplies the current wall time as microseconds since the Unix epoch.
 */
package se.ralrario.time

interface PhysicalClock {
  fun microsSinceEpoch(): Long
}
