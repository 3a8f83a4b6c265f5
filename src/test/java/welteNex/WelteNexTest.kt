/*
 * Runs WelteNex end to end against two live PostgreSQL databases, itsm and client, configured by
 * the same properties the program reads. Each test empties the tables, seeds rows through the sql
 * helper, runs WelteNex(props).execute() and compares table contents as key-ordered
 * "key|name|email" strings. Tests change props to pick the process or to point a connection at a
 * closed port; under JUnit's default per-method lifecycle each test gets a fresh instance and so
 * fresh props.
 */
package welteNex

import constants.Constants
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import provider.Config
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.sql.DriverManager

class WelteNexTest {
    private val props = Config().getConfig()

    /** Runs the statement in the itsm or client database; a select's rows come back as "a|b|c". */
    private fun sql(db: String, sql: String, vararg values: String): List<String> =
        DriverManager.getConnection("jdbc:postgresql://${props["$db.host"]}:${props["$db.port"]}/${props["$db.database"]}",
            props.getProperty("$db.username"), props.getProperty("$db.password")).use { conn ->
            conn.prepareStatement(sql).use { statement ->
                values.forEachIndexed { i, value -> statement.setString(i + 1, value) }
                // execute returns false for inserts, updates and deletes, which have no result
                // set, so those calls give an empty list.
                if (!statement.execute()) return emptyList()
                val rs = statement.resultSet
                // A SQL NULL column appears as the text null in the joined row.
                generateSequence { if (rs.next()) (1..rs.metaData.columnCount).joinToString("|") { rs.getString(it) } else null }.toList()
            }
        }

    /**
     * The values fill the table's first three columns in order, and the email comes from the key,
     * so u1 gets u1@x.
     */
    private fun addUser(db: String, table: String, key: String, name: String) =
        sql(db, "INSERT INTO $table VALUES (?, ?, ?)", key, name, "$key@x")

    /**
     * Ordering by key makes comparisons independent of insertion order.
     */
    private fun users(table: String) = sql("itsm", "SELECT userkey, user_name, email FROM $table ORDER BY userkey")

    private fun roles() = sql("itsm", "SELECT userkey FROM itsm_user_role ORDER BY userkey")

    /** What the run logs (slf4j-simple writes to System.err). */
    private fun runLogged(): String {
        val err = System.err
        val log = ByteArrayOutputStream()
        // With autoflush on, each log line reaches the buffer as it is written.
        System.setErr(PrintStream(log, true))
        try {
            WelteNex(props).execute()
        } finally {
            // Restored in finally so that a failing run does not leave stderr redirected for later
            // tests.
            System.setErr(err)
        }
        // The captured text is echoed to the real stderr so it still shows in the test output.
        return log.toString().also { err.print(it) }
    }

    @BeforeEach
    fun clean() {
        // Every table is emptied before each test so that lists and update counts start from
        // nothing.
        listOf("itsm_if_user", "itsm_user", "itsm_user_history", "itsm_user_role").forEach { sql("itsm", "DELETE FROM $it") }
        sql("client", "DELETE FROM client_user")
    }

    @Test
    fun `direct run copies client users, then inserts, updates and deletes them with their roles`() {
        listOf("u1" to "Ann", "u2" to "Bob", "u3" to "Cy").forEach { (key, name) -> addUser("client", "client_user", key, name) }
        WelteNex(props).execute()

        val first = listOf("u1|Ann|u1@x", "u2|Bob|u2@x", "u3|Cy|u3@x")
        assertEquals(first, users("itsm_if_user"))
        assertEquals(first, users("itsm_user"))
        // After the first run the history holds exactly one row per user.
        assertEquals(first, users("itsm_user_history"))
        assertEquals(listOf("u1", "u2", "u3"), roles())

        // Between runs one user changes, one disappears and one is new, covering update, delete
        // and insert.
        sql("client", "UPDATE client_user SET user_name = ?, email = ? WHERE userkey = ?", "Anne", "anne@x", "u1")
        sql("client", "DELETE FROM client_user WHERE userkey = ?", "u2")
        addUser("client", "client_user", "u4", "Di")
        val log = runLogged()

        val second = listOf("u1|Anne|anne@x", "u3|Cy|u3@x", "u4|Di|u4@x")
        assertEquals(second, users("itsm_if_user"))
        assertEquals(second, users("itsm_user"))
        assertEquals(listOf("u1", "u3", "u4"), roles())
        // One user with two changed columns is one update, in both tables.
        assertEquals(2, Regex("Number of data update : 1\\b").findAll(log).count())
    }

    @Test
    fun `indirect run copies the interface rows without touching the client database`() {
        addUser("itsm", "itsm_if_user", "u1", "Ann")
        // The rows must come from the itsm_if_user row seeded above, since the client table is
        // empty.
        props["process"] = "indirect"
        // Nothing listens here, so a client connection would stop the run.
        props["client.port"] = "1"
        WelteNex(props).execute()

        assertEquals(listOf("u1|Ann|u1@x"), users("itsm_user"))
        assertEquals(listOf("u1|Ann|u1@x"), users("itsm_user_history"))
        assertEquals(listOf("u1"), roles())
    }

    @Test
    fun `an unknown process writes nothing and stops the run`() {
        addUser("itsm", "itsm_if_user", "u1", "Ann")
        props["process"] = "sideways"

        assertEquals(Constants.ERROR.NOT_SUPPORTED_PROCESS.msg, assertThrows<Exception> { WelteNex(props).execute() }.message)
        // Joining the three lists checks that no target table got a row before the error.
        assertEquals(emptyList<String>(), users("itsm_user") + users("itsm_user_history") + roles())
    }

    @Test
    fun `an unsupported dbType or a closed port stops the run`() {
        props["process"] = "indirect"
        props["itsm.dbType"] = "mysql"
        assertEquals(Constants.ERROR.NOT_SUPPORTED_DATABASE.msg, assertThrows<Exception> { WelteNex(props).execute() }.message)

        props["itsm.dbType"] = Constants.DataBase.POSTGRESQL.type
        props["itsm.port"] = "1"
        // The test expects a refused connection to surface as NOT_FOUND_CONNECTION rather than as
        // the driver's own exception.
        assertEquals(Constants.ERROR.NOT_FOUND_CONNECTION.msg, assertThrows<Exception> { WelteNex(props).execute() }.message)
    }
}
