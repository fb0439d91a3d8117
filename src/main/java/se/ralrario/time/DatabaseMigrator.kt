/*
 * A single suspending migrate step, which the tests run before using the clock.
 */
package se.ralrario.time

interface DatabaseMigrator {
    suspend fun migrate()
}
