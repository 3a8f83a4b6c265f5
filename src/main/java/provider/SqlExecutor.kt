/*
 * Opens JDBC connections from a map of database settings and runs SQL on them, turning
 * SQLException into a plain Exception that carries a Constants.ERROR message. getConnection builds
 * a PostgreSQL or Oracle thin URL and returns null when the driver refuses. executeQuery and
 * executeUpdate close only the statements they create, so the caller owns the connection and
 * closes it afterwards, for instance through closeConnection.
 */
package provider

import constants.Constants
import org.slf4j.LoggerFactory
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

class SqlExecutor {
    private val logger = LoggerFactory.getLogger(SqlExecutor::class.java)

    fun getConnection(dbConfig: Map<String, Any?>): Connection? {
        // For host db1, port 5432 and database itsm this gives db1:5432/itsm; a missing key puts
        // the text null in its place.
        val address = "${dbConfig["host"]}:${dbConfig["port"]}/${dbConfig["database"]}"
        val url = when (dbConfig["dbType"].toString()) {
            Constants.DataBase.POSTGRESQL.type -> "jdbc:postgresql://$address"
            Constants.DataBase.ORACLE.type -> "jdbc:oracle:thin:@//$address"
            else -> throw Exception(Constants.ERROR.NOT_SUPPORTED_DATABASE.msg)
        }

        return try {
            DriverManager.getConnection(url, dbConfig["username"]?.toString(), dbConfig["password"]?.toString())
        } catch (e: SQLException) {
            logger.error("${Constants.ERROR.FAILED_GET_CONNECTION.msg}: $url", e)
            // Returning null instead of rethrowing means every caller must check the result before
            // use.
            null
        }
    }

    /** A row a map, columns in select order, keyed by column label in lower case. */
    fun executeQuery(conn: Connection, sql: String): MutableList<MutableMap<String, Any>> {
        try {
            conn.createStatement().use { statement ->
                val resultSet = statement.executeQuery(sql)
                val metaData = resultSet.metaData
                val rows = mutableListOf<MutableMap<String, Any>>()
                while (resultSet.next()) {
                    val row = LinkedHashMap<String, Any>()
                    for (i in 1..metaData.columnCount) {
                        row[metaData.getColumnLabel(i).lowercase()] = resultSet.getObject(i)
                    }
                    rows.add(row)
                }
                return rows
            }
        } catch (e: SQLException) {
            // The driver's exception is kept as the cause.
            throw Exception(Constants.ERROR.FAILED_EXECUTE_QUERY.msg, e)
        }
    }

    fun executeUpdate(conn: Connection, parameters: List<Any>, sql: String) {
        try {
            conn.prepareStatement(sql).use { statement ->
                parameters.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                statement.executeUpdate()
            }
        } catch (e: SQLException) {
            throw Exception(Constants.ERROR.FAILED_EXECUTE_UPDATE.msg, e)
        }
    }

    fun closeConnection(conn: Connection) {
        conn.close()
    }
}
