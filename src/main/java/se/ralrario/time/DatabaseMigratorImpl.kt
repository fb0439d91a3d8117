/*
 * Creates the time_hlc table and seeds it by handing db.migrate two step lambdas under the name
 * "time": the first creates the table, the second fills it.
 */
package se.ralrario.time

import se.ralrario.datascope.SqliteDatabase

internal class DatabaseMigratorImpl(private val db: SqliteDatabase) : DatabaseMigrator {
    override suspend fun migrate() {
        db.migrate(
            name = "time",
            listOf(
                { db.execWrite("CREATE TABLE time_hlc (timestamp INT NOT NULL)") },
                {
                    // The query yields a row only when a table named tolr_hlc exists, so any() is
                    // true just in that case.
                    val tolrTimeExists = db.execRead("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'tolr_hlc'").any()
                    if (tolrTimeExists) {
                        // Copies every row from tolr_hlc, so time_hlc ends up with as many rows as
                        // that table holds, possibly none.
                        db.execWrite("INSERT INTO time_hlc (timestamp) SELECT timestamp FROM tolr_hlc")
                    } else {
                        // Otherwise seeds a single row at timestamp 0.
                        db.execWrite("INSERT INTO time_hlc (timestamp) VALUES (0)")
                    }
                },
            ),
        )
    }
}
