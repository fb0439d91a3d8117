/*
 * Issues hybrid logical clock timestamps in microseconds and persists them to SQLite. tick and
 * onReceive both run under the mutex. Each reads the last timestamp, computes a new one at least
 * one past it and no earlier than physical time, caches it, then hands it to a conflated channel.
 * A background coroutine drains the channel and writes with MAX, so the stored row never moves
 * backwards.
 */
package se.ralrario.time

import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.ralrario.datascope.SqliteDatabase
import se.ralrario.datascope.singleLong

internal class HybridLogicalClockImpl(
  private val physicalClock: PhysicalClock,
  private val db: SqliteDatabase,
  coroutineScope: CoroutineScope
) : HybridLogicalClockSynchronizer {

  private val mutex = Mutex()
  /**
   * Conflated, so only the newest unsent timestamp is kept and a burst of ticks collapses into one
   * database write.
   */
  private val writeChannel = Channel<HLCTimestamp>(Channel.CONFLATED)

  init {
    // persists the latest timestamp in the background
    coroutineScope.launch {
      for (ts in writeChannel) {
        val affectedRows = db.execWrite(
          "UPDATE time_hlc SET timestamp = MAX(timestamp, @timestamp)",
          listOf("@timestamp" to ts.time)
        )
        // Requires time_hlc to hold exactly one row; otherwise the writer coroutine throws.
        if (affectedRows != 1) error("could not update hlc with ts $ts")
      }
    }
  }

  @Volatile
  private var current: HLCTimestamp? = null

  override suspend fun tick(): HLCTimestamp = mutex.withLock {
    val oldTS = readTS()
    // With old 1000 and physical 990 the result is 1001; with physical 1500 it is 1500.
    val epochMicros = physicalClock.microsSinceEpoch()
    // just in case local time is negatively adjusted we should make at least one tick
    val newTS = HLCTimestamp(max(oldTS.time + 1, epochMicros))
    writeTS(newTS)
    return newTS
  }

  override suspend fun onReceive(remoteTS: HLCTimestamp): HLCTimestamp = mutex.withLock {
    val oldTS = readTS()
    // With local 1000, remote 2000 and physical 1500 the result is 2001.
    val epochMicros = physicalClock.microsSinceEpoch()
    // max(local + 1, remote + 1, physical time)
    val newTS = max(oldTS.time + 1, remoteTS.time + 1)
      .let { HLCTimestamp(max(it, epochMicros)) }
    writeTS(newTS)
    return newTS
  }

  private suspend fun readTS(): HLCTimestamp {
    // Falls back to the database only until the first writeTS sets the cache.
    current?.let { return it }
    return db.execRead("SELECT timestamp FROM time_hlc").singleLong().let(::HLCTimestamp)
  }

  private fun writeTS(newTS: HLCTimestamp) {
    // The cache is set at once, so the next locked call sees it before the database write lands.
    current = newTS
    // the database write is done asynchronously by the writer coroutine
    writeChannel.trySend(newTS)
  }
}
