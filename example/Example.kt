// The library's one short example: opens a database file, migrates it, ticks, receives the remote
// timestamps it is given and prints what it gets, then exits once the last one is stored.
package se.ralrario.time.example

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import se.ralrario.datascope.SqliteDatabase
import se.ralrario.datascope.singleLong
import se.ralrario.time.HLCTimestamp
import se.ralrario.time.TimeModule
import se.ralrario.time.toLocalDateTime

fun main(args: Array<String>) = runBlocking {
  val db = SqliteDatabase(args[0])
  val scope = CoroutineScope(Dispatchers.Default)
  // The module takes functions that return the scope and database, not the values themselves.
  val module = TimeModule({ scope }, { db })
  // Migration runs first because the clock reads and writes the time_hlc table it creates.
  module.resolveDatabaseMigrator().migrate()
  var last = module.resolveHybridLogicalClock().tick()
  println("tick: $last (${last.toLocalDateTime()})")
  for (arg in args.drop(1)) {
    // A number that does not parse throws here; a negative number gives null.
    val remote = HLCTimestamp.optional(arg.toLong())
    if (remote == null) {
      println("rejected: $arg")
      continue
    }
    last = module.resolveHybridLogicalClockSynchronizer().onReceive(remote)
    println("received $remote: $last (${last.toLocalDateTime()})")
  }
  // the background writer stores the last timestamp; wait for it before exiting
  while (db.execRead("SELECT timestamp FROM time_hlc").singleLong() < last.time) delay(10)
  // The scope is cancelled only after the wait above, so the last write is not cut off.
  scope.cancel()
}
