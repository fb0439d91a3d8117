/*
 * A ticking timestamp clock; the synchronizer also merges received remote timestamps.
 */
package se.ralrario.time

interface HybridLogicalClock {
  suspend fun tick(): HLCTimestamp
}

interface HybridLogicalClockSynchronizer : HybridLogicalClock {
  suspend fun onReceive(remoteTS: HLCTimestamp): HLCTimestamp
}
