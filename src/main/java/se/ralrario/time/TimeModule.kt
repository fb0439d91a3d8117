/*
 * Wires this package's dependencies through open resolvers that can be overridden. One lazily
 * created HybridLogicalClockImpl is returned for both clock interfaces, so ticks and received
 * timestamps share one state.
 */
package se.ralrario.time

import kotlinx.coroutines.CoroutineScope
import se.ralrario.datascope.SqliteDatabase

open class TimeModule(
  private val resolveCoroutineScope: () -> CoroutineScope,
  private val resolveDatabase: () -> SqliteDatabase
) {

  open fun resolveDatabaseMigrator(): DatabaseMigrator = DatabaseMigratorImpl(resolveDatabase())

  open fun resolvePhysicalClock(): PhysicalClock = RealPhysicalClock()

  /**
   * Lazy, so the scope and database resolvers run only on first use.
   */
  private val hybridLogicalClock: HybridLogicalClockImpl by lazy {
    HybridLogicalClockImpl(
      resolvePhysicalClock(),
      resolveDatabase(),
      resolveCoroutineScope()
    )
  }

  open fun resolveHybridLogicalClock(): HybridLogicalClock = hybridLogicalClock
  open fun resolveHybridLogicalClockSynchronizer(): HybridLogicalClockSynchronizer = hybridLogicalClock

}
