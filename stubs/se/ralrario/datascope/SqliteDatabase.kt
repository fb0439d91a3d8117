// Stand-in for the datascope database library, which cannot be had here: a small working
// replacement on top of the SQLite JDBC driver, with only the members this library calls.
package se.ralrario.datascope

import java.sql.DriverManager

class SqliteDatabase(path: String) {
  private val connection = DriverManager.getConnection("jdbc:sqlite:$path")

  /** Binds each named parameter (such as `@timestamp`) by name; returns the number of rows changed. */
  @Synchronized
  fun execWrite(sql: String, params: List<Pair<String, Any?>> = emptyList()): Int =
    connection.prepareStatement(sql).use { statement ->
      val values = params.toMap()
      // SQLite numbers the named parameters in the order they first appear.
      Regex("[@:$]\\w+").findAll(sql).map { it.value }.distinct()
        .forEachIndexed { i, name -> statement.setObject(i + 1, values[name]) }
      statement.executeUpdate()
    }

  @Synchronized
  fun execRead(sql: String): List<List<Any?>> = connection.prepareStatement(sql).use { statement ->
    val rows = statement.executeQuery()
    generateSequence { if (rows.next()) List(rows.metaData.columnCount) { rows.getObject(it + 1) } else null }.toList()
  }

  /** Runs the steps of [migrations] not yet run for [name] on this database, in order. */
  @Synchronized
  fun migrate(name: String, migrations: List<() -> Unit>) {
    execWrite("CREATE TABLE IF NOT EXISTS migrations (name TEXT PRIMARY KEY, count INT NOT NULL)")
    execWrite("INSERT OR IGNORE INTO migrations (name, count) VALUES (@name, 0)", listOf("@name" to name))
    val done = connection.prepareStatement("SELECT count FROM migrations WHERE name = ?").use {
      it.setString(1, name)
      it.executeQuery().run { next(); getInt(1) }
    }
    migrations.drop(done).forEachIndexed { i, step ->
      step()
      execWrite("UPDATE migrations SET count = @count WHERE name = @name", listOf("@count" to done + i + 1, "@name" to name))
    }
  }
}

/** The one value of the one row; throws when there is not exactly one. */
fun List<List<Any?>>.singleLong(): Long = (single().single() as Number).toLong()
