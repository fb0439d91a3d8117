/*
 * Runs TimeModule against a temporary SQLite file, with the physical clock replaced by the mutable
 * now field. Each test migrates, then ticks or receives, and checks the returned timestamps and
 * the one row stored in time_hlc. The scope handed to every module is cancelled after each test,
 * which stops whatever coroutines the modules launched in it.
 */
package se.ralrario.time

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import se.ralrario.datascope.SqliteDatabase
import se.ralrario.datascope.singleLong

class TimeModuleTest {
  @TempDir
  lateinit var dir: Path
  private val scope = CoroutineScope(Dispatchers.Default)
  /**
   * Fake physical time in microseconds; tests change it between calls to steer the clock.
   */
  private var now = 1000L

  private fun database() = SqliteDatabase(dir.resolve("time.db").toString())

  /**
   * Overrides only the physical clock, so physical time comes from now instead of the system.
   */
  private fun module(db: SqliteDatabase = database()) = object : TimeModule({ scope }, { db }) {
    override fun resolvePhysicalClock() = object : PhysicalClock {
      override fun microsSinceEpoch() = now
    }
  }

  /**
   * Reads the stored timestamp; singleLong throws unless there is exactly one row with one column.
   */
  private fun SqliteDatabase.stored() = execRead("SELECT timestamp FROM time_hlc").singleLong()

  @AfterEach
  fun stop() = runBlocking { scope.coroutineContext.job.cancelAndJoin() }

  @Test
  fun `migration creates one row at 0 and a second run changes nothing`() = runBlocking {
    val db = database()
    module(db).resolveDatabaseMigrator().migrate()
    module(db).resolveDatabaseMigrator().migrate()
    assertEquals(0L, db.stored())
  }

  @Test
  fun `migration copies the timestamp of an older tolr_hlc table`() = runBlocking {
    val db = database()
    db.execWrite("CREATE TABLE tolr_hlc (timestamp INT NOT NULL)")
    db.execWrite("INSERT INTO tolr_hlc (timestamp) VALUES (@ts)", listOf("@ts" to 5000L))
    val module = module(db)
    module.resolveDatabaseMigrator().migrate()
    // The copied 5000 lies above now = 1000, so the first tick continues at 5001.
    assertEquals(HLCTimestamp(5001), module.resolveHybridLogicalClock().tick())
  }

  @Test
  fun `tick follows physical time and moves on by one when it goes back`() = runBlocking {
    val module = module().apply { resolveDatabaseMigrator().migrate() }
    val clock = module.resolveHybridLogicalClock()
    assertEquals(HLCTimestamp(1000), clock.tick())
    now = 500
    // Physical time fell to 500, below the last 1000, so the clock moves on by one.
    assertEquals(HLCTimestamp(1001), clock.tick())
    // Both resolvers return the same object.
    assertSame(clock, module.resolveHybridLogicalClockSynchronizer())
  }

  @Test
  fun `onReceive goes above the remote, the last local and physical time`() = runBlocking {
    val clock = module().apply { resolveDatabaseMigrator().migrate() }.resolveHybridLogicalClockSynchronizer()
    // Remote 9000 beats physical 1000, giving 9001; then remote 10 is below the last 9001, giving
    // 9002.
    assertEquals(HLCTimestamp(9001), clock.onReceive(HLCTimestamp(9000)))
    assertEquals(HLCTimestamp(9002), clock.onReceive(HLCTimestamp(10)))
    now = 20000
    // Physical 20000 now exceeds both the last 9002 and remote 10, so it is returned unchanged.
    assertEquals(HLCTimestamp(20000), clock.onReceive(HLCTimestamp(10)))
  }

  @Test
  fun `the latest timestamp is stored and a new module continues above it`() = runBlocking {
    val db = database()
    val clock = module(db).apply { resolveDatabaseMigrator().migrate() }.resolveHybridLogicalClock()
    now = 7000
    repeat(3) { clock.tick() }
    // The row is written asynchronously, so poll until the third tick's 7002 appears; the ticks
    // give 7000, 7001 and 7002 while now stays 7000.
    withTimeout(5000) { while (db.stored() < 7002) delay(10) }
    // A fresh module on a new connection to the same file continues above the stored 7002, though
    // now is still 7000.
    assertEquals(HLCTimestamp(7003), module().resolveHybridLogicalClock().tick())
  }
}
