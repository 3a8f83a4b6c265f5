/*
 * Checks that a missing query id and SQL against a nonexistent table each raise an exception with
 * its own message. It needs a reachable PostgreSQL server described by the itsm keys of the config
 * file, and it opens that connection itself.
 */
package provider

import constants.Constants
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.sql.DriverManager

class ProviderTest {
    @Test
    fun `a missing query and failing SQL throw their own errors`() {
        assertEquals(Constants.ERROR.NOT_FOUND_QUERY.msg, assertThrows<Exception> { QueryBuilder().getQuery("noSuchQuery", null) }.message)

        val props = Config().getConfig()
        DriverManager.getConnection("jdbc:postgresql://${props["itsm.host"]}:${props["itsm.port"]}/${props["itsm.database"]}",
            props.getProperty("itsm.username"), props.getProperty("itsm.password")).use { conn ->
            val executor = SqlExecutor()
            // Literal texts are compared, so the FAILED_EXECUTE constants must hold exactly these
            // messages.
            assertEquals("Failed to execute query", assertThrows<Exception> { executor.executeQuery(conn, "SELECT * FROM no_such_table") }.message)
            assertEquals("Failed to execute update", assertThrows<Exception> { executor.executeUpdate(conn, emptyList(), "DELETE FROM no_such_table") }.message)
        }
    }
}
